/*
 * Defines the in-app guide: its button labels, an ordered list of pages that each pair an image
 * key with a title and text, a step-counter label, and the check for whether the guide should open
 * on its own. The pages are fixed and shown in list order.
 */
package com.evvizo.app;

import java.util.Arrays;
import java.util.List;

final class Tour {
    static final String MENU = "راهنمای برنامه";
    static final String NEXT = "بعدی";
    static final String PREVIOUS = "قبلی";
    static final String DONE = "تمام";
    static final String SKIP_ALL = "رد کردن همه";
    static final String DONT_SHOW = "دیگر نمایش نده";

    /**
     * One guide screen; its three fields are final and set once by the constructor.
     */
    static final class Page {
        final String image;
        final String title;
        final String text;

        Page(String image, String title, String text) {
            this.image = image;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Arrays.asList gives a fixed-size list, so pages cannot be added or removed at run time; the
     * order written here is the order the guide follows.
     */
    static final List<Page> PAGES = Arrays.asList(
            new Page("twonet", "بهترین حالت اتصال",
                    "دو اینترنت هم‌زمان: وای‌فای و اینترنت همراه را با هم وصل کن؛ بازی از هر دو می‌رود و هر کدام زودتر برسد می‌ماند. می‌تواند لگ و گم‌شدن بسته را نزدیک صفر کند (بسته به اینترنتت). راهنمایش روی کارت دو اینترنت است."),
            new Page("power", "دکمه‌ی پاور", "با یک ضربه وصل شو. سبز یعنی وصل، قرمز یعنی قطع و کهربایی یعنی در حال کار. زیر دکمه می‌بینی با چه حالتی وصل هستی."),
            new Page("quality", "کیفیت اینترنت تو", "ای بوستر اینترنت خودت را می‌سنجد و بهترین حالت اتصال را پیشنهاد می‌دهد. هر وقت خواستی «سنجش دوباره» را بزن."),
            new Page("mode", "لوکیشن و حالت اتصال", "لوکیشن را از فهرست «سرور» انتخاب کن؛ «خودکار» بهترین را پیدا می‌کند. «حالت اتصال» زیر آن است؛ اگر مطمئن نیستی، «خودکار» را نگه دار."),
            new Page("menu", "منو", "حساب، ویدئوها، اشتراک‌ها، دعوت از دوستان، گزارش مشکل و تنظیمات در منوی بالای صفحه هستند. عدد روی منو یعنی ویدئو یا جواب تازه. این راهنما هم همیشه در منو هست."),
            new Page("share", "اشتراک‌گذاری با دستگاه‌های دیگر", "کنسول، کامپیوتر یا گوشی دیگرت را از راه هات‌اسپات همین گوشی به ای بوستر وصل کن؛ قدم‌به‌قدم می‌گوییم چطور."),
            new Page("report", "گزارش مشکل", "اگر مشکلی داشتی همین‌جا بنویس و اگر خواستی عکس بفرست. وقتی جواب بدهیم، کنار گزارش «جواب تازه» و روی منو عدد می‌بینی."));

    private Tour() {}

    /**
     * Takes a zero-based index and shows it one-based, so index 0 with count 7 is formatted from 1
     * and 7 through Fmt.fa and the L.f pattern.
     */
    static String step(int index, int count) {
        return L.f("{0} از {1}", Fmt.fa(index + 1), Fmt.fa(count));
    }

    /**
     * The guide is due only when it has not been finished or suppressed, the user is signed in and
     * visuals is true; any one failing condition blocks it.
     */
    static boolean due(boolean done, boolean suppressed, boolean signedIn, boolean visuals) {
        return !done && !suppressed && signedIn && visuals;
    }
}
