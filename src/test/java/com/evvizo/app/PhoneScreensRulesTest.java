/*
 * The rules the phone's own menu screens rest on: Radio's grading and network type (antenna
 * finder), ShareGuide's status reading and steps and ShareProxy's hotspot names (share), Invite's
 * summary with Models.Referral (invite friends) and Log's bounded buffer (log viewer).
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs on Robolectric, so the Android and org.json classes these rules use work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreensRulesTest {

    /**
     * Radio.NONE marks a measure as absent, and level -1 is passed where no level is given.
     */
    private static Radio.Sample sample(String rat, int rsrp, int sinr, int dbm, int level) {
        Radio.Sample s = new Radio.Sample();
        s.rat = rat;
        s.rsrp = rsrp;
        s.sinr = sinr;
        s.dbm = dbm;
        s.level = level;
        return s;
    }

    @Test
    public void radioScoresTheWeakestMeasureCapsOldNetworksAndGrades() {
        int none = Radio.NONE;
        // LTE at -100 dBm and 5 dB scores 40; adding an NR reading of -115 under nr_nsa drops it
        // to 12, the weakest measure deciding.
        assertEquals(40, Radio.quality(sample("lte", -100, 5, none, 3)));
        Radio.Sample nsa = sample("nr_nsa", -100, 5, none, 3);
        nsa.nrRsrp = -115;
        assertEquals(12, Radio.quality(nsa));
        // Without RSRP or SINR the plain dBm is scored: -82 gives 50, WCDMA at -51 is capped at
        // 40, GSM at level 4 at 15, and nothing measured gives -1.
        assertEquals(50, Radio.quality(sample(null, none, none, -82, -1)));
        assertEquals(40, Radio.quality(sample("wcdma", none, none, -51, -1)));
        assertEquals(15, Radio.quality(sample("gsm", none, none, none, 4)));
        assertEquals(-1, Radio.quality(sample(null, none, none, none, -1)));
        // Grades change at 75 and 30: 75 is top and 74 one step down, 30 weak and 29 very weak, -1
        // unknown.
        assertEquals("عالی برای بازی", Radio.grade(75));
        assertEquals("خوب", Radio.grade(74));
        assertEquals("ضعیف؛ جای بهتری پیدا کن", Radio.grade(30));
        assertEquals("خیلی ضعیف؛ جای بهتری پیدا کن", Radio.grade(29));
        assertEquals("نامعلوم", Radio.grade(-1));
        // The beep interval shrinks from 1500 ms at score 0 to 150 ms at 100; -1 means no beep.
        assertEquals(1500, Radio.beepEvery(0));
        assertEquals(150, Radio.beepEvery(100));
        assertEquals(-1, Radio.beepEvery(-1));
        // Each negative number is preceded by U+200E, a left-to-right mark, and the NR reading
        // goes on a second line; with no measures the result is null.
        assertEquals("قدرت \u200e-100 dBm · کیفیت \u200e5 dB\n۵G: قدرت \u200e-115 dBm", Radio.numbers(nsa));
        assertNull(Radio.numbers(sample("lte", none, none, none, 2)));
    }

    @Test
    public void radioTakesTheNetworkTypeFromDisplayInfoElseFromTheSignals() {
        // With a first argument of 20 the type is nr; with 13 the second decides, 4 giving nr_nsa
        // and 1 lte, whatever the flags say.
        assertEquals("nr", Radio.ratOf(20, 4, true, false, false, false));
        assertEquals("nr_nsa", Radio.ratOf(13, 4, false, false, false, false));
        assertEquals("lte", Radio.ratOf(13, 1, false, true, false, false));
        // With -1 first, the flags decide: the first two give nr_nsa, the last two wcdma, none
        // null.
        assertEquals("nr_nsa", Radio.ratOf(-1, 0, true, true, false, false));
        assertEquals("wcdma", Radio.ratOf(-1, 0, false, false, true, true));
        assertNull(Radio.ratOf(-1, 0, false, false, false, false));
        assertEquals("۵G", Radio.label("nr_nsa"));
        assertNull(Radio.only4g("lte"));
        assertTrue(Radio.only4g("gsm").contains("۲G"));
    }

    @Test
    public void shareGuideReadsTheLiveStatusAndGivesEachDeviceItsSteps() {
        // An empty status or one with on false lists no devices.
        assertTrue(ShareGuide.devices("", "ps5").isEmpty());
        assertTrue(ShareGuide.devices("{\"on\":false,\"devices\":[{\"id\":\"a\"}]}", "ps5").isEmpty());
        String on = "{\"on\":true,\"devices\":[{\"id\":\"a\",\"kind\":\"playstation\"},{\"kind\":\"pc\"},"
                + "{\"id\":\"b\",\"kind\":\"iphone\"}]}";
        // Of three devices two are listed; with ps5 chosen the playstation entry reads ps5, with
        // pc it keeps playstation.
        List<ShareGuide.Device> ps5 = ShareGuide.devices(on, "ps5");
        assertEquals(2, ps5.size());
        assertEquals("ps5", ps5.get(0).kind);
        assertEquals("playstation", ShareGuide.devices(on, "pc").get(0).kind);
        // One device is named; two or more are counted.
        assertEquals("PlayStation 5 وصل است", ShareGuide.connectedLine(ps5.subList(0, 1)));
        assertEquals("۲ دستگاه وصل است", ShareGuide.connectedLine(ps5));
        assertEquals(6, ShareGuide.steps("ps5").size());
        assertEquals(5, ShareGuide.steps("iphone").size());
        assertTrue(ShareGuide.steps("other").get(4).contains("یک دستگاه وصل شد"));
        assertFalse(ShareGuide.proxyCapable("xbox"));
        // wlan1, rndis0 and swlan0 count as hotspot interfaces; wlan0 and eth0 do not.
        assertTrue(ShareProxy.hotspotName("wlan1") && ShareProxy.hotspotName("rndis0")
                && ShareProxy.hotspotName("swlan0"));
        assertFalse(ShareProxy.hotspotName("wlan0") || ShareProxy.hotspotName("eth0"));
    }

    @Test
    public void inviteSumsUpTheReferralAndOnlyAValidReferralCounts() throws Exception {
        // Nobody invited gives the prompt even with discounts waiting; the discount sentence is
        // added only when its count is above zero.
        assertEquals("هنوز کسی با کد یا لینک دعوتت ثبت‌نام نکرده؛ همین حالا برای دوستانت بفرست.",
                Invite.summary(0, 4));
        assertEquals("۳ نفر با کد یا لینک دعوتت ثبت‌نام کرده‌اند.", Invite.summary(3, 0));
        assertEquals("۳ نفر با کد یا لینک دعوتت ثبت‌نام کرده‌اند. ۲ تخفیف برای خرید بعدی‌ات آماده است.",
                Invite.summary(3, 2));
        // percent 150 is clamped to 100 and invited -2 to 0; an ftp URL or an empty code makes
        // parse return null.
        Models.Referral r = Models.Referral.parse(new JSONObject(
                "{\"code\":\"AB12\",\"url\":\"https://x.example/r/AB12\",\"percent\":150,\"invited\":-2}"));
        assertEquals(100, r.percent);
        assertEquals(0, r.invited);
        assertTrue(r.text().contains("۱۰۰٪"));
        assertNull(Models.Referral.parse(new JSONObject("{\"code\":\"AB12\",\"url\":\"ftp://x/r\"}")));
        assertNull(Models.Referral.parse(new JSONObject("{\"code\":\"\",\"url\":\"https://x/r\"}")));
    }

    @Test
    public void logKeepsTheNewest600LinesAndCountsEveryChange() {
        Log.clear();
        long seq = Log.seq();
        for (int i = 0; i <= 600; i++) Log.w("line " + i);
        String[] lines = Log.text().split("\n");
        assertEquals(600, lines.length);
        assertTrue(lines[0].endsWith("  line 1"));
        assertEquals(seq + 601, Log.seq());
        Log.clear();
        assertEquals("", Log.text());
        assertEquals(seq + 602, Log.seq());
    }
}
