/*
 * Drives MainActivity's home screen under Robolectric against the Site from Site.start(). Each
 * test calls home(), which creates a fresh account on the site and writes its token, account mode
 * and tour flag into the app Store. It then marks the phone online and waits until the activity
 * has the account and the cached server list. Tests tap controls found by their localized text
 * through Phone. They check the results in the Store, the activity's screen field, shadow dialogs
 * and toasts, and static state such as NetCheck, BestSearch, LocationProbe and TunnelState.
 * accountId is only set by home(), so it must run before setTier is used.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.evvizo.app.MainActivity.Screen;

/** HOME's jobs, driven through MainActivity against the site stand-in and the native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Obtained from Site.start() as each test instance is built; JUnit 4 builds one instance per
     * test method.
     */
    private final Site site = Site.start();
    /**
     * Id of the account the last home() call created; null until then, and read by tests that
     * change that account's tier on the site mid-test.
     */
    private String accountId;

    /** HOME signed in as a new account of the tier (the tour seen), on Wi-Fi with internet. */
    private MainActivity home(String tier) throws InterruptedException {
        // A seven-digit suffix from the clock, so separate calls rarely share a number:
        // nanoTime/1000 gives microseconds, % 10_000_000 keeps seven digits, and %07d pads them,
        // e.g. 123456789012 ns → 123456789 µs → 3456789 → "09353456789".
        String phone = String.format("0935%07d", System.nanoTime() / 1000 % 10_000_000);
        // 50L << 30 is 50 × 2^30 bytes, the allowance the usage line is later compared with.
        accountId = site.createAccount(phone, null, "evvizo-test-1", "علی", "رضایی", tier, 50L << 30, 0, 2);
        Store store = App.store(RuntimeEnvironment.getApplication());
        // Token, mode and tour flag are written before the activity is built, so its setup already
        // sees a signed-in session with the tour seen.
        store.setToken(site.issueToken(accountId, "Pixel"));
        store.setMode(Store.MODE_ACCOUNT);
        store.setTourDone(true);
        Phone.online(RuntimeEnvironment.getApplication());
        BestSearch.reset(); // a search result of an earlier test stays in the process otherwise
        // setup() takes the activity through create, start and resume, but the account and servers
        // still arrive asynchronously, hence the wait below.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tests read a.account and the cached servers right away, so both must be loaded
        // before returning; the limit is 10.
        Phone.until(() -> a.account != null && store.cachedServers() != null, 10);
        return a;
    }

    /** The list row of a location, found by its name. */
    private static View row(Activity a, String name) {
        // Goes two parents up from the text view holding the name, so later lookups by button text
        // stay within that one location's row instead of hitting the first match in the list.
        return (View) Phone.find(a.getWindow().getDecorView(), name).getParent().getParent();
    }

    /**
     * Returns the displayed name of the first catalogue location with this country code; an
     * unknown code fails the test with the code as message.
     */
    private String name(String country) {
        for (SiteCatalog.Location l : site.locations()) if (l.countryCode.equals(country)) return l.name;
        throw new AssertionError(country);
    }

    @Test
    public void showsSubscriptionUsageLocationsAndQuality() throws Exception {
        // Silver account: the subscription title and a usage line of 0 out of 50 × 2^30 bytes must
        // show, then every catalogue location on the server screen.
        MainActivity a = home("silver");
        assertTrue(Phone.shows(a, L.f("اشتراک {0}", "نقره‌ای")));
        assertTrue(Phone.shows(a, Models.usedLine(false, 0, 50L << 30)));
        Phone.tap(a, L.t("سرور"));
        for (SiteCatalog.Location l : site.locations()) assertTrue(l.name, Phone.shows(a, l.name));
        // NetCheck.before is static and filled in the background, so the expected quality line can
        // only be built from its score once it exists and no check is busy.
        Phone.until(() -> NetCheck.before != null && !NetCheck.busy, 20);
        assertTrue(Phone.shows(a, L.f("{0} · {1}", Fmt.fa(NetCheck.before.score()), NetScore.grade(NetCheck.before.score()))));
    }

    @Test
    public void choosingALocationStoresItAndALockedOneLeadsToPlans() throws Exception {
        MainActivity a = home("silver");
        // Before any choice, the automatic-pick tip is nowhere in the window.
        assertNull(Phone.find(a.getWindow().getDecorView(), L.t(BestPick.AUTO_TIP)));
        Phone.tap(a, L.t("سرور"));
        Phone.tap(a, name("NL"));
        // The selection is stored as Models.Server.LOC followed by the site's location id.
        assertEquals(Models.Server.LOC + site.locationId("NL"), a.store.selectedServer());
        assertTrue(Phone.shows(a, name("NL")) && Phone.shows(a, L.t(BestPick.AUTO_TIP)));
        // After the pick, another location's name is gone from the window, so the list is no
        // longer shown.
        assertNull(Phone.find(a.getWindow().getDecorView(), name("DE")));

        // Tapping the chosen name shows the list again; AE is locked for silver, so tapping it
        // opens a dialog instead of changing the selection.
        Phone.tap(a, name("NL"));
        Phone.tap(a, name("AE"));
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        Phone.tap(lock.getWindow().getDecorView(), L.t(Models.Access.PLANS));
        assertEquals(Screen.PLANS, a.screen);
        // Going to plans from the lock dialog leaves the earlier NL selection stored.
        assertEquals(Models.Server.LOC + site.locationId("NL"), a.store.selectedServer());
    }

    @Test
    public void testingLocationsShowsVerdictsAndTheSitesLock() throws Exception {
        MainActivity a = home("gold");
        Phone.tap(a, L.t("سرور"));
        // row() keeps the tap on TR's own test button rather than the first such button in the
        // list.
        Phone.tap(row(a, name("TR")), L.t(LocationTest.BUTTON));
        Phone.until(() -> LocationProbe.running() == null, 40);
        // The verdict template is filled with an empty argument to get only its fixed start, so
        // any value after it matches.
        assertTrue(Phone.texts(a).stream().anyMatch(t -> t.startsWith(L.f("پایدار · {0}", ""))));

        // The app loaded the account as gold; lowering it only on the site means the site's answer
        // to the AE probe, not the app's own check, must produce the lock note.
        site.setTier(accountId, "silver");
        Phone.tap(row(a, name("AE")), L.t(LocationTest.BUTTON));
        Phone.until(() -> LocationProbe.running() == null, 40);
        // The lock note is looked for only inside AE's row.
        assertNotNull(Phone.find(row(a, name("AE")), L.t("اشتراک لازم است")));
    }

    @Test
    public void aLocationTheSiteRefusesAtConnectShowsItsLockDialogOnce() throws Exception {
        MainActivity a = home("gold");
        // HOME still holds the gold account, so AE can be chosen locally, and only the site, now
        // silver, refuses it at connect.
        site.setTier(accountId, "silver");
        Phone.tap(a, L.t("سرور"));
        Phone.tap(a, name("AE"));
        Phone.tap(a, L.t("روشن / خاموش"));
        // Answers the consent request the power tap started with RESULT_OK, as the system does
        // when the user agrees.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Phone.serve();
        String refusal = "این لوکیشن ویژه‌ی اشتراک طلایی و بالاتر است؛ برای استفاده از آن، اشتراکت را ارتقا بده.";
        // The service leaves the selection until HOME has shown the dialog.
        Phone.until(() -> refusal.equals(TunnelState.error) && TunnelState.lockedSelection == null, 30);
        // The refusal text has to be inside the latest dialog, not only in TunnelState.
        assertNotNull(Phone.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refusal));
    }

    @Test
    public void autoSearchShowsTheBestLocationWithAConnectButton() throws Exception {
        // A ninth location, so that one ping waits for a free thread of the eight.
        site.catalog().location("IT", "ایتالیا، میلان", null, 1);
        // try/finally takes the added location out again even if an assertion fails, so it does
        // not stay in the catalogue after this test.
        try {
            MainActivity a = home("gold");
            Phone.tap(a, L.t("روشن / خاموش"));
            // The search may already be finished when the tap returns, so either state passes.
            assertTrue(BestSearch.running() || BestSearch.state() == BestSearch.State.RESULT);
            Phone.until(() -> BestSearch.state() == BestSearch.State.RESULT, 90);
            BestPick.Result r = BestSearch.result();
            // r.reason() is the failure message if no location was chosen.
            assertTrue(r.reason(), r.chosen());
            assertTrue(Phone.shows(a, BestPick.connectLabel(r.name)));
            // Clears the log so the pings line read below comes from the second search only.
            Log.clear();
            Phone.find(a.getWindow().getDecorView(), L.t(BestPick.AGAIN)).performClick();
            // Pings cut short at once, and the one that never started, count as no answer, not as
            // the latency of the last search.
            for (Thread t : Thread.getAllStackTraces().keySet()) if ("best-search".equals(t.getName())) t.interrupt();
            Phone.idle();
            // Right after the restart, the progress line is the one built from 0, the total and 0.
            assertTrue(Phone.shows(a, BestPick.progressLine(0, BestSearch.total(), 0)));
            Phone.until(() -> Log.text().contains("پینگ‌ها"), 20);
            // Takes the log text from the pings heading to the end of that line.
            String pings = Log.text().substring(Log.text().indexOf("پینگ‌ها")).split("\n")[0];
            // No "ms" in that line means none of the interrupted or unstarted pings was reported
            // as a latency.
            assertFalse(pings, pings.contains("ms"));
            Phone.tap(a, L.t(BestPick.CANCEL));
        } finally {
            // Drops the last entry of the list, which the test expects to be the location added at
            // its start.
            site.locations().remove(site.locations().size() - 1);
        }
    }

    @Test
    public void theTwoInternetsCardAsksForTheSwitchThatIsOffNow() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // No SIM and Wi-Fi off, so neither network is on when HOME starts.
        shadowOf(c.getSystemService(android.telephony.TelephonyManager.class)).setSimState(android.telephony.TelephonyManager.SIM_STATE_ABSENT);
        c.getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(false);
        MainActivity a = home("silver");
        String card = L.t(BestCard.TITLE) + " " + L.t(BestCard.BEST);
        Phone.tap(a, card);
        // With both off, the card asks for Wi-Fi first.
        assertEquals(L.t(BestCard.ASK_WIFI), ShadowToast.getTextOfLatestToast());
        c.getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(true);
        // Gives the app a second to see the Wi-Fi change before the next tap.
        Phone.wait(1000);
        Phone.tap(a, card);
        // With Wi-Fi on and still no SIM, the same card now asks for mobile data.
        assertEquals(L.t(BestCard.ASK_DATA), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoInternetsCardNamesTheIspTheSiteSeesOnEachNetwork() throws Exception {
        // Both networks are set up before HOME starts, so its first network check sees both.
        Phone.twoInternets(RuntimeEnvironment.getApplication());
        MainActivity a = home("silver");
        // The expected lines come from NetOrder.lines itself, so the test checks that HOME shows
        // the ISP names the site reports for each network, not the wording.
        String[] lines = NetOrder.lines("wifi", false, "شاتل", "همراه اول");
        Phone.until(() -> Phone.shows(a, lines[0]) && Phone.shows(a, lines[1]), 20);
        assertTrue(Phone.shows(a, lines[0]));
        assertTrue(Phone.shows(a, lines[1]));
    }

    @Test
    public void dnsOnlyRefusesABadBoxAndStoresTwoGoodOnes() throws Exception {
        MainActivity a = home("silver");
        Phone.tap(a, L.t("فقط DNS"));
        // An empty first box and a three-part second address must be refused.
        Phone.type(a, 0, "");
        Phone.type(a, 1, "8.8.8");
        Phone.tap(a, L.t("ذخیره"));
        // Nothing is stored after the refusal.
        assertEquals("", a.store.dnsBoxes());
        Phone.type(a, 0, "1.1.1.1");
        Phone.type(a, 1, "9.9.9.9");
        Phone.tap(a, L.t("ذخیره"));
        // Two valid addresses are stored joined by a single space.
        assertEquals("1.1.1.1 9.9.9.9", a.store.dnsOnlyAddrs());
    }

    @Test
    public void speedTestShowsDownloadAndUploadMeasuredAgainstTheStandIn() throws Exception {
        MainActivity a = home("silver");
        Phone.tap(a, L.t("تست سرعت"));
        // lastSpeed stays null until a test result has been saved.
        Phone.until(() -> a.store.lastSpeed() != null, 40);
        JSONObject last = new JSONObject(a.store.lastSpeed());
        assertTrue(last.toString(), last.getDouble("down") > 0 && last.getDouble("up") > 0);
        // Each rate is rounded to one decimal with Locale.US, so the separator is a dot before
        // Fmt.fa formats it, e.g. 12.345 → "12.3".
        String line = L.f("دانلود {0} · آپلود {1}",
                Fmt.fa(String.format(java.util.Locale.US, "%.1f", last.getDouble("down"))) + " Mbps",
                Fmt.fa(String.format(java.util.Locale.US, "%.1f", last.getDouble("up"))) + " Mbps");
        assertTrue(Phone.shows(a, line));
    }

    @Test
    public void powerTapAsksConsentThenStartsTheServiceWithTheLocation() throws Exception {
        MainActivity a = home("silver");
        Phone.tap(a, L.t("سرور"));
        Phone.tap(a, name("DE"));
        Phone.tap(a, L.t("روشن / خاموش"));
        ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(consent);
        assertNotEquals(4, consent.requestCode);
        assertNotEquals(8, consent.requestCode);
        // No service may start before consent comes back.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Accepting consent starts VpnTunnelService with CONNECT and the chosen DE location as its
        // selection extra.
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VpnTunnelService.CONNECT, start.getAction());
        assertEquals(Models.Server.LOC + site.locationId("DE"), start.getStringExtra(VpnTunnelService.EXTRA_SELECTION));
    }

    @Test
    public void anUnpaidAccountsPowerTapEndsInThePurchaseCheckThenPlansWithNoTunnel() throws Exception {
        // Phone.home signs in an account created with only a phone and a password, without
        // home()'s setup; its status reads "none".
        MainActivity a = Phone.home(site.createAccount(String.format("0935%07d", System.nanoTime() / 1000 % 10_000_000), "evvizo-test-1"));
        assertEquals("none", a.account.status);
        Phone.tap(a, L.t("روشن / خاموش"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Instead of consent, the power tap shows the Lock alert and starts no service.
        assertEquals(L.t(Models.Lock.TEXT), shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Confirming the alert, once Phone.idle() has run, must leave the activity on PLANS.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(Screen.PLANS, a.screen);
    }
}
