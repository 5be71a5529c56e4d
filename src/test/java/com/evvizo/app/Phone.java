package com.evvizo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What a person does with the screen in the tests: read its texts, tap, type, wait. */
final class Phone {
    private Phone() {}

    /** Every visible text on the activity's window, in layout order. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    static boolean shows(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    /** Taps the visible view whose text or description is {@code text}, or its clickable parent. */
    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("not on screen: " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Types text into the n-th visible input on the screen (0 is the first). */
    static void type(Activity a, int n, String text) {
        type(a.getWindow().getDecorView(), n, text);
    }

    static void type(View root, int n, String text) {
        List<EditText> inputs = new ArrayList<>();
        inputs(root, inputs);
        inputs.get(n).setText(text);
    }

    private static void inputs(View v, List<EditText> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) inputs(g.getChildAt(i), out);
        }
    }

    /** Answers the dialog on top with its positive button. */
    static void confirm() {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs what is due on the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run, for tickers and posted work. */
    static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())
                || text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The phone on Wi-Fi with internet, as Android reports it (Robolectric's default network has none). */
    static void online(android.content.Context c) {
        android.net.ConnectivityManager cm = c.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet(android.net.NetworkCapabilities.TRANSPORT_WIFI));
    }

    /** A network of the transport that offers internet, as Android reports its capabilities. */
    static android.net.NetworkCapabilities internet(int transport) {
        android.net.NetworkCapabilities n = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(n).addTransportType(transport);
        shadowOf(n).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return n;
    }

    /** Wi-Fi as the phone's active, unmetered network, and a ready SIM whose mobile network has internet too: that network. */
    static android.net.Network twoInternets(android.content.Context c) {
        android.net.ConnectivityManager cm = c.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        android.net.Network cell = org.robolectric.shadows.ShadowNetwork.newInstance(2);
        shadowOf(cm).addNetwork(cell, org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(cell, internet(android.net.NetworkCapabilities.TRANSPORT_CELLULAR));
        shadowOf(c.getSystemService(android.telephony.TelephonyManager.class)).setSimState(android.telephony.TelephonyManager.SIM_STATE_READY);
        return cell;
    }

    /** Lets real time and the main thread's clock run together until {@code done}, at most {@code seconds}. */
    static void until(java.util.function.BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            wait(50);
        }
    }

    /** Flips the switch or check box in the row that shows {@code label}. */
    static void toggle(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("not on screen: " + label);
        android.widget.CompoundButton box = null;
        for (; box == null && v.getParent() instanceof View; v = (View) v.getParent()) box = compound(v);
        if (box == null) throw new AssertionError("no switch by: " + label);
        box.performClick();
        idle();
    }

    private static android.widget.CompoundButton compound(View v) {
        if (v instanceof android.widget.CompoundButton) return (android.widget.CompoundButton) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.CompoundButton b = compound(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    /** The power button's state: PowerButton.OFF, ON or BUSY. */
    static int power(Activity a) {
        try {
            java.lang.reflect.Field state = PowerButton.class.getDeclaredField("state");
            state.setAccessible(true);
            return state.getInt(find(a.getWindow().getDecorView(), L.t("روشن / خاموش")));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An app with this package name and a launcher activity installed on the phone (a game, for the tunnel's allow list). */
    static void install(android.content.Context c, String pkg) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(c.getPackageManager()).installPackage(info);
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    /** Pays for the tier's plan on the account, as the bank would: a payment settled paid (only tests pay). */
    static String pay(String accountId, String tier) {
        Site site = Site.start();
        for (SiteShop.Plan p : site.shop.plans) {
            if (!p.tier.equals(tier)) continue;
            SiteShop.Payment payment = new SiteShop.Payment(site.account(accountId).id, p.id, p.finalPrice());
            synchronized (site) {
                site.shop.payments.put(payment.id, payment);
            }
            site.shop.settle(payment.id, "paid");
        }
        return accountId;
    }

    /** HOME signed in as the site stand-in's account (the tour seen), on Wi-Fi, with its lists fetched. */
    static MainActivity home(String accountId) throws InterruptedException {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Store store = App.store(app);
        store.setToken(Site.start().issueToken(accountId, "Pixel"));
        store.setMode(Store.MODE_ACCOUNT);
        store.setTourDone(true);
        online(app);
        BestSearch.reset();
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> a.account != null && store.cachedServers() != null, 10);
        return a;
    }

    /** Runs the service request the app sent last on a new VpnTunnelService, as Android would. */
    static VpnTunnelService serve() {
        android.content.Intent sent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        return org.robolectric.Robolectric.buildService(VpnTunnelService.class, sent).create().startCommand(0, 1).get();
    }

    /** Disconnects whatever the service runs and waits until it is off. */
    static void off() throws InterruptedException {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.startService(new android.content.Intent(app, VpnTunnelService.class).setAction(VpnTunnelService.DISCONNECT));
        serve();
        until(() -> TunnelState.phase == TunnelState.Phase.OFF, 30);
    }

    /** The 127.0.0.1 port a native helper stand-in last named for its TUN (0 when none). */
    static int tunPort(String socket) throws java.io.IOException {
        java.util.regex.Matcher tun = java.util.regex.Pattern.compile("< ok udp 127.0.0.1:(\\d+)").matcher(helperLog(socket));
        int port = 0;
        while (tun.find()) port = Integer.parseInt(tun.group(1));
        return port;
    }

    /** Datagrams of {@code size} bytes to that port every {@code everyMs} ms until closed, as an app on the phone sends them. */
    static AutoCloseable flow(int port, int size, int everyMs) {
        Thread t = new Thread(() -> {
            try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
                while (true) {
                    s.send(new java.net.DatagramPacket(new byte[size], size, java.net.InetAddress.getByName(Site.HOST), port));
                    Thread.sleep(everyMs);
                }
            } catch (java.io.IOException | InterruptedException stopped) {
                // closed
            }
        });
        t.start();
        return t::interrupt;
    }

    /** The text a native helper stand-in logged beside its control socket ("" when none). */
    static String helperLog(String socket) throws java.io.IOException {
        java.io.File log = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), socket + ".log");
        return log.exists() ? new String(java.nio.file.Files.readAllBytes(log.toPath()), java.nio.charset.StandardCharsets.UTF_8) : "";
    }

    /**
     * Asks the resolver for the name's A record as an app on the phone would, through the VPN interface
     * the app established last; returns the DNS message of the reply, which must come back to the query.
     */
    static byte[] lookUp(String resolver, String name) throws java.io.IOException {
        java.nio.ByteBuffer q = java.nio.ByteBuffer.allocate(300).put(new byte[] {0x45, 0, 0, 0, 0, 0, 0, 0, 64, 17, 0, 0})
                .put(java.net.InetAddress.getByName(GateTunnel.ADDRESS).getAddress()).put(java.net.InetAddress.getByName(resolver).getAddress())
                .putShort((short) 30000).putShort((short) 53).putInt(0).putShort((short) 7).putShort((short) 0x0100)
                .putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) q.put((byte) label.length()).put(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        q.put((byte) 0).putShort((short) 1).putShort((short) 1);
        q.putShort(2, (short) q.position()).putShort(24, (short) (q.position() - 20));
        java.net.DatagramSocket iface = ShadowVpnBuilder.last().iface;
        iface.setSoTimeout(10_000);
        iface.send(new java.net.DatagramPacket(q.array(), q.position()));
        java.net.DatagramPacket r = new java.net.DatagramPacket(new byte[1500], 1500);
        iface.receive(r);
        byte[] p = java.util.Arrays.copyOf(r.getData(), r.getLength());
        for (int i = 0; i < 4; i++) {
            if (p[12 + i] != q.get(16 + i) || p[16 + i] != q.get(12 + i) || p[20 + i] != q.get(20 + (i + 2) % 4)) {
                throw new AssertionError("not the reply to the query");
            }
        }
        return java.util.Arrays.copyOfRange(p, 28, p.length);
    }
}
