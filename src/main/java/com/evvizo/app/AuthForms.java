/*
 * Static, stateless input rules for the auth screens. Every text check first passes input through
 * latinDigits, which uses latin to turn Persian and Arabic-Indic digits into ASCII, so the
 * patterns only ever see ASCII digits. registerErrors and resetErrors each build an ordered map
 * from field key to message and share passwordErrors; an empty map means the form passes. fieldOf
 * routes server field names onto a form's keys. The other helpers decode image data URLs, bound
 * the resend cooldown and wrap text for bidi display.
 */
package com.evvizo.app;

import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Form rules for the auth screens: field validation, Persian/Arabic-digit
 * normalization, bidi wrapping and the image attachment guard.
 */
final class AuthForms {
    /**
     * passwordErrors accepts lengths from PASSWORD_MIN to PASSWORD_MAX inclusive, counted in Java
     * chars.
     */
    static final int PASSWORD_MIN = 8;
    static final int PASSWORD_MAX = 128;
    static final int NAME_MAX = 50;
    static final int PHONE_MAX = 20;
    static final int EMAIL_MAX = 254;
    static final int CAPTCHA_MAX = 6;
    /**
     * codeError requires exactly this many digits after non-digits are dropped.
     */
    static final int CODE_LENGTH = 6;
    static final int REF_MAX = 12;

    /** 09… / +98… / 0098… / 98… iranian mobile number. */
    private static final Pattern PHONE = Pattern.compile("^(\\+98|0098|98|0)?9\\d{9}$");

    /** Deliberately light shape check. */
    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

    private AuthForms() { }

