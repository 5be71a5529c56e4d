package com.evvizo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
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
        // The same clock-based phone number as the other connect tests, under its own 0936 prefix.
        accountId = Phone.pay(site.createAccount(String.format("0936%07d", System.nanoTime() / 1000 % 10_000_000), "evvizo-test-1"), "silver");
        // Without the game package on the phone, connect ends in the install message instead.
        if (game) Phone.install(app, Tunnel.GAME_PACKAGE);
        ShadowVpnService.setPrepareResult(null);
        return Phone.home(accountId);
    }

    private SiteCatalog.Location location(String country) {
        for (SiteCatalog.Location l : site.locations()) if (l.countryCode.equals(country)) return l;
        // An unknown country code fails the test at once, naming that code.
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
        // BUSY is checked first, so the button is known to pass through connecting before it shows
        // ON.
        Phone.until(() -> Phone.power(a) == PowerButton.BUSY, 5);
        assertEquals(PowerButton.BUSY, Phone.power(a));
        Phone.until(() -> Phone.power(a) == PowerButton.ON, 60);
        assertEquals(PowerButton.ON, Phone.power(a));
        SiteCatalog.Location de = location("DE");
        // The route line under the button and the selector both name the location.
        assertEquals(2, Collections.frequency(Phone.texts(a), de.name));
        // The route line's words are kept so the test can check, after disconnect, that they are
        // gone from the screen.
        String way = TunnelState.wayWords;
        assertTrue(Phone.shows(a, way));
        String told = Phone.helperLog("awg.sock");
        // The engine is told this device's private key, in the hex form Keys.hex makes from the
        // store's key.
        assertTrue(told.contains("private_key=" + Keys.hex(a.store.privateKey())));
        // Any one server of the location is accepted, since which server in it gets picked is not
        // fixed here.
        assertTrue(de.servers.stream().anyMatch(v -> told.contains("public_key=" + Keys.hex(v.publicKey))));

        // A second power tap on ON disconnects; the new request reaches the service through
        // Phone.serve.
        Phone.tap(a, L.t("روشن / خاموش"));
        Phone.serve();
        Phone.until(() -> Phone.power(a) == PowerButton.OFF, 30);
        assertEquals(Phase.OFF, TunnelState.phase);
        // After disconnect the name shows only once, in the selector, because the route line is
        // gone.
        assertEquals(1, Collections.frequency(Phone.texts(a), de.name));
        assertFalse(Phone.shows(a, way));
        assertTrue(shadowOf(vpn).isForegroundStopped());
    }

    @Test
    public void theShareSwitchWhileConnectedTakesEffectOnTheTunnel() throws Exception {
        MainActivity a = home(true);
        connect(a, "DE");
        Phone.until(() -> Phone.power(a) == PowerButton.ON, 60);
        // The share screen is opened while connected, so the switch must reach the running tunnel
        // rather than wait for the next connect.
        MenuSiteTest.open(a, MainActivity.Screen.SHARE);
        Phone.tap(a, "PlayStation 5");
        Phone.toggle(a.getWindow().getDecorView(), "اشتراک");
        Phone.serve();
        // shareStatus is a JSON string; the test waits until it reports the share as on.
        Phone.until(() -> a.shareStatus.contains("\"on\":true"), 60);
        assertTrue(a.shareStatus, a.shareStatus.contains("\"on\":true"));
    }

    /** Taps the power button on Auto and then the connect button of the search's result; waits until it shows connected. */
    private BestPick.Result auto(MainActivity a) throws InterruptedException {
        Phone.tap(a, L.t("روشن / خاموش"));
        Phone.until(() -> BestSearch.state() == BestSearch.State.RESULT, 90);
        BestPick.Result best = BestSearch.result();
        Phone.tap(a, BestPick.connectLabel(best.name));
        Phone.serve();
        Phone.until(() -> Phone.shows(a, AutoRoute.label(best.name)), 60);
        return best;
    }

    @Test
    public void autoConnectsTheBestSearchResult() throws Exception {
        MainActivity a = home(true);
        BestPick.Result best = auto(a);
        assertTrue(Phone.shows(a, AutoRoute.label(best.name)));
        assertEquals(best.name, TunnelState.serverName);
    }

    @Test
    public void autoTakesABulkFlowToTheDownloadRouteAndAGameBack() throws Exception {
        MainActivity a = home(true);
        // The download package comes with this plan, so the account must be refreshed before Auto
        // can take the download route.
        Phone.pay(accountId, "diamond"); // the plan that brings a download package
        a.refreshAccount();
        // Auto starts only once the refreshed account shows an active download package.
        Phone.until(() -> a.account.download.active(), 10);
        auto(a);
        Phone.wait((int) AutoRoute.Switcher.MIN_GAP_MS); // the phone's clock past Auto's least time between switches
        // A flow with arguments 1400 and 1 into the engine's TUN port stands for a bulk download.
        // Try-with-resources stops it before the game flow starts.
        try (AutoCloseable download = Phone.flow(Phone.tunPort("awg.sock"), 1400, 1)) {
            Phone.until(() -> L.t(AutoRoute.TO_DOWNLOAD).equals(ShadowToast.getTextOfLatestToast()), 90);
            // The two-internets card on the download route: not in this mode, and no game route's state.
            Phone.until(() -> Phone.shows(a, L.t(BestCard.NOT_IN_MODE)), 30);
            assertFalse(Phone.shows(a, L.t(MultiState.HOW)));
        }
        assertEquals(L.t(AutoRoute.TO_DOWNLOAD), ShadowToast.getTextOfLatestToast());
        // A flow with arguments 100 and 50 on the download gate's TUN port stands for game
        // traffic, which should bring Auto back to the game route.
        try (AutoCloseable game = Phone.flow(Phone.tunPort("gate.sock"), 100, 50)) {
            Phone.until(() -> L.t(AutoRoute.BACK_GAME).equals(ShadowToast.getTextOfLatestToast()), 30);
        }
        assertEquals(L.t(AutoRoute.BACK_GAME), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAMatchOnWifiWithMobileDataTwoInternetsTurnOnThroughTheEngine() throws Exception {
        // Sets up Wi-Fi plus mobile data and returns the cellular network, which is delivered to
        // the app's callbacks later.
        Network cell = Phone.twoInternets(app);
        MainActivity a = home(true);
        connect(a, "DE");
        Phone.until(() -> Phone.power(a) == PowerButton.ON, 60);
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        // The tunnel registers its network callbacks only after it is up, so the test waits for
        // them. It then hands the cellular network to each one.
        Phone.until(() -> !cm.getNetworkCallbacks().isEmpty(), 30);
        for (ConnectivityManager.NetworkCallback c : cm.getNetworkCallbacks()) c.onAvailable(cell);
        try (AutoCloseable match = Phone.flow(Phone.tunPort("awg.sock"), 100, 50)) {
            // Two internets turn on only during a match, so the wait runs while the game flow is
            // open.
            Phone.until(() -> MultiLink.state.kind == MultiState.Kind.ON && Phone.shows(a, MultiLink.state.line()), 30);
        }
        assertTrue(Phone.shows(a, MultiLink.state.line()));
        MultiLink.Relay relay = MultiLink.relayFor(TunnelState.serverHost);
        String told = Phone.helperLog("awg.sock");
        assertTrue(told.contains("\nmulti-fd\n"));
        // With no relay for the server host, the expected line is just "multi on " with nothing
        // after it.
        assertTrue(told.contains("\nmulti on " + (relay == null ? "" : relay.host + ":" + relay.port) + "\n"));
    }

    @Test
    public void aSilentLocationEndsInTheNoAnswerMessageAndAConnectReport() throws Exception {
        MainActivity a = home(true);
        SiteCatalog.Location tr = location("TR");
        // Silencing TR's port makes the site give no answer there, which leads to the no-answer
        // advice after up to 120 units of waiting.
        SiteKit.SILENT.add(tr.port);
        connect(a, "TR");
        String advice = L.t("سرور جواب نداد؛ چند لحظه بعد دوباره امتحان کن یا سرور دیگری را انتخاب کن");
        Phone.until(() -> Phone.shows(a, advice), 120);
        assertTrue(Phone.shows(a, advice));
        assertEquals(PowerButton.OFF, Phone.power(a));
        // The connect problem report reaches the site after the failure. It names the location's
        // first server.
        Phone.until(() -> !site.telemetry.problems(accountId).isEmpty(), 10);
        JSONObject report = site.telemetry.problems(accountId).get(0);
        assertEquals(ProblemQueue.CONNECT, report.getString("kind"));
        assertEquals(tr.servers.get(0).id, report.getString("serverId"));
    }

    @Test
    public void downloadModeNeedsAPaidDownloadPackageThenConnectsThroughTheDownloadGateMeasuredBest() throws Exception {
        // Forgets any download gate measured by an earlier test, so this test's probe result
        // decides the gate.
        DownloadBest.forget();
        MainActivity first = home(true);
        Phone.tap(first, L.t(Download.FAST));
        connect(first, "DE");
        // The refusal expected for an account with no download package; the gate helper must never
        // be told anything.
        String refused = Download.message("none", false);
        Phone.until(() -> TunnelState.phase == TunnelState.Phase.OFF && refused.equals(TunnelState.error), 30);
        assertEquals(refused, TunnelState.error);
        assertEquals(TunnelState.Phase.OFF, TunnelState.phase);
        assertEquals("", Phone.helperLog("gate.sock"));

        Phone.pay(accountId, "diamond");
        // A new HOME activity fetches the account again, now with the download package paid.
        MainActivity a = Phone.home(accountId);
        // The account fetched anew, with the download package paid for.
        java.util.function.BooleanSupplier volume = () -> Phone.texts(a).stream().anyMatch(t -> t.contains(Fmt.bytes(100L << 30)));
        Phone.until(volume, 10);
        assertTrue(volume.getAsBoolean());
        connect(a, "DE");
        Phone.until(() -> Phone.shows(a, L.t(Download.CONNECTED)), 60);
        assertTrue(Phone.shows(a, L.t(Download.CONNECTED)));
        assertTrue(TunnelState.gate);
        // The gate probe's log shows a speed measurement, and the connected gate's port appears as
        // server_port in the gate helper's config.
        assertTrue(Phone.helperLog("gate-probe.sock").contains("speed 3 0"));
        // The connected gate is found by its name in TunnelState, and it must be of the download
        // kind.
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

    @Test
    public void dnsOnlyCarriesAQueryToOurDnsForThisNetworksIp() throws Exception {
        // No game is installed, because DNS-only does not go through the game tunnel.
        MainActivity a = home(false);
        Phone.tap(a, "منو");
        Phone.tap(a, "حساب کاربری");
        Phone.until(() -> Phone.shows(a, "ثبت آیپی همین اینترنت"), 10);
        // Registers this network's IP on the account. The site's DNS answers only sources it has
        // registered, as the resolver test in ConnectRulesTest shows.
        Phone.tap(a, "ثبت آیپی همین اینترنت");
        Phone.until(() -> Phone.shows(a, "همین اینترنت"), 10);
        a.onBackPressed();
        Phone.tap(a, L.t("فقط DNS"));
        Phone.tap(a, L.t("پر کردن با DNS ما"));
        Phone.tap(a, L.t("ذخیره"));
        TunnelState.wayWords = FlowMode.name(FlowMode.STUN); // what a finished game connection leaves
        connect(a, "DE");
        Phone.until(() -> Phone.power(a) == PowerButton.ON, 30);
        // The mode's row and the route line under the button, with no way of an earlier route.
        assertEquals(2, Collections.frequency(Phone.texts(a), L.t("فقط DNS")));
        assertFalse(Phone.shows(a, FlowMode.name(FlowMode.STUN)));
        ShadowVpnBuilder vpn = ShadowVpnBuilder.last();
        // The VPN gets exactly the catalog's DNS list when it is filled with the site's own
        // servers.
        assertEquals(site.catalog.dnsServers, vpn.dnsServers);
        // The query goes to the second server of the list.
        byte[] reply = Phone.lookUp(vpn.dnsServers.get(1), "game.example");
        // The reply's last four bytes are compared with the address the site's DNS maps the name
        // to, which holds when the reply ends in a single A record.
        assertArrayEquals(InetAddress.getByName(site.dns.names.get("game.example")).getAddress(),
                Arrays.copyOfRange(reply, reply.length - 4, reply.length));

        Phone.tap(a, L.t("روشن / خاموش"));
        Phone.serve();
        Phone.until(() -> Phone.power(a) == PowerButton.OFF, 30);
        assertEquals(Phase.OFF, TunnelState.phase);
    }
}
