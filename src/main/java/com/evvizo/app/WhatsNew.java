/*
 * Holds the release notes for one version and decides when to show them or the update notice; it
 * keeps no state beyond its constants. shouldShow gates the what's-new dialog and ends in
 * notesFor, which has notes only for VERSION. tellUpdate gates the update notice by comparing
 * versions as versions, not as text. title and updateText place the version, formatted by Fmt.fa,
 * into an L.f template, and body joins notes already fetched from notesFor into one string,
 * passing each note through L.t.
 */
package com.evvizo.app;

/** The version-bound "what's new" notes and the in-app update notice texts. */
final class WhatsNew {

    /** The version these notes describe. */
    static final String VERSION = "5.13.0";

    /** Title of the closable in-app update notice shown when a newer version than the running one exists. */
    static final String UPDATE_TITLE = "نسخه‌ی جدید برنامه منتشر شد";
    static final String UPDATE_GO = "دانلود نسخه‌ی جدید";
    static final String UPDATE_LATER = "بعداً";
    /** Dismisses the what's-new dialog. */
    static final String OK = "متوجه شدم";

    /** What changed in this build, one point per entry. */
    private static final String[] NOTES = {
            "ظاهر تازه و خلوت‌تر؛ تم تیره یا روشن و زبان فارسی یا English را از «تنظیمات» انتخاب کن.",
            "«دو اینترنت هم‌زمان» (بهترین حالت) کلیدش در صفحه‌ی اصلی است.",
            "«فقط DNS»: دو کادر برای DNS اول و دوم، با دکمه‌ی پر کردن با DNS ای بوستر.",
            "«حساب کاربری»: ثبت ایمیل، کد دعوت و ثبت اینترنت خانه برای DNS.",
            "زمان باقی‌مانده‌ی اشتراک شمارش معکوس دارد و با «ارتقای پلن» ارزش باقی‌مانده‌ی پلن قبلی از پلن تازه کم می‌شود.",
            "پیام‌های ای بوستر و جواب گزارش‌ها حتی وقتی برنامه بسته است به تو می‌رسند.",
            "اینترنت همراه ضعیف: وقتی گوشی وسط بازی دکل عوض می‌کند، بین ۴G و ۵G یا به ۳G می‌رود یا سیگنالش ناگهان افت می‌کند، ای بوستر همان لحظه بسته‌های بازی را دوباره با کمی فاصله می‌فرستد تا گم نشوند.",
            "«آنتن‌یاب» در منو: بهترین جای گوشی را با یک عدد بزرگ و بوقی که تندتر می‌شود پیدا کن؛ اگر گوشی روی ۳G است یا ۵G مدام قطع و وصل می‌شود، همان‌جا می‌گوید چه کنی.",
            "گوشی دوم، آنتن دوم: هات‌اسپات یک گوشی دیگر کنار پنجره، همراه اینترنت خود گوشی؛ بازی هم‌زمان از هر دو می‌رود و هر کدام زودتر برسد حساب می‌شود.",
            "موقع جست‌وجوی حریف با اینترنت همراه، آنتن گوشی بیدار می‌ماند تا مسابقه با تأخیر شروع نشود.",
            "«کیفیت اینترنت تو»: همان اول، به پایداری و افت اینترنتت امتیاز می‌دهیم و «خودکار» را با دو اینترنت هم‌زمان، که بهترین حالت اتصال است، پیشنهاد می‌کنیم.",
            "«گزارش مشکل» ساده‌تر شد: یک عنوان، توضیحات و عکس (JPG، PNG یا WebP)؛ برای هر بازی.",
            "زنگوله‌ی اطلاعیه‌ها حالا تعداد اطلاعیه‌های نخوانده را نشان می‌دهد.",
            "حالت «خودکار» حالا سرورهای هر لوکیشن را هم با هم می‌سنجد و به سروری وصل می‌شود که روی اینترنت تو بهتر بازی می‌کند.",
            "اگر وای‌فای و اینترنت همراه خاموش باشد، یا وصل باشی ولی اینترنت نرسد، همان بالای صفحه می‌بینی و با یک دکمه به تنظیمات اینترنت می‌روی.",
            "بعد از اتصال، بازی‌هایی که روی گوشی‌ات داری با آیکون خودشان نشان داده می‌شوند و با «باز کردن» از همین‌جا بازشان می‌کنی.",
            "«ویدئوها»: ویدئوهای کیفیت اتصال و گیم‌پلی را همین‌جا در خود برنامه ببین، لایک کن و نظر بنویس؛ نظرها و لایک‌ها با سایت یکی است و ویدئوی تازه روی منو شمرده می‌شود.",
            "منوی کناری تازه: حساب کاربری، ویدئوها، اشتراک‌ها، دعوت از دوستان، گزارش مشکل و درخواست بهینه‌سازی بازی؛ وقتی به گزارشت جواب داده شود، روی منو می‌بینی.",
            "«حالت اتصال» حالا زیر لوکیشن در صفحه‌ی اصلی است.",
            "«اشتراک‌گذاری با دستگاه‌های دیگر» در منو: دستگاهت را انتخاب کن (مثلاً PlayStation یا PC یا گوشی Android یا iPhone) و قدم‌به‌قدم وصلش کن؛ دستگاهی که وصل شود با لوگویش شناخته می‌شود، مثلاً «PlayStation 5 وصل شد».",
            "هر لوکیشن حالا نشان می‌دهد برای کدام اشتراک است؛ لوکیشن‌های ویژه‌ی اشتراک بالاتر کم‌رنگ و با قفل دیده می‌شوند و با زدنشان می‌بینی با کدام اشتراک باز می‌شوند.",
            "پیش از خرید اشتراک، قوانین و مقررات را همین‌جا می‌خوانی و تیک «می‌پذیرم» را می‌زنی.",
            "وقتی حجم یا زمان اشتراکت رو به پایان است یا تمام شد، خود برنامه خبرت می‌کند.",
            "«راهنمای برنامه»: معرفی کوتاه و تصویری بخش‌های برنامه، در اولین باز کردن.",
            "لوگوی تازه‌ی ای بوستر.",
    };

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private WhatsNew() {}

