/*
 * Holds the profile-photo logic, with no Android code: the texts shown, the sizing of the uploaded
 * image, and the reading of the server's answers. fit works with the caller's Encoder. It starts
 * from firstSide and crop, then lowers the quality and the side until the output passes fits, and
 * putBody wraps the result as Base64. versionOf reads the server's photo version, and decide
 * compares it with the cached one to keep, download or remove the local copy. errorText turns
 * failures into a message, and letter gives an initial to show when there is no photo.
 */
package com.evvizo.app;

import java.io.IOException;

/** Profile-photo rules with no Android in them. */
public final class Avatar {

    public static final int LIMIT_BYTES = 100_000;
    public static final String PATH = "/api/v1/client/avatar";

    /**
     * The version sentinels are negative, so they can never equal a real version. versionOf
     * returns only 0 or more for an actual photo.
     */
    public static final long NONE = -1;        // no photo
    public static final long ABSENT = -2;      // the body says nothing certain — change nothing
    public static final long UNKNOWN_VERSION = -3;
    public static final long NO_CACHE = Long.MIN_VALUE; // nothing cached

    public static final String PICK = "انتخاب عکس";
    public static final String CHANGE = "تغییر عکس";
    public static final String REMOVE = "حذف عکس";
    public static final String ASK_TITLE = "عکس پروفایلت حذف شود؟";
    public static final String ASK_BODY = "بعد از حذف، به جای عکس، حرف اول نامت نشان داده می‌شود.";
    public static final String REMOVED = "عکس پروفایل حذف شد";
    public static final String SAVING = "در حال ذخیره عکس…";
    public static final String REMOVING = "در حال حذف عکس…";
    public static final String SAVED = "عکس پروفایل ذخیره شد";
    public static final String SAVE_FAILED = "عکس ذخیره نشد؛ دوباره امتحان کن";
    public static final String NO_PICKER = "برنامه‌ای برای انتخاب عکس پیدا نشد";
    public static final String NOT_YET = "این بخش هنوز در سایت فعال نیست";
    public static final String REMOVE_FAILED = "عکس حذف نشد؛ دوباره امتحان کن";
    public static final String UNREADABLE = "این عکس خوانده نشد؛ عکس دیگری انتخاب کن";
    public static final String NOTE = "عکس پروفایل فقط برای خودت و پشتیبانی ای بوستر دیده می‌شود.";
    public static final String PHOTO_OF_YOU = "عکس پروفایل";

    // Every text this class shows.
    public static String[] allTexts() {
        return new String[]{PICK, CHANGE, REMOVE, ASK_TITLE, ASK_BODY, NOTE, SAVING, REMOVING,
                SAVED, REMOVED, UNREADABLE, NO_PICKER, SAVE_FAILED, REMOVE_FAILED, NOT_YET, PHOTO_OF_YOU};
    }

    /** The label depends on whether a photo exists. */
    public static String pickLabel(boolean hasPhoto) {
        return L.t(hasPhoto ? CHANGE : PICK);
    }

    public interface Encoder {
        /** Encodes a (side × side) crop at the given quality; a null result counts as not fitting. */
        byte[] encode(int side, int quality) throws IOException;
    }

    public static final int MAX_SIDE = 512;
    public static final int MIN_SIDE = 128;
    public static final double SHRINK = 0.8;
    public static final int START_QUALITY = 85;
    public static final int MIN_QUALITY = 45;
    public static final int QUALITY_STEP = 10;

    private Avatar() {
    }

    /** The side of the first square to try: the cap, or the photo's shorter side when smaller. */
    public static int firstSide(int width, int height) {
        // A photo of 300×800 gives 300, one of 2000×1500 gives 512, and zero or negative sizes are
        // clamped to 1.
        return Math.max(1, Math.min(MAX_SIDE, Math.min(width, height)));
    }

    /** The largest centred square of a width×height photo: offset x, offset y, side. */
    public static int[] crop(int width, int height) {
        int side = Math.max(1, Math.min(width, height));
        // For example, 1000×600 gives side 600 at offset (200, 0).
        return new int[]{Math.max(0, (width - side) / 2), Math.max(0, (height - side) / 2), side};
    }

    /** The next side to try, or -1 when it would fall below MIN_SIDE. */
    public static int nextSide(int side) {
        // Starting from 512, the sides tried are 512, 410, 328, 262, 210, 168 and 134. The next
        // one, 107, is below 128, so the sequence ends.
        int next = (int) Math.round(side * SHRINK);
        return next < MIN_SIDE ? -1 : next;
    }

