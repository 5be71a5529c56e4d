/*
 * Holds the single current account block and its rename-form texts and checks. Response handlers
 * feed it through seen, atSignIn and sent, which parse the body into an immutable Block and carry
 * an earlier rename token forward when the new response lacks one. The atLogin flag separates
 * blocks raised at sign-in, which only dismiss or clear remove, from blocks seen on later
 * requests, which any 2xx response lifts.
 */
package com.evvizo.app;

import org.json.JSONObject;

/**
 * The account-blocked state: the current block parsed from server responses, plus the
 * texts and validation of the rename form.
 */
final class Blocked {

  static final String FALLBACK = "حساب کاربری شما توسط ادمین مسدود گردید.";
  static final String EXPIRED = "زمان این فرم تمام شد؛ دوباره وارد حسابت شو و نامت را بفرست.";
  static final String CHANGED = "وضعیت حسابت عوض شده است؛ دوباره وارد حسابت شو.";
  static final String BACK_TO_LOGIN = "بازگشت به صفحه‌ی ورود";
  static final String NAME_TITLE = "نام و نام خانوادگی واقعی";
  static final String NAME_HINT = "نام و نام خانوادگی واقعی خودت را به فارسی یا انگلیسی بنویس تا ادمین بررسی کند.";
  static final String SEND = "فرستادن برای بررسی";
  static final String SEND_AGAIN = "فرستادن نام تازه";
  static final String SENT = "نامت فرستاده شد؛ بعد از تأیید ادمین حسابت باز می‌شود.";

  /**
   * Replaced wholesale rather than mutated, so a reader holding a Block always sees a consistent
   * set of values.
   */
  private static volatile Block current;

  static final class Block {
    final String message;
    final boolean nameBlock;
    /** The server's rename token, sent back with the name form. */
    final String renameToken;
    final String pendingFirst;
    final String pendingLast;
    final boolean atLogin;

    Block(String message, boolean nameBlock, String renameToken, String pendingFirst, String pendingLast,
          boolean atLogin) {
      this.message = message;
      this.nameBlock = nameBlock;
      this.renameToken = renameToken;
      this.pendingFirst = pendingFirst;
      this.pendingLast = pendingLast;
      this.atLogin = atLogin;
    }

    /**
     * Only a pendingName object in the response makes pendingFirst non-null, so this is true
     * exactly when a name is awaiting review.
     */
    boolean pending() { return pendingFirst != null; }

    /** Value identity for re-render dedup; the rename token is not part of it. */
    String sig() {
      // Two blocks that differ only in token give the same string, so a refreshed token alone does
      // not trigger a re-render.
      return message + "|" + nameBlock + "|" + pendingFirst + "|" + pendingLast + "|" + atLogin;
    }
  }

  private Blocked() {}

  static Block current() { return current; }

  /** Parses the `blocked` object and message from a response body. */
  static Block parse(JSONObject body, String transport, boolean atLogin) {
    JSONObject blocked = body == null ? null : body.optJSONObject("blocked");
    String message = body == null ? "" : body.optString("message", "").trim();
    // The message falls back in order: the body's trimmed message, then the trimmed transport
    // text, then the localized default text.
    if (message.isEmpty() && transport != null) message = transport.trim();
    if (message.isEmpty()) message = L.t("حساب کاربری شما توسط ادمین مسدود گردید.");
    JSONObject pending = blocked == null ? null : blocked.optJSONObject("pendingName");
    // A missing, null or empty renameToken all end up as a null token, which is what keep tests
    // for.
    String token = blocked == null || blocked.isNull("renameToken")
            ? "" : blocked.optString("renameToken", "");
    return new Block(message,
            blocked != null && "name".equals(blocked.optString("kind", "")),
            token.isEmpty() ? null : token,
            pending == null ? null : pending.optString("firstName", ""),
            pending == null ? null : pending.optString("lastName", ""),
            atLogin);
  }

  /** Carries the previous rename token over when the fresh block has none. */
  static Block keep(Block fresh, Block previous) {
    // For example, if the fresh block has no token and the previous one had "x", the result is the
    // fresh block's values with token "x"; in every other case fresh is returned unchanged.
    if (fresh.renameToken == null && previous != null && previous.renameToken != null)
      return new Block(fresh.message, fresh.nameBlock, previous.renameToken, fresh.pendingFirst, fresh.pendingLast,
              fresh.atLogin);
    return fresh;
  }

  /** Updates the current block from any response: a 403 `account_disabled` sets it, a
   *  success clears a block that was not raised at login. */
  static void seen(int status, String kind, JSONObject body, String transport) {
    Block held = current;
    if (status == 403 && "account_disabled".equals(kind))
      current = keep(parse(body, transport, false), held == null || held.atLogin ? null : held);
    else if (status >= 200 && status < 300 && held != null && !held.atLogin)
      current = null;
  }

  /** A block reported at sign-in. */
  static void atSignIn(JSONObject body, String transport) {
    // Overwrites any held block, including one seen on a later request, and marks the new one as
    // raised at login.
    current = parse(body, transport, true);
  }

  /** Replaces the current block with the one from the rename response. */
  static void sent(JSONObject body) {
    Block held = current;
    // With no held block the rename response is ignored; otherwise the new block keeps the held
    // block's atLogin flag and, if missing, its token.
    if (held != null)
      current = keep(parse(body, null, held.atLogin), held);
  }

  /** Dismisses a block that was raised at login. */
  static void dismiss() {
    Block held = current;
    if (held != null && held.atLogin)
      current = null;
  }

  static void clear() { current = null; }

  /** Client-only validation for the form: returns the failing field and its message,
   *  or null when valid. */
  static String[] check(String first, String last) {
    // Empty checks come before length checks, and the first name is checked before the last name,
    // so for two empty fields only firstName is reported. Length counts UTF-16 chars after
    // trimming, and 50 is still allowed.
    String f = first == null ? "" : first.trim();
    String l = last == null ? "" : last.trim();
    if (f.isEmpty()) return new String[]{"firstName", L.t("نامت را بنویس")};
    if (l.isEmpty()) return new String[]{"lastName", L.t("نام خانوادگی‌ات را بنویس")};
    if (f.length() > 50) return new String[]{"firstName", L.t("نام بیشتر از ۵۰ حرف است")};
    if (l.length() > 50) return new String[]{"lastName", L.t("نام خانوادگی بیشتر از ۵۰ حرف است")};
    return null;
  }
}
