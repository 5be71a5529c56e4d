/*
 * Holds the fixed Persian texts of the invite-friends screen and builds its summary line through
 * L.t and L.f.
 */
package com.evvizo.app;

/** Texts of the invite-friends screen. */
final class Invite {

  static final String TITLE = "دعوت از دوستان";

  static final String SIGNED_OUT =
      "دوستانت را به ای بوستر دعوت کن و برای خرید بعدی‌ات تخفیف بگیر. "
          + "برای دیدن کد دعوتت اول وارد حسابت شو.";

  static final String LOADING = "در حال گرفتن کد دعوت…";

  static final String SIGNED_UP_LABEL = "با کد یا لینک دعوتت ثبت‌نام کرده‌اند";

  static final String SIGNED_UP_UNIT = "نفر";

  static final String DISCOUNTS_LABEL = "آماده برای خرید بعدی‌ات";

  static final String DISCOUNTS_UNIT = "تخفیف";

  private Invite() {}

  static String summary(int signedUp, int discounts) {
    // A zero or negative count gives the invite prompt, and discounts is not shown.
    if (signedUp <= 0) {
      return L.t("هنوز کسی با کد یا لینک دعوتت ثبت‌نام نکرده؛ همین حالا برای دوستانت بفرست.");
    }
    String text = L.f("{0} نفر با کد یا لینک دعوتت ثبت‌نام کرده‌اند.", Fmt.fa(signedUp));
    // The discount sentence is appended only when discounts is positive. Example: signedUp 3 with
    // discounts 0 gives only the first sentence, with 3 written by Fmt.fa.
    return discounts > 0
        ? L.f("{0} {1} تخفیف برای خرید بعدی‌ات آماده است.", text, Fmt.fa(discounts))
        : text;
  }
}
