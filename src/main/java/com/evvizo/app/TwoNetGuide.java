/*
 * Content and small logic for the two-internets screen. WAYS and TIPS are Persian source texts
 * that the screen passes through L.t. seen() and usedLine() return finished, translated lines: a
 * line for a found network starts with L.t("اصلی") or L.t("دوم") and every other line is a
 * warning, which is how TwoNetScreen colours them.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.List;

/** راهنمای بازی با دو اینترنت. */
final class TwoNetGuide {

    /** One way to have two internets: a title, one lead sentence and numbered steps. */
    static final class Way {
        final String title;
        final String lead;
        final String[] steps;

        Way(String title, String lead, String... steps) {
            this.title = title;
            this.lead = lead;
            this.steps = steps;
        }
    }

    static final Way[] WAYS = {
            new Way("وای‌فای و اینترنت همراه",
                    "ساده‌ترین راه: گوشی به وای‌فای وصل است و اینترنت سیم‌کارت هم روشن می‌ماند.",
                    "به وای‌فای وصل شو.",
                    "اینترنت همراه (داده‌ی سیم‌کارت) را هم روشن کن؛ وصل بودن وای‌فای آن را خاموش نمی‌کند.",
                    "کلید «دو اینترنت هم‌زمان» را در صفحه‌ی اصلی روشن کن و وصل شو."),
            new Way("هات‌اسپات گوشی دوم و اینترنت همراه",
                    "وای‌فای نداری؟ اینترنت یک گوشی دیگر، کنار پنجره، جای وای‌فای را می‌گیرد.",
                    "گوشی دوم را کنار پنجره یا هر جا که آنتن بهتری دارد بگذار و هات‌اسپاتش را روشن کن.",
                    "گوشی بازی را به هات‌اسپات آن وصل کن.",
                    "اینترنت همراه گوشی بازی را هم روشن نگه دار و «دو اینترنت هم‌زمان» را روشن کن.")};

    static final String[] TIPS = {
            "اگر می‌شود، سیم‌کارت دو گوشی از دو اپراتور مختلف باشد؛ وقتی یکی بد است، دیگری معمولاً خوب است.",
            "«صرفه‌جویی داده» اندروید را خاموش کن؛ وگرنه اینترنت همراه در پس‌زمینه کار نمی‌کند.",
            "با «آنتن‌یاب» در منو جایی را پیدا کن که آنتن گوشی قوی‌تر است.",
            "حجم اینترنت همراهی که خرج شده، همین‌جا زیر وضعیت دو اینترنت نوشته می‌شود."};

    private TwoNetGuide() {}

    /**
     * The networks the phone sees now. network is ProblemReporter.network: "wifi", "mobile",
     * "ethernet", "other" or null.
     */
    static List<String> seen(String network, boolean mobile, boolean dataSaver) {
        List<String> lines = new ArrayList<>();
        boolean wifiOrCable = "wifi".equals(network) || "ethernet".equals(network);
        if (network == null) {
            lines.add(L.t("هیچ اینترنتی وصل نیست؛ وای‌فای یا اینترنت همراه را روشن کن."));
        } else {
            lines.add(L.t("اصلی") + ": " + L.t(MultiState.netName(network)));
        }
        if (wifiOrCable && mobile) {
            lines.add(L.t("دوم") + ": " + L.t(MultiState.SIM));
        } else if (wifiOrCable) {
            lines.add(L.t("اینترنت همراه روشن نیست؛ برای اینترنت دوم، داده‌ی سیم‌کارت را روشن کن."));
        } else if (network != null) {
            lines.add(L.t("برای دو اینترنت، گوشی باید به وای‌فای هم وصل باشد."));
        }
        if (dataSaver) {
            lines.add(L.t("«صرفه‌جویی داده» روشن است؛ خاموشش کن تا اینترنت همراه کار کند."));
        }
        return lines;
    }

    /** bytes is what the second internet carried in this connection. */
    static String usedLine(long bytes) {
        return L.f("اینترنت همراه در این اتصال: {0} مگابایت", MultiLink.megabytes(bytes));
    }
}
