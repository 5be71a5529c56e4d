/*
 * Formats numbers, prices, sizes, lengths and times for display. fa turns ASCII digits into
 * Persian ones in Persian mode and leaves everything else alone; every other method builds its
 * text and passes it through fa. parseIso reads the server's ISO-8601 times into epoch
 * milliseconds, and the date methods write the Solar Hijri (Jalali) calendar in a given zone.
 */
package com.evvizo.app;

import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.TimeZone;

/** Display text for numbers and times. */
final class Fmt {

    private Fmt() {}

    static String fa(long n) {
        return fa(String.valueOf(n));
    }

    /** Persian digits in Persian mode; '.', '-' and letters stay as they are. */
    static String fa(String s) {
        if (L.english) return s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(c >= '0' && c <= '9' ? (char) (c - '0' + '۰') : c);
        }
        return out.toString();
    }

    /** Grouped price with its unit, e.g. «۱۲۰٬۰۰۰ تومان». */
    static String toman(long toman) {
        String grouped = String.format(Locale.US, "%,d", toman);
        return L.f("{0} تومان", fa(L.english ? grouped : grouped.replace(',', '٬')));
    }

    /** Binary megabytes below 1 GB, gigabytes above, with at most one decimal. */
    static String bytes(long bytes) {
        boolean giga = bytes >= 1L << 30;
        double r = Math.round(Math.max(0, bytes) * 10.0 / (giga ? 1L << 30 : 1L << 20)) / 10.0;
        // A trailing ".0" is dropped: exactly 2 GB shows 2, and 1.5 GB shows 1.5.
        String n = r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
        return L.f(giga ? "{0} گیگابایت" : "{0} مگابایت", fa(n));
    }

    /** Clock-style length: 65 gives "1:05", and 3725 gives "1:02:05". */
    static String duration(long seconds) {
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return fa(h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s));
    }

    /** Epoch milliseconds of "…Z" or "…+03:30" times; -1 for null or unreadable text. */
    static long parseIso(String iso) {
        if (iso == null) return -1;
        try {
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    /** Minutes, hours or days ago; from a week back, the date itself. */
    static String ago(long then, long now, TimeZone zone) {
        long minutes = Math.max(0, now - then) / 60_000;
        if (minutes < 1) return L.t("همین حالا");
        if (minutes < 60) return L.f("{0} دقیقه پیش", fa(minutes));
        if (minutes < 24 * 60) return L.f("{0} ساعت پیش", fa(minutes / 60));
        if (minutes < 7 * 24 * 60) return L.f("{0} روز پیش", fa(minutes / (24 * 60)));
        return jalaliDate(then, zone);
    }

    /** The end date with the time left (Models.countdown); only the date once it has passed. */
    static String until(long end, long now, TimeZone zone) {
        if (end <= now) return jalaliDate(end, zone);
        long[] left = Models.countdown(end, now);
        return L.f("{0} ({1} مانده)", jalaliDate(end, zone), left[0] > 0
                ? L.f("{0} روز و {1} ساعت", fa(left[0]), fa(left[1]))
                : L.f("{0} ساعت و {1} دقیقه", fa(left[1]), fa(left[2])));
    }

    /** yyyy/MM/dd in the Solar Hijri calendar. */
    static String jalaliDate(long millis, TimeZone zone) {
        Calendar c = jalali(millis, zone);
        return fa(String.format(Locale.US, "%d/%02d/%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
    }

    /** yyyy/MM/dd HH:mm in the Solar Hijri calendar, 24-hour clock. */
    static String jalaliDateTime(long millis, TimeZone zone) {
        Calendar c = jalali(millis, zone);
        return jalaliDate(millis, zone) + " " + fa(String.format(Locale.US, "%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }

    private static Calendar jalali(long millis, TimeZone zone) {
        Calendar c = Calendar.getInstance(android.icu.util.TimeZone.getTimeZone(zone.getID()),
                new ULocale("fa_IR@calendar=persian"));
        c.setTimeInMillis(millis);
        return c;
    }
}
