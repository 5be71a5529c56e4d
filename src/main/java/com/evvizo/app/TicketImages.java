/*
 * Holds the limits, validation checks and request-body builders for support tickets with attached
 * images. The sizing helpers chain together: sampleSize picks a power-of-two decode factor, fit
 * scales to a maximum side, then nextQuality steps quality down and shrink steps the side down,
 * each returning -1 once its floor is passed. The text checks return a localized error string, or
 * null when the input is valid. newTicket and reply trim or clean the text and attach any images
 * as Base64 strings.
 */
package com.evvizo.app;

import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TicketImages {
    public static final int MAX_IMAGES = 3;
    public static final int MAX_SIDE = 1280;
    public static final int MIN_SIDE = 320;
    public static final int TARGET_BYTES = 100_000;
    public static final int SERVER_MAX_BYTES = 100_000;
    public static final int START_QUALITY = 75;
    public static final int MIN_QUALITY = 45;
    public static final int QUALITY_STEP = 10;
    public static final double SHRINK = 0.8;
    public static final int TITLE_MIN = 3;
    public static final int TITLE_MAX = 120;
    public static final int MESSAGE_MIN = 3;
    public static final int MESSAGE_MAX = 4000;
    public static final String FORMATS = "JPG، PNG یا WebP";
    public static final String NOT_ALLOWED = "فقط عکس " + FORMATS + " بفرست";
    public static final String[] MIMES = {"image/jpeg", "image/png", "image/webp"};

    private TicketImages() {}

    /**
     * Doubles the factor while halving the long side once more would still reach targetSide, so
     * the decoded image stays at least targetSide long; for 4000x3000 with 1280, 4000/2=2000
     * passes and 4000/4=1000 fails, giving 2.
     */
    public static int sampleSize(int width, int height, int targetSide) {
        int size = 1;
        while (Math.max(width, height) / (size * 2) >= targetSide) size *= 2;
        return size;
    }

    /**
     * Scales both sides by maxSide over the long side, rounding and clamping each to at least 1;
     * 4000x3000 with 1280 gives 1280x960. Images already small enough, or with a non-positive long
     * side, come back unscaled but clamped to 1.
     */
    public static int[] fit(int width, int height, int maxSide) {
        int longSide = Math.max(width, height);
        if (longSide <= maxSide || longSide <= 0) {
            return new int[]{Math.max(1, width), Math.max(1, height)};
        }
        double ratio = maxSide / (double) longSide;
        return new int[]{Math.max(1, (int) Math.round(width * ratio)),
                Math.max(1, (int) Math.round(height * ratio))};
    }

    /**
     * From 1280 the sequence is 1024, 819, 655, 524, 419, 335; then 268 falls below MIN_SIDE, and
     * -1 tells the caller to stop shrinking.
     */
    public static int shrink(int maxSide) {
        int next = (int) Math.round(maxSide * SHRINK);
        return next < MIN_SIDE ? -1 : next;
    }

    /**
     * Checks run in order, so an over-long message is reported before too many attachments; a
     * message under two trimmed characters passes only when at least one attachment is present.
     */
    public static String messageError(String message, int attachments) {
        int length = message == null ? 0 : message.trim().length();
        if (length > MESSAGE_MAX) return L.t("پیام حداکثر ۴۰۰۰ حرف است");
        if (attachments > MAX_IMAGES) return L.t("حداکثر ۳ عکس در هر پیام");
        if (attachments == 0 && length < 2) return L.t("پیام را بنویس یا عکس صفحه را اضافه کن");
        return null;
    }

    public static String cleanTitle(String title) {
        if (title == null) return "";
        // Control characters become spaces before whitespace runs collapse, so a title with
        // embedded newlines or tabs ends up as one line with single spaces.
        return title.replaceAll("[\\x00-\\x1f\\x7f]", " ").replaceAll("\\s+", " ").trim();
    }

    public static String titleError(String title) {
        // Length is measured on the cleaned title, which is the same text newTicket sends.
        int length = cleanTitle(title).length();
        if (length < TITLE_MIN) return L.t("یک عنوان کوتاه برای مشکلت بنویس.");
        if (length > TITLE_MAX) return L.t("عنوان حداکثر ۱۲۰ حرف است.");
        return null;
    }

    public static String newMessageError(String message) {
        int length = message == null ? 0 : message.trim().length();
        if (length < MESSAGE_MIN) return L.t("مشکلت را کمی توضیح بده.");
        if (length > MESSAGE_MAX) return L.t("توضیحات حداکثر ۴۰۰۰ حرف است.");
        return null;
    }

    /**
     * Identifies the format from its leading signature bytes, returning null for null, too-short
     * or unrecognized input; WebP needs both the RIFF tag at the start and the WEBP tag at offset
     * 8.
     */
    public static String kind(byte[] bytes) {
        if (bytes == null) return null;
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
                && (bytes[2] & 0xFF) == 0xFF) return "jpeg";
        if (bytes.length >= 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E
                && bytes[3] == 0x47 && bytes[4] == 0x0D && bytes[5] == 0x0A && bytes[6] == 0x1A
                && bytes[7] == 0x0A) return "png";
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E'
                && bytes[10] == 'B' && bytes[11] == 'P') return "webp";
        return null;
    }

    public static JSONObject newTicket(String title, String message, List<byte[]> images) throws JSONException {
        return withImages(new JSONObject().put("title", cleanTitle(title))
                .put("message", message == null ? "" : message.trim()), images);
    }

    public static JSONObject reply(String message, List<byte[]> images) throws JSONException {
        return withImages(new JSONObject().put("message", message == null ? "" : message.trim()), images);
    }

    private static JSONObject withImages(JSONObject body, List<byte[]> images) throws JSONException {
        // The images key is added only for a non-empty list, so a text-only body carries just its
        // text fields.
        if (images != null && !images.isEmpty()) {
            JSONArray parts = new JSONArray();
            for (byte[] image : images) {
                parts.put(Base64.getEncoder().encodeToString(image));
            }
            body.put("images", parts);
        }
        return body;
    }

    public static String path(String ticketId, String imageId) {
        // Returns null instead of a path when either id fails Models.safeId, so callers must
        // handle a missing path.
        if (!Models.safeId(ticketId) || !Models.safeId(imageId)) return null;
        return "/api/v1/client/tickets/" + ticketId + "/images/" + imageId;
    }

    public static boolean isImage(byte[] bytes) {
        // Accepts JPEG and PNG prefixes of at least eight bytes, and WebP as kind recognizes it.
        if (bytes == null || bytes.length < 8) return false;
        boolean jpeg = (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
                && (bytes[2] & 0xFF) == 0xFF;
        boolean png = (bytes[0] & 0xFF) == 0x89 && bytes[1] == 0x50
                && bytes[2] == 0x4E && bytes[3] == 0x47;
        return jpeg || png || "webp".equals(kind(bytes));
    }

    public static int nextQuality(int previous) {
        // Starting from START_QUALITY the steps are 65, 55 and 45; then 35 is below MIN_QUALITY,
        // and -1 ends the quality loop.
        int next = previous - QUALITY_STEP;
        return next < MIN_QUALITY ? -1 : next;
    }
}
