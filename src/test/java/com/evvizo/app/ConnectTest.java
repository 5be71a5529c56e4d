package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import com.evvizo.app.TunnelState.Phase;

/** Connect and disconnect from HOME's power button, through VpnTunnelService and the helper stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Site site = Site.start();
    private final Context app = RuntimeEnvironment.getApplication();
    private String accountId;

    /** HOME of a new silver account, VPN consent given, with or without a game on the phone. */
    private MainActivity home(boolean game) throws InterruptedException {
        accountId = site.createAccount(String.format("0936%07d", System.nanoTime() / 1000 % 10_000_000), "evvizo-test-1");
        if (game) Phone.install(app, Tunnel.GAME_PACKAGE);
        ShadowVpnService.setPrepareResult(null);
        return Phone.home(accountId);
    }

    private SiteCatalog.Location location(String country) {
        for (SiteCatalog.Location l : site.locations()) if (l.countryCode.equals(country)) return l;
        throw new AssertionError(country);
    }

    /** Chooses the location in HOME's list and taps the power button; the service gets the request. */
    private VpnTunnelService connect(MainActivity a, String country) {
        Phone.tap(a, L.t("سرور"));
        Phone.tap(a, location(country).name);
        Phone.tap(a, L.t("روشن / خاموش"));
        return Phone.serve();
    }

    @After
    public void off() throws InterruptedException {
        Phone.off();
        SiteKit.SILENT.clear();
    }

    @Test
    public void connectsToTheChosenLocationAndDisconnects() throws Exception {
        MainActivity a = home(true);
        VpnTunnelService vpn = connect(a, "DE");
        Phone.until(() -> Phone.power(a) == PowerButton.BUSY, 5);
        assertEquals(PowerButton.BUSY, Phone.power(a));
        Phone.until(() -> Phone.power(a) == PowerButton.ON, 60);
        assertEquals(PowerButton.ON, Phone.power(a));
        SiteCatalog.Location de = location("DE");
        // The route line under the button and the selector both name the location.
        assertEquals(2, Collections.frequency(Phone.texts(a), de.name));
        String way = TunnelState.wayWords;
        assertTrue(Phone.shows(a, way));
        String told = Phone.helperLog("awg.sock");
        assertTrue(told.contains("private_key=" + Keys.hex(a.store.privateKey())));
        assertTrue(de.servers.stream().anyMatch(v -> told.contains("public_key=" + Keys.hex(v.publicKey))));

        Phone.tap(a, L.t("روشن / خاموش"));
        Phone.serve();
        Phone.until(() -> Phone.power(a) == PowerButton.OFF, 30);
        assertEquals(Phase.OFF, TunnelState.phase);
        assertEquals(1, Collections.frequency(Phone.texts(a), de.name));
        assertFalse(Phone.shows(a, way));
        assertTrue(shadowOf(vpn).isForegroundStopped());
    }

    @Test
    public void theShareSwitchWhileConnectedTakesEffectOnTheTunnel() throws Exception {
        MainActivity a = home(true);
        connect(a, "DE");
        Phone.until(() -> Phone.power(a) == PowerButton.ON, 60);
        MenuSiteTest.open(a, MainActivity.Screen.SHARE);
        Phone.tap(a, "PlayStation 5");
        Phone.toggle(a.getWindow().getDecorView(), "اشتراک");
        Phone.serve();
        Phone.until(() -> a.shareStatus.contains("\"on\":true"), 60);
        assertTrue(a.shareStatus, a.shareStatus.contains("\"on\":true"));
    }

    @Test
    public void autoConnectsTheBestSearchResult() throws Exception {
        MainActivity a = home(true);
        Phone.tap(a, L.t("روشن / خاموش"));
        Phone.until(() -> BestSearch.state() == BestSearch.State.RESULT, 90);
        BestPick.Result best = BestSearch.result();
        Phone.tap(a, BestPick.connectLabel(best.name));
        Phone.serve();
        Phone.until(() -> Phone.shows(a, AutoRoute.label(best.name)), 60);
        assertTrue(Phone.shows(a, AutoRoute.label(best.name)));
        assertEquals(best.name, TunnelState.serverName);
    }

    @Test
    public void aSilentLocationEndsInTheNoAnswerMessageAndAConnectReport() throws Exception {
        MainActivity a = home(true);
        SiteCatalog.Location tr = location("TR");
        SiteKit.SILENT.add(tr.port);
        connect(a, "TR");
        String advice = L.t("سرور جواب نداد؛ چند لحظه بعد دوباره امتحان کن یا سرور دیگری را انتخاب کن");
        Phone.until(() -> Phone.shows(a, advice), 120);
        assertTrue(Phone.shows(a, advice));
        assertEquals(PowerButton.OFF, Phone.power(a));
        Phone.until(() -> !site.telemetry.problems(accountId).isEmpty(), 10);
        JSONObject report = site.telemetry.problems(accountId).get(0);
        assertEquals(ProblemQueue.CONNECT, report.getString("kind"));
        assertEquals(tr.servers.get(0).id, report.getString("serverId"));
    }

    @Test
    public void downloadModeConnectsThroughTheDownloadGateMeasuredBest() throws Exception {
        DownloadBest.forget();
        MainActivity a = home(true);
        Phone.tap(a, L.t(Download.FAST));
        connect(a, "DE");
        Phone.until(() -> Phone.shows(a, L.t(Download.CONNECTED)), 60);
        assertTrue(Phone.shows(a, L.t(Download.CONNECTED)));
        assertTrue(TunnelState.gate);
        assertTrue(Phone.helperLog("gate-probe.sock").contains("speed 3 0"));
        SiteCatalog.Gate used = site.gates().stream().filter(g -> g.name.equals(TunnelState.serverName)).findFirst().get();
        assertEquals("download", used.kind);
        assertTrue(Phone.helperLog("gate.sock").contains("\"server_port\":" + used.port));
    }

    @Test
    public void withoutAGameTheConnectEndsInTheInstallMessage() throws Exception {
        MainActivity a = home(false);
        connect(a, "DE");
        String none = L.t(Games.NONE_INSTALLED);
        Phone.until(() -> Phone.shows(a, none), 30);
        assertTrue(Phone.shows(a, none));
        assertEquals(PowerButton.OFF, Phone.power(a));
    }
}
