/*
 * Turns what the phone reports about the tunnel and its networks into one immutable status value,
 * with a display line and a log line. compute picks the kind from its inputs in a fixed order.
 * line and logLine turn the kind and the two network labels into text. equals and hashCode let
 * callers compare a new value with the previous one.
 */
package com.evvizo.app;

/** حالت دو-اینترنت؛ شبکهٔ اصلی به عنوان ورودی می‌آید، نه مفروض. */
final class MultiState {
    /**
     * OFF yields no text at all, and NONE and UNREACHABLE are the only kinds for which hasHow is
     * true.
     */
    enum Kind {OFF, READY, ON, NONE, UNREACHABLE}

    static final String HOW = "چطور؟";

    static final MultiState OFF = new MultiState(Kind.OFF, "", "", false);

    /** برچسب اینترنتِ سیم‌کارت */
    static final String SIM = netName("mobile");

    final Kind kind;
    final String main;   // شبکهٔ اینترنتِ اصلی
    final String second; // اینترنت دوم (سیم‌کارت)
    final boolean relay; // تونل از مسیر کمکی می‌گذرد

    MultiState(Kind kind, String main, String second, boolean relay) {
        this.kind = kind; this.main = main; this.second = second; this.relay = relay;
    }

    /** نامِ نمایشیِ هر نوع شبکه. */
    static String netName(String kind) {
        if ("wifi".equals(kind)) return "وای‌فای";
        if ("ethernet".equals(kind)) return "کابل شبکه";
        if ("mobile".equals(kind)) return "اینترنت همراه (سیم‌کارت)";
        return "اینترنت دوم";
    }

    /** حالت را از آنچه خودِ گوشی می‌داند می‌سازد. */
    static MultiState compute(boolean tunnelUp, boolean wanPresent, String wanKind,
                              boolean externalUp, Boolean probe, boolean bound, boolean relayLegUp) {
        // Checks run in priority order, so a bound second network gives ON even when externalUp is
        // false or the probe failed. A null probe counts as reachable, and only an explicit false
        // gives UNREACHABLE. Example: wanKind "wifi", bound false, externalUp true and probe null
        // give READY. The same inputs with probe false give UNREACHABLE. wanKind "mobile" gives
        // NONE with the mobile label as main.
        if (!tunnelUp || !wanPresent || wanKind == null) return OFF;
        String main = netName(wanKind);
        // دو-اینترنت فقط روی وای‌فای/کابل تعریف شده است.
        if (!"wifi".equals(wanKind) && !"ethernet".equals(wanKind)) {
            return new MultiState(Kind.NONE, main, "", false);
        }
        if (bound) return new MultiState(Kind.ON, main, SIM, relayLegUp);
        // اینترنت دوم وصل نیست.
        if (!externalUp) return new MultiState(Kind.NONE, main, "", false);
        if (Boolean.FALSE.equals(probe)) return new MultiState(Kind.UNREACHABLE, main, SIM, false);
        return new MultiState(Kind.READY, main, SIM, false);
    }

    /** سطرِ وضعیت برای نمایش. */
    String line() {
        switch (kind) {
            case READY: return L.t("دو اینترنت آماده است · با باز شدن بازی روشن می‌شود");
            case ON: return L.f("دو اینترنت هم‌زمان روشن است · {0} + {1}{2}",
                    L.t(main), L.t(second), relay ? L.t(" · از مسیر کمکی") : "");
            case NONE:
                return L.t("فقط یک اینترنت وصل است · با اینترنت دوم لگ کمتر می‌شود");
            case UNREACHABLE:
                return L.f("اینترنت دوم ({0}) به سرور نمی‌رسد؛ استفاده نمی‌شود",
                        bare(L.t(second)));
            default: return "";
        }
    }

    /** بخشِ پرانتزیِ انتهای نام را حذف می‌کند. */
    private static String bare(String name) {
        // Cuts at the first space followed by a parenthesis, so a label like "Mobile (SIM)"
        // becomes "Mobile". A name without that part comes back unchanged.
        int i = name.indexOf(" (");
        return i >= 0 ? name.substring(0, i) : name;
    }

    /** وضعیتی که راهنمای «چطور؟» دارد. */
    boolean hasHow() { return kind == Kind.NONE || kind == Kind.UNREACHABLE; }

    /** خطِ ثبت روی سیاهه «دو اینترنت: …». حالتِ خاموش نه. */
    String logLine() { return kind == Kind.OFF ? "" : "دو اینترنت: " + line(); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof MultiState)) return false;
        MultiState m = (MultiState) o;
        // main and second must be non-null here, and every value built by compute passes non-null
        // strings.
        return kind == m.kind && main.equals(m.main) && second.equals(m.second) && relay == m.relay;
    }

    @Override public int hashCode() { return kind.hashCode() * 31 + main.hashCode() + second.hashCode() + (relay ? 1 : 0); }
}