    /** Lowers the quality first, then the side, starting each side at full quality again. */
    public static byte[] fit(int side, Encoder encoder) throws IOException {
        // A first side below MIN_SIDE is still tried once, because the check applies only to the
        // next side.
        for (; side > 0; side = nextSide(side)) {
            // Each side tries qualities 85, 75, 65, 55 and 45. nextQuality then returns -1, which
            // ends the loop, so a 512 start gives at most 35 encodes.
            for (int quality = START_QUALITY; quality > 0; quality = nextQuality(quality)) {
                byte[] bytes = encoder.encode(side, quality);
                if (bytes != null && fits(bytes.length)) {
                    return bytes;
                }
            }
        }
        // Reached when no side and quality pair produced an encoding that fits.
        throw new IOException("too large");
    }

    /** The PUT body; a photo over the limit is refused. */
    public static org.json.JSONObject putBody(byte[] jpeg) throws org.json.JSONException {
        if (jpeg == null || !fits(jpeg.length)) {
            throw new IllegalArgumentException("the photo is over the limit");
        }
        return new org.json.JSONObject()
                .put("image", java.util.Base64.getEncoder().encodeToString(jpeg));
    }

    /** The version out of a profile body; ABSENT whenever the body says nothing certain. */
    public static long versionOf(org.json.JSONObject profile) {
        if (profile == null || !profile.has("avatar")) {
            return ABSENT;
        }
        if (profile.isNull("avatar")) {
            return NONE;
        }
        org.json.JSONObject avatar = profile.optJSONObject("avatar");
        if (avatar != null && avatar.has("version")) {
            // A version that is not numeric or is negative falls through to ABSENT, as does an
            // avatar field that is not an object.
            long version = avatar.optLong("version", ABSENT);
            if (version >= 0) {
                return version;
            }
        }
        return ABSENT;
    }

    public enum Action {KEEP, DOWNLOAD, REMOVE}

    /** Refetch only on a version change, drop on removal.
        {@code cachedVersion} is NO_CACHE when nothing is cached. */
    public static Action decide(long remoteVersion, long cachedVersion) {
        if (remoteVersion == ABSENT) {
            return Action.KEEP;
        }
        if (remoteVersion == NONE) {
            // A removal matters only when something is cached; with no cached photo there is
            // nothing to remove.
            return cachedVersion == NO_CACHE ? Action.KEEP : Action.REMOVE;
        }
        // For example, remote 8 against cached 7 or NO_CACHE downloads, while remote 7 against
        // cached 7 keeps.
        return remoteVersion == cachedVersion ? Action.KEEP : Action.DOWNLOAD;
    }

    /** A reply whose version is not newer than the confirmed one is stale. */
    public static boolean stale(long replyVersion, long confirmed) {
        // An equal version counts as stale too, so a repeat of the confirmed reply is ignored.
        return replyVersion <= confirmed;
    }

    public static boolean showRemove(boolean confirmedOnAccount) {
        return confirmedOnAccount;
    }

    /** A 404 with code "not_found": the photo is already gone. */
    public static boolean alreadyGone(int status, String code) {
        return status == 404 && "not_found".equals(code);
    }

    public static int nextQuality(int quality) {
        int next = quality - QUALITY_STEP;
        return next < MIN_QUALITY ? -1 : next;
    }

    /** A 404/405 without code "not_found" means the feature is not on the site yet; otherwise
        the server's own text when it has one, else the fallback. */
    public static String errorText(int status, String code, String faText, String fallback) {
        // A 404 that carries "not_found" skips this branch and uses the server text or the
        // fallback instead.
        if ((status == 404 || status == 405) && !"not_found".equals(code)) {
            return L.t(NOT_YET);
        }
        return faText != null && !faText.trim().isEmpty() ? faText.trim() : fallback;
    }

    /** Non-empty and below LIMIT_BYTES. */
    public static boolean fits(int bytes) {
        // The limit is exclusive: exactly 100,000 bytes is refused, as is an empty array.
        return bytes > 0 && bytes < LIMIT_BYTES;
    }

    /** EXIF orientation to clockwise degrees. */
    public static int rotationOf(int exifOrientation) {
        // Only orientations 3, 6 and 8 rotate. Every other value, including the mirrored ones,
        // gives 0.
        switch (exifOrientation) {
            case 6:
                return 90;
            case 3:
                return 180;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    /** The first letter of the first value that has one, upper-cased. */
    public static String letter(String email, String name) {
        String byEmail = firstLetter(email);
        // The name is used only when the email has no letter at all, for example an email made
        // only of digits.
        return byEmail != null ? byEmail : firstLetter(name);
    }

    private static String firstLetter(String value) {
        if (value == null) {
            return null;
        }
        // Steps by code point, so a letter outside the BMP is returned whole instead of as half a
        // surrogate pair.
        for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i))) {
            int codepoint = value.codePointAt(i);
            if (Character.isLetter(codepoint)) {
                return new String(Character.toChars(codepoint)).toUpperCase(java.util.Locale.ROOT);
            }
        }
        return null;
    }
}