    /** Render Persian/Arabic-Indic digits as ASCII Latin digits; other text untouched. */
    static String latinDigits(String s) {
        // Null becomes the empty string, so every caller can trim and match without a null check.
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) out.append(latin(s.charAt(i)));
        return out.toString();
    }

    /** Keep only ASCII digits (after {@link #latinDigits}), capped at {@code max}. */
    static String digits(String s, int max) {
        String latin = latinDigits(s);
        StringBuilder out = new StringBuilder();
        // The loop stops once max digits are kept; for example, digits("۱۲-۳۴", 3) keeps "123".
        for (int i = 0; i < latin.length() && out.length() < max; i++) {
            char c = latin.charAt(i);
            if (c >= '0' && c <= '9') out.append(c);
        }
        return out.toString();
    }

    static boolean looksLikePhone(String raw) {
        String s = latinDigits(raw).trim();
        // Any '@' rejects the input before the pattern runs, so an email-like input never passes
        // as a phone.
        if (s.indexOf('@') >= 0) return false; // an email is unambiguous
        // Spaces, dashes and parentheses are stripped only for the match; for example, "۰۹۱۲
        // 123-4567" becomes "09121234567" and matches, as does "+989121234567".
        return PHONE.matcher(s.replaceAll("[\\s\\-()]", "")).matches();
    }

    static boolean looksLikeEmail(String raw) {
        String s = latinDigits(raw).trim();
        return s.indexOf('@') >= 0 && s.length() <= EMAIL_MAX && EMAIL.matcher(s).matches();
    }

    /** True for anything a user may type to sign in: a phone or an email. */
    static boolean looksLikeIdentifier(String raw) {
        String s = latinDigits(raw).trim();
        // The '@' decides which check runs, so input containing '@' is never tried as a phone.
        return s.indexOf('@') >= 0 ? looksLikeEmail(s) : looksLikePhone(s);
    }

    /**
     * Validate the register form top to bottom; the returned map keeps the
     * fields in that order.
     */
    static Map<String, String> registerErrors(String firstName, String lastName, String identifier,
                                              String email, String password, String confirm) {
        Map<String, String> errors = new LinkedHashMap<>();
        // Null fields become empty and surrounding whitespace is dropped, so a name of only spaces
        // counts as missing. The password and confirmation are not trimmed.
        String fn = trim(firstName), ln = trim(lastName), id = trim(identifier), em = trim(email);
        if (fn.isEmpty()) errors.put("firstName", L.t("نامت را بنویس."));
        else if (fn.length() > NAME_MAX) {
            errors.put("firstName", L.t("نام حداکثر ۵۰ حرف است."));
        }
        if (ln.isEmpty()) errors.put("lastName", L.t("نام خانوادگی را بنویس."));
        else if (ln.length() > NAME_MAX) {
            errors.put("lastName", L.t("نام خانوادگی حداکثر ۵۰ حرف است."));
        }
        // The identifier is checked as a phone only, and its error goes under the "phone" key
        // rather than "identifier".
        if (id.isEmpty()) errors.put("phone", L.t("شماره موبایلت را بنویس."));
        else if (!looksLikePhone(id)) {
            errors.put("phone", L.t(
                    "یک شماره موبایل ایرانی درست (مثل 09121234567) بنویس."));
        }
        // Email is optional: an empty value adds no error, and only a non-empty malformed one
        // does.
        if (!em.isEmpty() && !looksLikeEmail(em)) {
            errors.put("email", L.t("ایمیل درست نیست؛ درستش کن یا خالی بگذار."));
        }
        // Password errors go in last, so the map's iteration order follows the form from top to
        // bottom.
        passwordErrors(errors, password, confirm,
                L.t("رمز باید حداقل ۸ کاراکتر باشد."));
        return errors;
    }

    /** Validate the reset form: the code and the new password with its confirmation. */
    static Map<String, String> resetErrors(String code, String password, String confirm) {
        Map<String, String> errors = new LinkedHashMap<>();
        String codeError = codeError(code);
        if (codeError != null) errors.put("code", codeError);
        passwordErrors(errors, password, confirm,
                L.t("رمز تازه باید حداقل ۸ کاراکتر باشد."));
        return errors;
    }

    private static void passwordErrors(Map<String, String> errors, String password, String confirm,
                                       String tooShort) {
        String p = password == null ? "" : password;
        String c = confirm == null ? "" : confirm;
        // At most one password-related entry is added per call. The confirmation is compared only
        // once the password length is in range, so a short password never also reports a
        // confirmation mismatch.
        if (p.length() < PASSWORD_MIN) errors.put("password", tooShort);
        else if (p.length() > PASSWORD_MAX) {
            errors.put("password", L.t("رمز حداکثر ۱۲۸ کاراکتر است."));
        } else if (c.isEmpty()) {
            errors.put("confirm", L.t("رمز را یک بار دیگر بنویس."));
        } else if (!c.equals(p)) {
            errors.put("confirm", L.t("تکرار رمز با خود رمز یکی نیست."));
        }
    }

    static String codeError(String code) {
        // The cap of 99 lets separators pass but still catches extra digits; for example, "123
        // 456" gives six digits and no error, while "1234567" gives seven and an error.
        return digits(code, 99).length() == CODE_LENGTH ? null
                : L.t("کد ۶ رقمی را کامل وارد کن.");
    }

    static String identifierError(String identifier) {
        return looksLikeIdentifier(identifier) ? null : L.t(
                "یک شماره موبایل ایرانی (مثل 09121234567) یا ایمیل درست بنویس.");
    }

    /**
     * Map a server validation field name, or a form field's name, onto one of
     * the given keys. {@code contextId} wins when it is one of those keys.
     */
    static String fieldOf(String field, String contextId, String... keys) {
        List<String> known = Arrays.asList(keys);
        // A contextId that names one of the keys wins outright, whatever the field says.
        if (contextId != null && known.contains(contextId)) return contextId;
        String f = field == null ? "" : field.toLowerCase(Locale.ROOT);
        if (f.matches(".*first_?name.*")) return pick(known, "firstName");
        if (f.matches(".*last_?name.*")) return pick(known, "lastName");
        // The checks run in order and the first match wins. Email is tested before the phone
        // patterns, so "email_or_phone" maps to email (or identifier), and "sms_code" reaches the
        // phone branch before the code branch.
        if (f.contains("email")) return pick(known, "email", "identifier");
        if (f.matches(".*(identifier|phone|mobile|sms).*")) return pick(known, "phone", "identifier");
        if (f.contains("password")) return pick(known, "password");
        if (f.contains("captcha")) return pick(known, "captcha");
        if (f.matches(".*(code|otp).*")) return pick(known, "code");
        return null;
    }

    /**
     * The first candidate that the caller listed as a key wins; null means none is available. For
     * example, a phone field with keys (identifier, password) yields "identifier".
     */
    private static String pick(List<String> known, String... candidates) {
        for (String c : candidates) if (known.contains(c)) return c;
        return null;
    }

    /** Normalize a referral code: Latin digits, no whitespace, upper case. */
    static String cleanRef(String raw) {
        // For example, " ab ۱۲ c " becomes "AB12C", with spaces inside the code removed too.
        return latinDigits(raw).replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Decode an image data-URL back into image bytes, or null when it is
     * missing, longer than 300000 chars, not base64 image data, or too short.
     */
    static byte[] imageBytes(String dataUrl) {
        // The length is checked before decoding, which bounds the work on a very large input.
        if (dataUrl == null || dataUrl.length() > 300_000 || !dataUrl.startsWith("data:image/")) {
            return null;
        }
        int comma = dataUrl.indexOf(',');
        // Only base64 payloads are accepted; a data URL whose header lacks ";base64" just before
        // the comma is rejected.
        if (comma < 0 || !dataUrl.substring(0, comma).endsWith(";base64")) return null;
        try {
            // The MIME decoder skips characters outside the base64 alphabet, such as line breaks,
            // instead of failing on them.
            byte[] bytes = Base64.getMimeDecoder().decode(dataUrl.substring(comma + 1));
            // Decoded results under 8 bytes are treated as no image.
            return bytes.length < 8 ? null : bytes;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** Resend cooldown seconds: the given value capped at an hour, or 60 when absent. */
    static int resendSeconds(int askedBySystem) {
        // For example, 0 or -5 gives 60, 90 stays 90, and 5000 is capped to 3600.
        return askedBySystem > 0 ? Math.min(askedBySystem, 3600) : 60;
    }

    /** The resend cooldown label: a live countdown, or the plain action once free. */
    static String resendLabel(long secondsLeft) {
        return secondsLeft > 0
                ? L.f("ارسال دوباره تا {0} ثانیه‌ی دیگر", Fmt.fa(secondsLeft))
                : L.t("ارسال دوباره‌ی کد");
    }

    /** Wrap a Latin token in LRI…PDI so mixed-bidi copy keeps it readable in RTL. */
    static String ltr(String token) {
        return "⁦" + (token == null ? "" : token) + "⁩";
    }

    /** Wrap a value of either direction in FSI…PDI so it is isolated from the surrounding text. */
    static String isolate(String value) {
        return "⁨" + (value == null ? "" : value) + "⁩";
    }

    private static String trim(String raw) {
        return raw == null ? "" : raw.trim();
    }

    static char latin(char c) {
        // Both digit blocks are contiguous, so the offset from the block's zero gives the ASCII
        // digit; for example, '۷' maps to '7'.
        if (c >= '۰' && c <= '۹') return (char) ('0' + (c - '۰'));
        if (c >= '٠' && c <= '٩') return (char) ('0' + (c - '٠'));
        return c;
    }
}