    /** The notes for {@code version}, or null when there are none for it. */
    static String[] notesFor(String version) {
        // Returns a copy so a caller editing the array cannot change the shared NOTES. Any other
        // version, including null, gives null, because VERSION.equals(null) is false.
        return VERSION.equals(key(version)) ? NOTES.clone() : null;
    }

    /** True when the "what's new" dialog should appear on this launch.
     *  <ul>
     *      <li>never on the version already seen,</li>
     *      <li>never when both versions map to the same {@link #key},</li>
     *      <li>with no previously seen version only when {@code existingUser},</li>
     *      <li>only for a version {@link #notesFor} has notes for.</li>
     *  </ul> */
    static boolean shouldShow(String lastSeen, String current, boolean existingUser) {
        // A null current never shows, and an unchanged version exits here before any key lookup.
        if (current == null || current.equals(lastSeen)) return false;
        // lastSeen is non-null here, so key(lastSeen).equals is never reached with a null key.
        // Because key returns its argument, this only rejects what the line above already
        // rejected.
        if (lastSeen != null && key(current).equals(key(lastSeen))) return false;
        // A first launch with no recorded version shows nothing unless existingUser is set;
        // lastSeen null, existingUser true and current "5.13.0" go on to the notes check.
        if (lastSeen == null && !existingUser) return false;
        // Example: lastSeen "5.12.0" and current "5.13.0" give true, but current "5.14.0" gives
        // false because notesFor returns null for it.
        return notesFor(current) != null;
    }

    /** Version-bound dialog title with the version formatted by {@link Fmt#fa}. */
    static String title(String version) {
        // Fmt.fa formats the version, which L.f then puts in place of {0} in the template.
        return L.f("تازه‌های نسخه‌ی {0}", Fmt.fa(version));
    }

    /** The closable update notice's text, with the version formatted like {@link #title}. */
    static String updateText(String version) {
        // Same formatting as title, so the version reads the same in both places.
        return L.f("نسخه‌ی {0} آماده است؛ برای بهترین اتصال به‌روز کن",
                Fmt.fa(version));
    }

    /** Whether to surface the update notice for {@code latest}: only a non-empty version strictly newer
     *  than the installed one ({@code Models.compareVersions}, not plain text comparison) and not the one
     *  the user skipped this session. */
    static boolean tellUpdate(String latest, String current, String skippedThisSession) {
        // The null and empty checks come first, so compareVersions never receives a null. Example:
        // latest "5.14.0", current "5.13.0" and skipped "5.14.0" give false; with skipped null,
        // equals(null) is false and the result is true.
        return latest != null && !latest.isEmpty()
                && current != null && Models.compareVersions(latest, current) > 0
                && !latest.equals(skippedThisSession);
    }

    /** The notes as one readable bullet list. */
    static String body(String[] notes) {
        StringBuilder sb = new StringBuilder();
        for (String n : notes) {
            // The separator goes before every note except the first, so the text has no leading or
            // trailing blank line. An empty array gives "".
            if (sb.length() > 0) sb.append("\n\n");
            // The stored note is what L.t receives, and only its result follows the bullet.
            sb.append("• ").append(L.t(n));
        }
        return sb.toString();
    }

    /** The lookup key for a version; currently the version itself. */
    private static String key(String version) {
        // Identity, so comparing keys is the same as comparing the version strings exactly.
        return version;
    }
}
