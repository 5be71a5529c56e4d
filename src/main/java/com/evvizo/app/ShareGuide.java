/*
 * Describes the guide for sharing this phone's booster with other devices over its hotspot. It
 * holds the offered device ids, with a display name, logo key and ordered setup steps for each.
 * devices turns a status reply into Device entries, which connectedLine sums up as one line of
 * text. Tracker compares successive device lists and reports each id only once until reset.
 * Everything is static except the set held by each Tracker.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "share on other devices" guide: which devices it offers, and a step-by-step setup for
 * whichever one the user picks.
 */
final class ShareGuide {

    /**
     * Only static members are used, so instances are never created.
     */
    private ShareGuide() {}

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException. "switch" and "playstation" have names and logos below but are
     * not listed here, so known returns false for them.
     */
    static final List<String> IDS =
        Arrays.asList("ps5", "ps4", "xbox", "pc", "android", "iphone", "other");

    static boolean known(String id) {
        // Matching is exact and case-sensitive, so "PS5" is not known.
        return id != null && IDS.contains(id);
    }

    static final String TITLE = "اشتراک‌گذاری با دستگاه‌های دیگر";
    static final String ASK = "با چه دستگاهی می‌خواهی ای بوستر را به اشتراک بگذاری؟";
    static final String ASK_SUB = "دستگاهت را انتخاب کن تا قدم‌به‌قدم بگوییم چطور وصلش کنی.";
    static final String UNKNOWN = "دستگاه";
    static final String ABOUT =
        "فقط بازی‌ها، استیم، گوگل‌پلی و شبکه‌ی PlayStation و Xbox از سرور ای بوستر می‌روند؛ بقیه (مثل یوتیوب) مستقیم با اینترنت گوشی. ورود به بازی، فروشگاه و پیدا کردن حریف از ای بوستر می‌رود؛ خود مسابقه با اینترنت گوشی است. وقتی ای بوستر این گوشی خاموش است، دستگاه دیگر روی هات‌اسپات آن اینترنت ندارد: پراکسی را در تنظیمات آن دستگاه خاموش کن.";
    static final String XBOX =
        "Xbox تنظیم پراکسی ندارد، پس از راه گوشی نمی‌شود. برای Xbox از برنامه‌ی ویندوزی ای بوستر استفاده کن (با کابل شبکه یا هات‌اسپات کامپیوتر)، یا DNS ای بوستر را در خود Xbox بگذار؛ آدرس‌هایش در «حساب من» سایت است.";

    static final String ADDRESS_LABEL = "آدرس (Server یا Hostname)";
    static final String PORT_LABEL = "پورت (Port)";
    static final String NO_ADDRESS = "اول هات‌اسپات گوشی را روشن کن؛ آدرس همین‌جا نوشته می‌شود";

    /** Human name for a device kind, including the manual one. */
    static String kindName(String id) {
        // Only "other" gets its own label; every other id, including null and unknown ones, goes
        // through deviceName.
        return "other".equals(id) ? L.t("دستگاه دیگر") : deviceName(id);
    }

    /** Human name for a device id. */
    static String deviceName(String id) {
        // Null and unrecognized ids share the generic word via L.t, while brand names are returned
        // without passing through L.t.
        if (id == null) return L.t("دستگاه");
        switch (id) {
            case "ps5": return "PlayStation 5";
            case "ps4": return "PlayStation 4";
            case "xbox": return "Xbox";
            case "switch": return "Nintendo Switch";
            case "pc": return "PC";
            case "android": return "Android";
            case "iphone": return "iPhone / iPad";
            // "playstation" is reachable from devices when the reported kind could not be narrowed
            // to ps5 or ps4.
            case "playstation": return "PlayStation";
            default: return L.t("دستگاه");
        }
    }

    /** Logo key for a device id, or null when there is none. */
    static String logo(String id) {
        // The early return is needed because switching on a null String throws
        // NullPointerException.
        if (id == null) return null;
        switch (id) {
            // All PlayStation ids share one logo key; "other" and unknown ids fall through to
            // null.
            case "playstation": case "ps4": case "ps5": return "playstation";
            case "xbox": return "xbox";
            case "pc": return "windows";
            case "android": return "android";
            case "iphone": return "apple";
            case "switch": return "switch";
            default: return null;
        }
    }

    /** Whether a device can route through the booster (Xbox cannot). */
    static boolean proxyCapable(String id) {
        // Only "xbox" is excluded, so null, "other" and unknown ids all count as capable.
        return !"xbox".equals(id);
    }

    private static String named(String id) {
        String n = deviceName(id);
        // Spots the fallback by comparing against the same generic word deviceName returns, so
        // named("ps5") gives "PlayStation 5" while named("toaster") gives the indefinite phrase
        // instead.
        return L.t("دستگاه").equals(n) ? L.t("یک دستگاه") : n;
    }

    static String joined(String id) {
        return L.f("{0} وصل شد", named(id));
    }

    /** One connected device, with the kind a card can be matched by. */
    static final class Device {
        /**
         * id is what Tracker dedups on; kind is what named turns into display text.
         */
        final String id, kind;
        Device(String id, String kind) { this.id = id; this.kind = kind; }
    }

