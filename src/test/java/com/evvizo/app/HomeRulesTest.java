/*
 * Unit checks for the pure helpers behind HOME, called directly with no activity or site. They
 * cover how a package alert and a lock decide the power tap, when a failure is worded as no
 * internet, the best-location search's progress lines and choice, a probe reply's verdict, the
 * location list's parsing, locks and selection, internet state, quality score and two-internets
 * card, and usage countdowns, tips and the load meter. Each test feeds fixed inputs and asserts
 * exact outputs, mostly as L.t or L.f strings built the same way the code builds them.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules HOME's parts rest on: the power tap's checks, the search, the list, the cards. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /**
     * An alert's id is "p-" plus its kind, so a dismissed list can name it, as in
     * "[\"p-exhausted\"]".
     */
    private static PackageAlert alert(String kind) throws Exception {
        return PackageAlert.parse(new JSONObject().put("id", "p-" + kind).put("kind", kind)
                .put("title", "T").put("message", "M"));
    }

    @Test
    public void packageAlertAndLockDecideThePowerTap() throws Exception {
        PackageAlert ended = alert("exhausted"), low = alert("low"), none = alert("none");
        assertEquals(L.t(PackageAlert.RENEW), ended.action);
        assertEquals(L.t(PackageAlert.BUY), none.action);
        // A kind with a leading space is not one parse accepts, so the result is null.
        assertNull(alert(" low"));
        assertTrue(PackageAlert.dueByItself(ended, null));
        // An exhausted alert is due by itself only while its id is absent from the dismissed list.
        assertFalse(PackageAlert.dueByItself(ended, "[\"p-exhausted\"]"));
        assertFalse(PackageAlert.dueByItself(none, null));
        // An exhausted alert wins over a missing package; a low one alone stops nothing; with both
        // low and none, the none alert decides the tap.
        assertSame(ended, PackageAlert.forPower(ended, none));
        assertNull(PackageAlert.forPower(low, null));
        assertSame(none, PackageAlert.forPower(low, none));
        JSONObject refusal = new JSONObject().put("packageAlert", new JSONObject().put("id", "x")
                .put("kind", "expired").put("title", "T").put("message", "M"));
        // A traffic_expired refusal yields the alert carried in the body, while a location_locked
        // refusal yields none even with the same body.
        assertEquals("expired", PackageAlert.fromError(403, "traffic_expired", refusal).kind);
        assertNull(PackageAlert.fromError(403, "location_locked", refusal));

        Models.Account account = new Models.Account();
        account.status = "exhausted";
        // An exhausted account locks location selections but not a download one. An active
        // account, or no account, locks nothing.
        assertTrue(Models.Lock.locked(account, "loc:de"));
        assertFalse(Models.Lock.locked(account, "download:g1"));
        account.status = "active";
        assertFalse(Models.Lock.locked(account, "auto"));
        assertFalse(Models.Lock.locked(null, "auto"));
    }

    @Test
    public void failuresBecomeTheNoInternetMessageOnlyWhenTheNetworkFailed() {
        String none = L.t(NoInternet.MESSAGE);
        // With the first flag true, or with a non-network reason such as location_locked, the
        // given text stands; otherwise it becomes the no-internet message.
        assertEquals("x", NoInternet.failText(true, "x", "timeout"));
        assertEquals(none, NoInternet.failText(false, "x", "timeout"));
        assertEquals("سرور جواب نداد", NoInternet.failText(false, "سرور جواب نداد", "location_locked"));
        // With a null reason, the text that starts with the server-silent wording and carries more
        // after it is replaced, while the bare wording and other text are kept.
        assertEquals(none, NoInternet.failText(false, "سرور جواب نداد؛ دوباره", null));
        assertEquals("دیگر", NoInternet.failText(false, "دیگر", null));
        assertTrue(NoInternet.is(none));
        // An engine error string gets the same user message as null, while plain text passes
        // through.
        assertEquals(Models.userMessage(null), Models.userMessage("libawg: errno 5"));
        assertEquals("دیگر", Models.userMessage("دیگر"));
        // Each Net takes five flags; the second case counts as carrying where the first does not.
        assertFalse(NoInternet.anyCarries(Collections.singletonList(new NoInternet.Net(true, true, true, false, false))));
        assertTrue(NoInternet.anyCarries(Arrays.asList(new NoInternet.Net(false, false, true, false, false),
                new NoInternet.Net(false, true, false, true, false))));
    }

    @Test
    public void bestPickWordsTheSearchAndFallsBackToThePing() {
        // 1999 ms shows as 1 second, and nothing checked yet gives the starting line.
        assertEquals(L.f("{0} · {1} ثانیه", L.t(BestPick.STARTING), Fmt.fa(1)), BestPick.progressLine(0, 5, 1999));
        // With 5 checked and a second argument of 3, the line reads 5 of 5 locations, at 12
        // seconds.
        assertEquals(L.f("{0} از {1} لوکیشن بررسی شد · {2} ثانیه", Fmt.fa(5), Fmt.fa(5), Fmt.fa(12)),
                BestPick.progressLine(5, 3, 12_000));
        // 75,000 ms is the first value where the wait line turns to the slow wording.
        assertEquals(L.t(BestPick.WAIT), BestPick.waitLine(74_999));
        assertEquals(L.t(BestPick.SLOW), BestPick.waitLine(75_000));
        // The progress fraction stays between 0.03 with nothing done and 0.98 with all done.
        assertEquals(0.392, BestPick.fraction(4, 10, 10_000), 1e-9);
        assertEquals(0.03, BestPick.fraction(0, 0, 0), 1e-9);
        assertEquals(0.98, BestPick.fraction(10, 10, 0), 1e-9);

        List<BestPick.Cand> cands = Arrays.asList(new BestPick.Cand("loc:a", "A", "DE", 80),
                new BestPick.Cand("loc:b", "B", "NL", 40), new BestPick.Cand("loc:c", "C", "TR", -2));
        // With no measured results, the pick falls back to ping: loc:b with 40 ms beats 80 ms, and
        // a ping of -2 counts as no answer.
        BestPick.Result r = BestPick.choose(cands, Collections.emptyList());
        assertEquals(BestPick.Kind.PING_ONLY, r.kind);
        assertEquals("loc:b", r.selection);
        assertEquals(L.f("{0} ({1} میلی‌ثانیه)", L.t(BestPick.PING_ONLY_NOTE), Fmt.fa(40)), r.reason());
        // When the only candidate has no answer, nothing is chosen.
        BestPick.Result nothing = BestPick.choose(Collections.singletonList(new BestPick.Cand("loc:c", "C", "TR", -2)), null);
        assertFalse(nothing.chosen());
        assertEquals(L.t(BestPick.NONE_ANSWERED), nothing.reason());
        // A saved result is fresh only on the same network and only while less than REUSE_MS has
        // passed.
        assertTrue(BestPick.fresh("wifi/1", 0, "wifi/1", BestPick.REUSE_MS - 1));
        assertFalse(BestPick.fresh("wifi/1", 0, "wifi/1", BestPick.REUSE_MS));
        assertFalse(BestPick.fresh("wifi/1", 0, "mobile/2", 1));
    }

    @Test
    public void aProbeReplyBecomesTheRowsVerdict() {
        // Pings of 30, -1 and 10 give 20 ms: the -1 is left out and 30 and 10 are averaged.
        LocationTest.Result ok = LocationTest.judge("{\"first\":true,\"pings\":[[0,30],[50,-1],[100,10]]}", "plain");
        assertEquals(LocationTest.Kind.OK, ok.kind);
        assertEquals(20, ok.ms);
        assertEquals(L.f("پایدار · {0}{1}", L.t("مستقیم"), L.f(" · {0} میلی‌ثانیه", Fmt.fa(20))), LocationTest.text(ok));
        assertEquals(LocationTest.Kind.NO_ANSWER, LocationTest.judge("{\"first\":false}", "stun").kind);
        assertEquals(LocationTest.Kind.FAILED, LocationTest.judge("{\"error\":\"x\",\"first\":true}", "stun").kind);
        // A reply with wake set is judged as cut even when a ping came back.
        assertEquals(LocationTest.Kind.CUT, LocationTest.judge("{\"first\":true,\"wake\":true,\"pings\":[[0,10]]}", "stun").kind);
        LocationTest.Result cut = new LocationTest.Result(LocationTest.Kind.CUT, "stun", -1, null);
        LocationTest.Result silent = new LocationTest.Result(LocationTest.Kind.NO_ANSWER, "plain", -1, null);
        // Across rows a cut outweighs a silent row, the network name is carried over, and an empty
        // list counts as failed.
        assertEquals(LocationTest.Kind.CUT, LocationTest.overall(Arrays.asList(silent, cut), "wifi/1").kind);
        assertEquals("wifi/1", LocationTest.overall(Arrays.asList(silent, ok), "wifi/1").net);
        assertEquals(LocationTest.Kind.FAILED, LocationTest.overall(Collections.emptyList(), null).kind);
    }

    @Test
    public void theLocationListKeepsLocksAndTheSelection() throws Exception {
        List<Models.Server> list = Models.Server.parseAny(new JSONObject("{\"locations\":["
                + "{\"id\":\"de\",\"name\":\"DE\",\"countryCode\":\"DE\",\"host\":\"127.0.0.1\",\"servers\":[\"s1\"]},"
                + "{\"id\":\"ae\",\"name\":\"AE\",\"countryCode\":\"AE\",\"access\":{\"minTier\":\"gold\",\"locked\":true,"
                + "\"lockedNote\":\"N\"}},{\"id\":\"tr\",\"name\":\"TR\",\"auto\":false},{\"id\":\"de\",\"name\":\"dup\"}]}"));
        // Four entries give three servers, because the second "de" duplicates an id and is
        // dropped.
        assertEquals(3, list.size());
        assertEquals("N", list.get(1).access.lockedNote);
        // Only the first location is searchable: AE is locked and TR has auto set to false.
        assertEquals(Collections.singletonList(list.get(0)), Models.Server.searchable(list));
        // A server id maps to its location's selection, a locked selection falls back to auto, and
        // auto stays auto even with no list.
        assertEquals("loc:de", Models.Server.afterList(list, null, "s1"));
        assertEquals("auto", Models.Server.afterList(list, null, "loc:ae"));
        assertEquals("auto", Models.Server.afterList(null, null, "auto"));
        // Locking here also stores the note given, and the badge stays the all-plans one.
        list.get(0).lockHere("site");
        assertTrue(list.get(0).locked());
        assertEquals("site", list.get(0).access.lockedNote);
        assertEquals(L.t(Models.Access.ALL), list.get(0).access.badge);
        assertEquals(L.t(AutoRoute.NAME) + " · DE", AutoRoute.label("DE"));
        assertEquals(L.t(AutoRoute.NAME), AutoRoute.label(""));
    }

    @Test
    public void internetStateQualityScoreAndTwoInternetsCard() {
        InternetState s = new InternetState();
        assertEquals(InternetState.Kind.NO_NETWORK, s.network(false));
        assertEquals(InternetState.Kind.OK, s.network(true));
        // A first failed test still leaves the state OK but switches checking to EVERY_BAD_MS; a
        // second failure makes it no internet.
        assertEquals(InternetState.Kind.OK, s.tested(false));
        assertEquals(InternetState.EVERY_BAD_MS, s.every());
        assertEquals(InternetState.Kind.NO_INTERNET, s.tested(false));
        // A network reporting up does not clear no internet; only a passing test does.
        assertEquals(InternetState.Kind.NO_INTERNET, s.network(true));
        assertEquals(InternetState.Kind.OK, s.tested(true));
        assertNull(InternetState.title(InternetState.Kind.OK, "wifi"));

        assertEquals(60, NetScore.of(2, 7, 120, 70));
        assertEquals(L.t("خوب"), NetScore.grade(70));
        assertEquals(2, NetScore.level(69));
        // The three pings 40, 50 and 45 match the 45 and 7.5 passed on: their mean and the mean of
        // their gaps of 10 and 5.
        NetScore.Raw home = new NetScore.Raw(new NetScore.Sample(4, new double[] { 40, 50, 45 }), null, 0);
        assertEquals(NetScore.of(25, 7.5, 45, NetScore.FREE_PING_HOME), home.score());
        assertFalse(home.stable());
        // A sample with no pings is dead.
        assertTrue(new NetScore.Raw(new NetScore.Sample(4, null), null, 0).dead());
        assertEquals(L.f("{0}٪", Fmt.fa("12.5")), NetScore.percent(12.5));

        // The two-internets card is on for this set of flags; setting the last flag gives the
        // unreachable word, and setting the second turns it off.
        assertTrue(BestCard.compute(true, false, true, true, false).on);
        assertEquals(L.t(BestCard.UNREACHABLE), BestCard.compute(true, false, true, true, true).word);
        assertFalse(BestCard.compute(true, true, true, true, false).on);
        assertEquals(BestCard.Missing.WIFI, BestCard.missing(false, false));
        assertEquals(BestCard.Missing.DATA, BestCard.missing(true, false));
        assertEquals(L.t(BestCard.NOT_IN_MODE), BestCard.notInMode().word);
        // The provider name is trimmed, and the line starts with the Persian-digit order number 1.
        String[] lines = NetOrder.lines("mobile", false, null, " Irancell ");
        assertEquals(Fmt.fa(1L) + ". " + L.t("اینترنت همراه") + " · Irancell", lines[0]);
        assertEquals("", NetOrder.provider("unknown", "X"));
    }

    @Test
    public void usageTipsAndTheirLoad() {
        long day = 86_400_000L, start = 1_700_000_000_000L;
        // 90,061,000 ms is one day, one hour, one minute and one second; when the end is already
        // past, the countdown is all zeros.
        assertEquals(Arrays.toString(new long[] { 1, 1, 1, 1 }), Arrays.toString(Models.countdown(90_061_000L, 0)));
        assertEquals(Arrays.toString(new long[] { 0, 0, 0, 0 }), Arrays.toString(Models.countdown(0, 5000)));
        String from = java.time.Instant.ofEpochMilli(start).toString(), to = java.time.Instant.ofEpochMilli(start + 30 * day).toString();
        // Fifteen days into a thirty-day period gives 0.5. With the second flag false the fraction
        // is -1.
        assertEquals(0.5, Models.periodFraction(false, true, from, to, start + 15 * day), 1e-9);
        assertEquals(-1, Models.periodFraction(false, false, from, to, start), 1e-9);
        // One second into the period is worded as less than a day, out of 30.
        assertEquals(L.f("{0} از {1} روز گذشته", L.t("کمتر از یک روز"), Fmt.fa(30)), Models.periodLine(from, to, start + 1000));
        Models.Account a = new Models.Account();
        a.totalBytes = 4;
        a.usedBytes = 3;
        // 3 used of 4 total gives 0.75.
        assertEquals(0.75, a.usedFraction(), 1e-9);

        // With these flags, five tips are due, in this fixed order.
        List<HealthTips.Tip> tips = HealthTips.due(false, false, true, true, true);
        String[] order = { HealthTips.BATTERY, HealthTips.SAVER, HealthTips.BLUETOOTH, HealthTips.LOCATION, HealthTips.NOTIFY };
        for (int i = 0; i < order.length; i++) assertEquals(order[i], tips.get(i).id);
        assertTrue(HealthTips.due(true, true, false, false, false).isEmpty());
        // Tips stay hidden until exactly SNOOZE_MS after the snooze starts.
        assertFalse(HealthTips.showing(tips, HealthTips.snoozeUntil(0), HealthTips.SNOOZE_MS - 1));
        assertTrue(HealthTips.showing(tips, HealthTips.snoozeUntil(0), HealthTips.SNOOZE_MS));

        HealthTips.Load load = new HealthTips.Load();
        // The first sample has nothing before it to compare with, so it returns -1.
        assertEquals(-1, load.sample(0, 0, 0, false), 1e-9);
        for (int s = 1; s <= HealthTips.HOLD_S; s++) {
            assertFalse(load.heavy());
            // Every second for HOLD_S seconds gives 5.0; only after the last of them is the load
            // heavy, shown as 5.
            assertEquals(5.0, load.sample(s * 1000L, s * 875_000L, s * 125_000L, true), 1e-9);
        }
        assertTrue(load.heavy());
        assertEquals(5, load.shownMbps());
        // A sample with the flag false clears heavy at once.
        load.sample(10_000, 4_000_000, 0, false);
        assertFalse(load.heavy());
    }
}
