/*
 * Exercises the service's connect path against the in-process site, starting VpnTunnelService
 * directly with a CONNECT intent and waiting on the static TunnelState until the phase settles ON
 * or OFF. Each test builds its HOME from a newly paid silver account with a game installed and VPN
 * consent granted, then checks one rule: the site's refusals, config paths tried in turn, spaced
 * resending on mobile data, match and health reports, revoke and sign-out ending the tunnel, and a
 * DNS-only resolver. TunnelState is shared across tests, so @After turns the tunnel off and one
 * test clears the package alert it leaves.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import com.evvizo.app.MainActivity.Screen;
import com.evvizo.app.TunnelState.Phase;

/** The rules the connect rests on: the site's refusals, match and health reports, the ways a tunnel ends. */
@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {
    /**
     * One site instance serves every call the app makes in these tests.
     */
    private final Site site = Site.start();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by home(); later site calls such as setTraffic and revokeTokens target this account.
     */
    private String accountId;

    /** HOME of a new silver account, a game installed and VPN consent given. */
    private MainActivity home() throws InterruptedException {
        // The phone number is 0937 followed by seven digits from the clock. For example, a
        // nanoTime of 123,456,789,012,000 gives 123,456,789,012 microseconds, % 10,000,000 gives
        // 6,789,012, and the number is 09376789012, so each call makes a new account.
        accountId = Phone.pay(site.createAccount(String.format("0937%07d", System.nanoTime() / 1000 % 10_000_000), "evvizo-test-1"), "silver");
        Phone.install(app, Tunnel.GAME_PACKAGE);
        // With a null prepare result, VpnService.prepare reports consent as already given, so no
        // system dialog stands between the tap and the service.
        ShadowVpnService.setPrepareResult(null);
        return Phone.home(accountId);
    }

    /** Asks the service to connect to the country's location and waits until it settles. */
    private VpnTunnelService connect(String country) throws InterruptedException {
        // The selection extra is the location prefix plus the site's location id, the same form
        // the store keeps for a chosen location.
        VpnTunnelService vpn = Robolectric.buildService(VpnTunnelService.class, new Intent(app, VpnTunnelService.class)
                .setAction(VpnTunnelService.CONNECT)
                .putExtra(VpnTunnelService.EXTRA_SELECTION, Models.Server.LOC + site.locationId(country)))
                .create().startCommand(0, 1).get();
        // Either phase ends the wait. The caller then asserts which one it was, because a refusal
        // lands in OFF rather than timing out.
        Phone.until(() -> TunnelState.phase == Phase.ON || TunnelState.phase == Phase.OFF, 60);
        return vpn;
    }

    @After
    public void off() throws InterruptedException {
        // Runs after every test, so a tunnel left ON cannot carry into the next test's
        // TunnelState.
        Phone.off();
    }

    @Test
    public void theSitesRefusalsLeaveTheLockedSelectionAndThePackageAlertAndAutoPassesOverALockedPick() throws Exception {
        MainActivity a = home();
        // The selection is set to AE before connecting, so the service's refusal can be checked
        // against what it keeps in lockedSelection.
        a.store.setSelectedServer(Models.Server.LOC + site.locationId("AE"));
        connect("AE");
        // The message expected under HOME once the site refuses the locked location for this
        // silver account.
        String note = "این لوکیشن ویژه‌ی اشتراک طلایی و بالاتر است؛ برای استفاده از آن، اشتراکت را ارتقا بده.";
        assertEquals(Phase.OFF, TunnelState.phase);
        assertEquals(Models.Server.LOC + site.locationId("AE"), TunnelState.lockedSelection);
        assertEquals(Models.Access.LOCKED_CODE, TunnelState.errorCode);
        Phone.until(() -> Phone.shows(a, note), 5);
        assertTrue(Phone.shows(a, note));

        // Auto's pick refused: Auto tells so and connects the best open location instead.
        a.store.setSelectedServer(AutoRoute.SELECTION);
        connect("AE");
        assertEquals(Phase.ON, TunnelState.phase);
        assertEquals(L.t(Models.Access.SKIPPED), TunnelState.notice);
        assertEquals(site.locations().get(0).name, TunnelState.serverName);
        assertNull(TunnelState.lockedSelection);
        Phone.off();

        // Sets two traffic values of 1L << 30 (1,073,741,824 bytes) each on the account. The
        // connect that follows is refused with an exhausted package alert, whose message also
        // becomes the error.
        site.setTraffic(accountId, 1L << 30, 1L << 30);
        connect("DE");
        try {
            assertEquals(Phase.OFF, TunnelState.phase);
            assertNull(TunnelState.lockedSelection);
            assertEquals("exhausted", TunnelState.packageAlert.kind);
            assertEquals(TunnelState.packageAlert.message, TunnelState.error);
        } finally {
            TunnelState.packageAlert = null; // it would stop every later test's power tap
        }
    }

    @Test
    public void aConfigsPathsAreTriedInTurn() throws Exception {
        home();
        SiteCatalog.Location fi = site.locations().stream().filter(l -> l.countryCode.equals("FI")).findFirst().get();
        // An extra echo port goes to the head of the location's paths, and the location's own port
        // is silenced, so the tunnel must come up on the extra port.
        int other = SiteKit.openEcho(false);
        fi.paths.add(0, other);
        SiteKit.SILENT.add(fi.port);
        try {
            connect("FI");
            assertEquals(Phase.ON, TunnelState.phase);
            assertEquals(other, TunnelState.port);
        } finally {
            // Both changes are undone in finally, so later tests see the catalog and SILENT as
            // before.
            fi.paths.remove(0);
            SiteKit.SILENT.remove(fi.port);
        }
    }

    @Test
    public void onMobileDataSpacedResendingIsDisarmedBeforeTheEngineStops() throws Exception {
        home();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Reports the active network as cellular, the case in which RadioWatch arms spaced
        // resending.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), Phone.internet(NetworkCapabilities.TRANSPORT_CELLULAR));
        connect("NL");
        Phone.until(() -> RadioWatch.get(app).armed(), 10);
        assertTrue(Phone.helperLog("awg.sock").contains("spaced arm"));
        Phone.off();
        // The disarm must already be in the helper log once Phone.off returns, which shows it was
        // sent before the engine stopped.
        assertTrue(Phone.helperLog("awg.sock").contains("spaced disarm"));
    }

    @Test
    public void finishedMatchesReachTheSiteAndTheHealthRunItAsksForIsMeasured() throws Exception {
        home();
        connect("DE");
        assertEquals(Phase.ON, TunnelState.phase);
        int gatePort = site.gates().get(0).port;
        // The health run asks for one target keyed "gate", with a TCP check on the first gate's
        // port. The app learns of the run from the site and reports its result.
        String run = site.telemetry.startHealthRun(accountId, new JSONArray().put(new JSONObject()
                .put("key", "gate").put("host", Site.HOST).put("tcp", new JSONArray().put(gatePort))));
        // A burst of game traffic into the engine stand-in's TUN port; it ends after three quiet seconds.
        int port = Phone.tunPort("awg.sock");
        try (DatagramSocket s = new DatagramSocket()) {
            for (int i = 0; i < 20; i++) s.send(new DatagramPacket(new byte[40], 40, InetAddress.getByName(Site.HOST), port));
        }
        // Waiting for the health result also covers the match report, which is checked right
        // after.
        Phone.until(() -> site.telemetry.healthResult(run) != null, 60);
        List<JSONObject> matches = site.telemetry.matches(accountId);
        // Exactly one finished match is reported, and it carries the id of the server the tunnel
        // used.
        assertEquals(1, matches.size());
        assertEquals(TunnelState.serverId, matches.get(0).getString("serverId"));
        JSONObject result = site.telemetry.healthResult(run).getJSONArray("results").getJSONObject(0);
        assertEquals("gate", result.getString("key"));
        assertTrue(result.getJSONObject("icmp").getInt("recv") > 0);
        assertTrue(result.getJSONArray("tcp").getJSONObject(0).getBoolean("ok"));
    }

    @Test
    public void revokingTheVpnAndSigningOutBothDisconnect() throws Exception {
        MainActivity a = home();
        VpnTunnelService vpn = connect("NL");
        assertEquals(Phase.ON, TunnelState.phase);
        // onRevoke is called as the system would call it when another VPN takes over.
        vpn.onRevoke();
        Phone.until(() -> TunnelState.phase == Phase.OFF, 30);
        assertTrue(shadowOf(vpn).isForegroundStopped());
        // The server name is cleared to the empty string once the tunnel ends this way.
        assertEquals("", TunnelState.serverName);

        connect("NL");
        assertEquals(Phase.ON, TunnelState.phase);
        // After the site revokes the account's tokens, refreshing the account sends the app to
        // LOGIN. Phone.serve then hands the resulting request to the service, which ends the
        // tunnel.
        site.revokeTokens(accountId);
        a.refreshAccount();
        Phone.until(() -> a.screen == Screen.LOGIN, 10);
        Phone.serve();
        Phone.until(() -> TunnelState.phase == Phase.OFF, 30);
        assertEquals(Phase.OFF, TunnelState.phase);
    }

    @Test
    public void aSingleSavedResolverIsUsedAloneAndRefusesASourceNotRegistered() throws Exception {
        MainActivity a = home();
        synchronized (site) {
            site.profile.ips.clear(); // no account's DNS card holds this machine's address
        }
        Phone.tap(a, L.t("فقط DNS"));
        // The first field gets an incomplete address and the second a full one; only the full one
        // is expected to be used.
        Phone.type(a, 0, "8.8.8");
        Phone.type(a, 1, "127.0.0.54");
        Phone.tap(a, L.t("ذخیره"));
        connect("DE");
        assertEquals(Phase.ON, TunnelState.phase);
        // The only DNS server and the only route are the saved resolver as a /32, so nothing else
        // goes through the tunnel.
        assertEquals(List.of("127.0.0.54"), ShadowVpnBuilder.last().dnsServers);
        assertEquals(List.of("127.0.0.54/32"), ShadowVpnBuilder.last().routes);
        // Byte 3 of a DNS reply header holds the response code in its low four bits, and & 15
        // keeps just those bits.
        assertEquals(5, Phone.lookUp("127.0.0.54", "game.example")[3] & 15); // REFUSED
    }
}