    /**
     * The connected devices from a status reply. A device reported as "playstation" is resolved
     * to the given kind when that is "ps5" or "ps4". A malformed or offline reply is empty.
     */
    static List<Device> devices(String json, String phoneKind) {
        List<Device> out = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(json);
            // A missing or false "on" yields an empty list even when a devices array is present.
            if (!obj.optBoolean("on")) return out;
            JSONArray list = obj.optJSONArray("devices");
            if (list == null) return out;
            for (int i = 0; i < list.length(); i++) {
                JSONObject d = list.optJSONObject(i);
                // Entries that are not objects or lack a non-empty id are skipped, since Tracker
                // keys on id.
                if (d == null) continue;
                String id = d.optString("id", "");
                if (id.isEmpty()) continue;
                String kind = d.optString("kind", "");
                // With phoneKind "ps5" and reported kind "playstation", kind becomes "ps5" and
                // shows as "PlayStation 5"; with phoneKind "pc" it stays "playstation" and shows
                // as "PlayStation".
                if ("playstation".equals(kind) && ("ps5".equals(phoneKind) || "ps4".equals(phoneKind))) {
                    kind = phoneKind;
                }
                out.add(new Device(id, kind));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** The live "connected now" line. */
    static String connectedLine(List<Device> devices) {
        // devices must not be null; a null list throws here, outside any catch.
        if (devices.isEmpty()) return L.t("هنوز دستگاهی وصل نیست");
        // A single device is named by its kind, not its id; two or more show only the count,
        // formatted through Fmt.fa.
        if (devices.size() == 1) return L.f("{0} وصل است", named(devices.get(0).kind));
        return L.f("{0} دستگاه وصل است", Fmt.fa(devices.size()));
    }

    /** The setup steps for one device, one entry per step. */
    static List<String> steps(String id) {
        List<String> s = new ArrayList<>();
        // The first two steps are the same for every id.
        s.add(L.t("کلید «اشتراک» بالای همین صفحه را روشن کن و ای بوستر این گوشی را وصل کن."));
        s.add(L.t("هات‌اسپات همین گوشی را روشن کن (دکمه‌ی «تنظیمات هات‌اسپات» در همین صفحه)."));
        // Null is mapped to an empty string so the switch cannot throw; "", "other", "xbox" and
        // unknown ids all reach default.
        String kind = id == null ? "" : id;
        switch (kind) {
            case "ps5":
                s.add(L.t("در PlayStation 5 برو به Settings → Network → Settings → Set Up Internet Connection، نام هات‌اسپات گوشی را انتخاب کن و رمز را بزن."));
                s.add(L.t("پیش از وصل شدن، Advanced Settings را باز کن و Proxy Server را روی Use بگذار. آدرس و پورت بالا را بنویس و OK را بزن."));
                s.add(L.t("برای امتحان: Settings → Network → Connection Status → Test Internet Connection را بزن."));
                break;
            case "ps4":
                s.add(L.t("در PlayStation 4 برو به Settings → Network → Set Up Internet Connection → Use Wi-Fi → Custom و نام هات‌اسپات گوشی را انتخاب کن و رمز را بزن."));
                s.add(L.t("بقیه را Automatic بگذار تا به Proxy Server برسی؛ Use را بزن و آدرس و پورت بالا را بنویس. در پایان Test Internet Connection را بزن."));
                break;
            case "android":
                s.add(L.t("گوشی Android دیگر را به هات‌اسپات همین گوشی وصل کن."));
                s.add(L.t("در آن گوشی، تنظیمات همان وای‌فای را باز کن (روی نامش یا چرخ‌دنده‌ی کنارش بزن؛ در بعضی گوشی‌ها «گزینه‌های پیشرفته»). بعد Proxy را Manual کن و Hostname و Port را از بالا بنویس."));
                break;
            case "iphone":
                s.add(L.t("iPhone یا iPad را به هات‌اسپات همین گوشی وصل کن."));
                s.add(L.t("برو به Settings → Wi-Fi، روی علامت (i) کنار نام وای‌فای بزن و پایین صفحه Configure Proxy → Manual را بزن. Server و Port را از بالا بنویس و Save را بزن."));
                break;
            case "pc":
                s.add(L.t("آن کامپیوتر را به وای‌فای (هات‌اسپات) همین گوشی وصل کن."));
                s.add(L.t("در ویندوز آن کامپیوتر برو به Settings → Network & internet → Proxy. در بخش Manual proxy setup دکمه‌ی Set up را بزن، Use a proxy server را روشن کن، آدرس و پورت بالا را بنویس و Save را بزن."));
                // This gives pc three steps of its own, so with the two common steps and the
                // closing line its list has six entries.
                s.add(L.t("اگر آن کامپیوتر ویندوزی است، بهتر است خود برنامه‌ی ویندوزی ای بوستر را رویش نصب کنی."));
                break;
            default:
                s.add(L.t("دستگاه را به هات‌اسپات همین گوشی وصل کن."));
                s.add(L.t("در تنظیمات همان وای‌فای در آن دستگاه، Proxy را Manual کن و آدرس و پورت بالا را بنویس. اگر دستگاهت تنظیم پراکسی ندارد، از این راه نمی‌شود."));
                break;
        }
        // pc, "other" and unknown ids fall back to the generic device name
        s.add(L.f("وقتی همین‌جا نوشت «{0}»، بازی را باز کن.", joined(
            "pc".equals(id) || "other".equals(id) || !known(id) ? null : id)));
        // Totals: ps5 and pc return six steps, while ps4, android, iphone and default return five.
        return s;
    }

    /** Reports which devices have not been seen since the last reset. */
    static final class Tracker {
        /**
         * Null until the first fresh call and again after reset.
         */
        private Set<String> known;

        /** The devices whose id was not seen before. */
        List<Device> fresh(List<Device> devices) {
            List<Device> fresh = new ArrayList<>();
            if (known == null) known = new HashSet<>();
            for (Device d : devices) {
                // Set.add returns false for ids already seen, so fresh([a,b]) gives [a,b] and a
                // later fresh([b,c]) gives only [c]; a repeated id within one list is reported
                // once.
                if (known.add(d.id)) fresh.add(d);
            }
            return fresh;
        }

        /**
         * Dropping the set makes the next fresh call report every current device again.
         */
        void reset() { known = null; }
    }
}
