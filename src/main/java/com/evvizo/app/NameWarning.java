/*
 * Holds a name-change warning from the server, read either from a JSON object or from a 403 error,
 * with its time, title and message.
 */
package com.evvizo.app;

import org.json.JSONObject;

/**
 * هشدار اصلاحِ نام که سرور در اطلاعاتِ حساب یا در بدنهٔ خطای 403 (کدِ name_warning) می‌فرستد.
 */
final class NameWarning {
    static final String EDIT = "ویرایش نام";
    static final String FIX = "اصلاح نام";
    static final String CLOSED = "این حساب دیگر نیازی به اصلاح نام ندارد";
    private static final String FALLBACK_TITLE = "نامت را اصلاح کن";
    static final String HINT = "نام و نام خانوادگی واقعی خودت را به فارسی یا انگلیسی بنویس.";
    static final String LATER = "بعداً";
    static final String NEEDS_EDIT = "نیاز به ویرایش";
    static final String SAVE = "ذخیره‌ی نام";
    static final String SAVED = "نامت عوض شد";

    /** زمانِ هشدار از سرور؛ برای جلوگیری از نمایشِ دوباره. */
    final String at;
    final String title;
    final String message;

    NameWarning(String at, String title, String message) {
        this.at = at;
        this.title = title;
        this.message = message;
    }

    /** هشدارِ سرور؛ بی‌عنوان یا بی‌متن پذیرفته نمی‌شود. */
    static NameWarning parse(JSONObject o) {
        if (o == null) return null;
        String title = o.optString("title", "").trim();
        String message = o.optString("message", "").trim();
        // Title and message are trimmed and both must be non-empty, otherwise the result is null.
        // A missing at becomes an empty string.
        return title.isEmpty() || message.isEmpty() ? null
                : new NameWarning(o.optString("at", ""), title, message);
    }

    /**
     * خطای 403 + name_warning = هشدار. اگر بدنه هشدار نداشت، هشداری عمومی ساخته می‌شود.
     */
    static NameWarning fromError(int status, String code, JSONObject body, String message) {
        // Any status other than 403, or any code other than name_warning, gives null. If the body
        // has no usable nameWarning object, a warning is built with the fallback title and the
        // error message. When that message is null or empty, the title text is used as the message
        // too. For example, 403 with name_warning, no body and message "x" gives a warning with an
        // empty at and message "x".
        if (status != 403 || !"name_warning".equals(code)) return null;
        NameWarning w = parse(body == null ? null : body.optJSONObject("nameWarning"));
        if (w != null) return w;
        String m = message == null || message.isEmpty() ? L.t(FALLBACK_TITLE) : message;
        return new NameWarning("", L.t(FALLBACK_TITLE), m);
    }
}
