/*
 * Checks the pure formatting and decision helpers against fixed inputs: Persian and English
 * number, money, size and duration text, ISO time parsing, DNS address picking, unread-ticket
 * counting and the two-network guide lines. Tests that switch L.english rely on the @After reset
 * to leave Persian for the next test.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Fmt, DnsRelay, Inbox and TwoNetGuide that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SmallRulesTest {
    /**
     * Runs after every test because L.english is static and would otherwise stay English into
     * later tests.
     */
    @After
    public void persian() {
        L.english = false;
    }

    @Test
    public void fmtDigitsMoneySizesAndDurations() {
        assertEquals("۱.۵", Fmt.fa("1.5"));
        assertEquals("-۹۸", Fmt.fa(-98));
        assertEquals("۱۲۰٬۰۰۰ تومان", Fmt.toman(120_000));
        // 3L << 29 is 1,610,612,736 bytes, which is 1.5 × 2^30, so it is shown as 1.5 gigabytes.
        assertEquals("۱.۵ گیگابایت", Fmt.bytes(3L << 29));
        assertEquals("۲ مگابایت", Fmt.bytes(2L << 20));
        assertEquals("۱:۰۵", Fmt.duration(65));
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, so an hour field appears only past
        // 3600.
        assertEquals("۱:۰۲:۰۵", Fmt.duration(3725));
        L.english = true;
        assertEquals("12", Fmt.fa(12));
        assertEquals("120,000", Fmt.toman(120_000).split(" ")[0]);
    }

    @Test
    public void fmtParsesIsoTimesToTheMillisecond() {
        long z = Fmt.parseIso("2025-01-01T00:00:00.123Z");
        assertEquals(1735689600123L, z);
        // 03:30 at +03:30 is the same instant as midnight UTC, so the offset is applied and the
        // milliseconds are kept.
        assertEquals(z, Fmt.parseIso("2025-01-01T03:30:00.123+03:30"));
        assertEquals(-1, Fmt.parseIso(null));
        assertEquals(-1, Fmt.parseIso("yesterday"));
        // Tehran is at +03:30, so midnight UTC is shown as 03:30 local time.
        assertEquals("۱۴۰۳/۱۰/۱۲ ۰۳:۳۰", Fmt.jalaliDateTime(z, TimeZone.getTimeZone("Asia/Tehran")));
    }

    @Test
    public void dnsRelayKeepsTwoDistinctAddresses() {
        assertEquals(Arrays.asList("1.1.1.1", "8.8.8.8"),
                DnsRelay.parseAddrs(" 1.1.1.1  x 8.8.8.8,1.1.1.1 9.9.9.9"));
        assertTrue(DnsRelay.parseAddrs(null).isEmpty());
        // The first entry has three parts and the second has an octet over 255, so neither is
        // kept.
        assertTrue(DnsRelay.parseAddrs("1.1.1 256.1.1.1").isEmpty());
    }

    @Test
    public void inboxCountsRecentUnseenAnswersOnly() {
        long now = Fmt.parseIso("2025-03-01T00:00:00Z");
        Models.Ticket t = new Models.Ticket();
        t.id = "t1";
        t.status = "answered";
        t.lastMessageAt = "2025-02-28T10:00:00Z";
        Set<String> none = Collections.emptySet();
        assertTrue(Inbox.isUnread(t, none, now));
        assertFalse(Inbox.isUnread(t, Collections.singleton(Inbox.key(t)), now));
        // A message two months before now is outside the recent window, even though the ticket is
        // answered and unseen.
        t.lastMessageAt = "2025-01-01T10:00:00Z";
        assertFalse(Inbox.isUnread(t, none, now));
        t.lastMessageAt = "2025-02-28T10:00:00Z";
        t.status = "open";
        assertFalse(Inbox.isUnread(t, none, now));
    }

    @Test
    public void twoNetGuideNamesTheNetworksAndWarns() {
        List<String> both = TwoNetGuide.seen("wifi", true, false);
        assertEquals(2, both.size());
        assertTrue(both.get(0).startsWith(L.t("اصلی")));
        assertTrue(both.get(1).startsWith(L.t("دوم")));
        List<String> wifiOnly = TwoNetGuide.seen("wifi", false, true);
        assertEquals(3, wifiOnly.size());
        assertFalse(wifiOnly.get(1).startsWith(L.t("دوم")));
        // With a null network type, the single line returned does not start with the main-network
        // label.
        List<String> none = TwoNetGuide.seen(null, true, false);
        assertEquals(1, none.size());
        assertFalse(none.get(0).startsWith(L.t("اصلی")));
    }
}
