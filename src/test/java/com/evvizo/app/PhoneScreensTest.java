/*
 * One test per menu screen of the phone itself, each driving MainActivity from its side menu as a
 * person would: antenna finder, share with other devices, two internets, settings, invite friends,
 * app guide and log. The phone's radio and networks are set through Robolectric's shadows as the
 * device would report them; the account comes from the site stand-in.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.SignalStrengthBuilder;

import com.evvizo.app.MainActivity.Screen;

@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest {
    /**
     * Resets the static L.english flag and Ui.theme after each test, because the settings test
     * switches the theme and the language, and a later test in the same process would otherwise
     * start from them.
     */
    @After
    public void darkPersian() {
        L.english = false;
        Ui.theme(false);
    }

    /** A new account of the site stand-in, signed in on this phone; returns its site id. */
    private static String signIn() {
        // The email gets System.nanoTime in it so that repeated calls in one run never collide on
        // an existing account. The token for a device named "phone" and MODE_ACCOUNT are stored
        // before any activity is built, so MainActivity starts already signed in.
        Site site = Site.start();
        String id = site.createAccount("g" + System.nanoTime() + "@gmail.com", "secret-123");
        Store store = App.store(RuntimeEnvironment.getApplication());
        store.setToken(site.issueToken(id, "phone"));
        store.setMode(Store.MODE_ACCOUNT);
        return id;
    }

    /**
     * The menu label is tapped first so that the item is on screen when the second tap looks for
     * it.
     */
    private static void menu(MainActivity a, String item) {
        Phone.tap(a, "منو");
        Phone.tap(a, item);
    }

    /**
     * Joins every string from Phone.texts with newlines, so a contains check can match text from
     * any view on the screen.
     */
    private static String allText(MainActivity a) {
        return String.join("\n", Phone.texts(a));
    }

    /**
     * Builds one LTE cell strength with rsrp and rssnr set, and makes it the only cell signal the
     * telephony shadow reports; each call replaces the previous reading.
     */
    private static void lte(TelephonyManager tm, int rsrp, int sinr) {
        CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRssnr(sinr).build();
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(lte)).build());
    }

    @Test
    public void antennaShowsTheRadioAndTheBestAndBeepsUntilLeft() throws Exception {
        // A new process has no radio watcher yet; one left by an earlier test holds its context.
        Field watcher = RadioWatch.class.getDeclaredField("instance");
        watcher.setAccessible(true);
        // The field is static, so the receiver argument to set is ignored and null works for it.
        watcher.set(null, null);
        signIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // The operator name goes on the activity's TelephonyManager while lte writes to the
        // application's one; the first assertion expects both to reach the screen together as "۴G
        // · MCI".
        shadowOf(a.getSystemService(TelephonyManager.class)).setNetworkOperatorName("MCI");
        // A first reading of -100 RSRP and 10 SINR is expected to show ۵۰ and خوب, and, as the
        // only reading so far, also as the best.
        lte(tm, -100, 10);
        menu(a, AntennaScreen.TITLE);
        assertTrue(Phone.shows(a, "۴G · MCI"));
        assertTrue(Phone.shows(a, "۵۰"));
        assertTrue(Phone.shows(a, "خوب"));
        assertTrue(Phone.shows(a, "بهترین نقطه تا الان: ۵۰"));
        // The cell note is taken as the next sibling of the card's title in the same parent, so
        // moving it elsewhere in the card breaks the lookup or the cast.
        View title = Phone.find(a.getWindow().getDecorView(), "دیدن عوض شدن دکل");
        ViewGroup card = (ViewGroup) title.getParent();
        TextView cellNote = (TextView) card.getChildAt(card.indexOfChild(title) + 1);
        String before = cellNote.getText().toString();
        // The consent button must ask for fine and then coarse location in one request;
        // Arrays.asList equality depends on order.
        Phone.tap(a, "اجازه می‌دهم");
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(java.util.Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                java.util.Arrays.asList(asked.requestedPermissions));
        // Only fine location is granted. After a second of idling, the note must differ from the
        // text saved before the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Phone.wait(1000);
        assertNotEquals(before, cellNote.getText().toString());

        // Readings go 50, then -90/20, then 12, and the best stays ۷۵. So the ۷۵ comes from the
        // -90/20 reading: the best is the maximum seen, not the latest.
        lte(tm, -90, 20);
        Phone.wait(1000);
        assertTrue(Phone.shows(a, "عالی برای بازی"));
        lte(tm, -115, 0);
        Phone.wait(1000);
        assertTrue(Phone.shows(a, "۱۲"));
        assertTrue(Phone.shows(a, "بهترین نقطه تا الان: ۷۵"));

        View root = a.getWindow().getDecorView();
        Phone.toggle(root, "صدای آنتن‌یاب");
        Phone.toggle(root, "حالت آنتن (صفحه روشن بماند)");
        // Keep-screen-on is checked as the FLAG_KEEP_SCREEN_ON bit of the window attributes.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Phone.wait(3000);
        // With sound on for three seconds, at least two tones must have played.
        assertTrue(ShadowToneGenerator.getPlayedTones().size() >= 2);
        // Off and on again within one gap: one beep at once and one every 1338 ms, as before.
        Phone.toggle(root, "صدای آنتن‌یاب");
        Phone.toggle(root, "صدای آنتن‌یاب");
        // The count is taken after both toggles, so only tones from the next three seconds are
        // compared.
        int beeps = ShadowToneGenerator.getPlayedTones().size();
        Phone.wait(3000);
        assertEquals(beeps + 2, ShadowToneGenerator.getPlayedTones().size());
        beeps += 2;
        // Back must return to HOME, stop the tones (the count stays the same after another three
        // seconds) and clear FLAG_KEEP_SCREEN_ON.
        a.onBackPressed();
        assertEquals(Screen.HOME, a.screen);
        Phone.wait(3000);
        assertEquals(beeps, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void shareShowsThePickedDevicesStepsAndStoresTheSwitch() {
        signIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(a, ShareGuide.TITLE);
        assertTrue(Phone.shows(a, ShareGuide.ASK));
        Phone.tap(a, "PlayStation 5");
        assertTrue(Phone.shows(a, "اشتراک با PlayStation 5"));
        // Each step is passed as the assertion message, so a failure names the missing step.
        for (String step : ShareGuide.steps("ps5")) assertTrue(step, Phone.shows(a, step));
        Phone.tap(a, "تغییر دستگاه");
        assertTrue(Phone.shows(a, ShareGuide.ASK));
        // After the device picker is reopened, back is expected to leave the screen at SHARE.
        a.onBackPressed();
        assertEquals(Screen.SHARE, a.screen);

        // The switch starts off, with "خاموش" shown. Toggling it must store shareProxy as true and
        // remove that word.
        assertTrue(Phone.shows(a, "خاموش"));
        Phone.toggle(a.getWindow().getDecorView(), "اشتراک");
        assertTrue(App.store(a).shareProxy());
        assertFalse(Phone.shows(a, "خاموش"));
        Phone.tap(a, "تنظیمات هات‌اسپات");
        // getNextStartedActivity returns the intent the shadow captured from the hotspot button;
        // the test only checks the component's class name.
        assertEquals("com.android.settings.TetherSettings",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A second activity reads the stored device choice and opens straight on the PlayStation 5
        // steps, the port step among them, without asking again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(again, ShareGuide.TITLE);
        assertTrue(Phone.shows(again, "اشتراک با PlayStation 5"));
        assertTrue(Phone.shows(again, "پورت (Port)"));
    }

    @Test
    public void withTheTunnelOnShareShowsTheHotspotAndTheDeviceThatJoinsTheProxy() throws Exception {
        Phone.install(RuntimeEnvironment.getApplication(), Tunnel.GAME_PACKAGE);
        // A null prepare result means VpnService.prepare reports the app as already allowed, so
        // the tunnel can start without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        // The number is "0937" plus seven digits of nanoTime/1000 mod 10_000_000. For example,
        // 12_345_678_901_234 ns gives 12_345_678_901, then 5_678_901, then "09375678901"; %07d
        // pads smaller values with zeros.
        MainActivity a = Phone.home(Phone.pay(Site.start().createAccount(String.format("0937%07d", System.nanoTime() / 1000 % 10_000_000), "evvizo-test-1"), "silver"));
        // The device and the proxy switch are stored before power is turned on, so the share
        // screen opens with the proxy state already chosen.
        a.store.setShareDevice("ps5");
        a.store.setShareProxy(true);
        // Phone.off runs in finally, so the tunnel started here is switched off even when an
        // assertion fails.
        try {
            Phone.tap(a, L.t("سرور"));
            Phone.tap(a, Site.start().locations().get(0).name);
            Phone.tap(a, L.t("روشن / خاموش"));
            Phone.serve();
            Phone.until(() -> Phone.power(a) == PowerButton.ON, 60);
            menu(a, ShareGuide.TITLE);
            java.util.List<String> ips = ShareProxy.addresses();
            // The screen shows the first address from ShareProxy.addresses, or NO_ADDRESS when
            // that list is empty, so the test holds on a host with no address too.
            assertTrue(Phone.shows(a, ips.isEmpty() ? ShareGuide.NO_ADDRESS : ips.get(0)));
            assertTrue(Phone.shows(a, "هنوز دستگاهی وصل نیست"));
            // A loopback socket to ShareProxy.PORT plays the console: it sends an HTTP CONNECT
            // with a PlayStation 5 User-Agent, and the screen is expected to name that device and
            // toast ShareGuide.joined("ps5").
            try (Socket ps5 = new Socket("127.0.0.1", ShareProxy.PORT)) {
                ps5.getOutputStream().write("CONNECT store.playstation.com:443 HTTP/1.1\r\nUser-Agent: PlayStation 5/9.0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                Phone.until(() -> Phone.shows(a, "PlayStation 5 وصل است"), 10);
                assertTrue(Phone.shows(a, "PlayStation 5 وصل است"));
                assertTrue(ShadowToast.showedToast(ShareGuide.joined("ps5")));
            }
            // Closing the socket at the end of the try-with-resources must bring back the "no
            // device yet" line within the wait.
            Phone.until(() -> Phone.shows(a, "هنوز دستگاهی وصل نیست"), 10);
            assertTrue(Phone.shows(a, "هنوز دستگاهی وصل نیست"));
        } finally {
            Phone.off();
        }
    }

    @Test
    public void twoNetShowsTheGuideTipsAndTheNetworksThePhoneHas() {
        // The shadow reports Wi-Fi as the active, connected network, plus one validated Wi-Fi
        // network and one validated cellular network. The screen is expected to list Wi-Fi as the
        // main one and mobile data as the second.
        ShadowConnectivityManager cm = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        Network cell = ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE);
        cm.setNetworkCapabilities(wifi, caps(NetworkCapabilities.TRANSPORT_WIFI));
        cm.setNetworkCapabilities(cell, caps(NetworkCapabilities.TRANSPORT_CELLULAR));
        signIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(a, TwoNetScreen.TITLE);
        assertTrue(Phone.shows(a, "۱. " + TwoNetGuide.WAYS[0].title));
        assertTrue(Phone.shows(a, "• " + TwoNetGuide.TIPS[0]));
        assertTrue(Phone.shows(a, "اصلی: وای‌فای"));
        assertTrue(Phone.shows(a, "دوم: اینترنت همراه (سیم‌کارت)"));

        // Removing the cellular network and enabling background restriction (Data Saver) must,
        // after one second, drop the second line and show both hints.
        cm.removeNetwork(cell);
        cm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        Phone.wait(1000);
        assertFalse(Phone.shows(a, "دوم: اینترنت همراه (سیم‌کارت)"));
        assertTrue(Phone.shows(a, "اینترنت همراه روشن نیست؛ برای اینترنت دوم، داده‌ی سیم‌کارت را روشن کن."));
        assertTrue(Phone.shows(a, "«صرفه‌جویی داده» روشن است؛ خاموشش کن تا اینترنت همراه کار کند."));
    }

    private static NetworkCapabilities caps(int transport) {
        NetworkCapabilities nc = Phone.internet(transport);
        // NET_CAPABILITY_VALIDATED is the flag Android sets once a network's internet access has
        // been checked, so each network looks like a working connection.
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return nc;
    }

    @Test
    public void settingsRecreateTheActivityInTheChosenThemeAndLanguage() {
        signIn();
        // The controller is kept because each setting recreates the activity; c.get() then returns
        // the new instance, which assertNotSame checks.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        menu(a, "تنظیمات");
        Phone.tap(a, "روشن");
        MainActivity light = c.get();
        assertNotSame(a, light);
        assertEquals(Screen.SETTINGS, light.screen);
        assertTrue(App.store(light).lightTheme());
        // The light theme is checked by the exact color of the content root's ColorDrawable
        // background.
        assertEquals(0xFFF3F4F6, ((ColorDrawable) root(light).getBackground()).getColor());

        Phone.tap(light, "English");
        MainActivity english = c.get();
        assertNotSame(light, english);
        assertTrue(L.english);
        assertEquals("en", App.store(english).language());
        // English must switch the content root to left-to-right, store "en" and keep the SETTINGS
        // screen across the recreation.
        assertEquals(View.LAYOUT_DIRECTION_LTR, root(english).getLayoutDirection());
        assertEquals(Screen.SETTINGS, english.screen);
    }

    private static View root(MainActivity a) {
        // Returns the first child of android.R.id.content, which is the view the activity set as
        // its content.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void inviteShowsTheAccountsCodeAndCopiesIt() throws Exception {
        // The expected code is read from the site's record of the account that signIn created.
        String code = Site.start().account(signIn()).referralCode;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(a, Invite.TITLE);
        // Polls up to 100 times at 50 ms (five seconds), idling the main looper between sleeps,
        // until the code appears.
        for (int i = 0; i < 100 && !Phone.shows(a, code); i++) {
            Thread.sleep(50);
            Phone.idle();
        }
        // A new account is expected to show the zero-count summary and "۰ نفر".
        assertTrue(Phone.shows(a, Invite.summary(0, 0)));
        assertTrue(Phone.shows(a, "۰ نفر"));
        Phone.tap(a, "کپی");
        ClipboardManager clip = a.getSystemService(ClipboardManager.class);
        // The clipboard must hold exactly the code, and the latest toast must confirm the copy.
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("کپی شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tourOpensFromTheMenuPagesAndRemembersDontShowAgain() {
        signIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (a.tour.isOpen()) Phone.tap(dialog(), "رد کردن همه"); // the one HOME opens by itself
        // Half a second of idling lets the skipped tour close before its state is checked.
        Phone.wait(500);
        assertFalse(a.tour.isOpen());
        // Opened from the menu, the tour starts at page 0; next and previous each move one page.
        menu(a, Tour.MENU);
        assertTrue(a.tour.isOpen());
        int pages = Tour.PAGES.size();
        assertTrue(shows(Tour.step(0, pages)));
        Phone.tap(dialog(), "بعدی");
        assertTrue(shows(Tour.PAGES.get(1).title));
        Phone.tap(dialog(), "قبلی");
        assertTrue(shows(Tour.PAGES.get(0).title));
        // Starting from page 0, pages - 1 taps on next reach the last page; with four pages, three
        // taps reach index 3.
        for (int i = 1; i < pages; i++) Phone.tap(dialog(), "بعدی");
        assertTrue(shows(Tour.step(pages - 1, pages)));
        // Ticking "don't show again" before finishing is expected to store tourDone.
        Phone.toggle(dialog(), "دیگر نمایش نده");
        Phone.tap(dialog(), "تمام");
        assertFalse(a.tour.isOpen());
        assertTrue(App.store(a).tourDone());
    }

    private static boolean shows(String text) {
        // Searches only the latest dialog's view tree, not the activity's.
        return Phone.find(dialog(), text) != null;
    }

    private static View dialog() {
        // Uses the most recently shown dialog, so each call sees the tour's current one.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void logShowsNewLinesAndCopiesAndClears() {
        signIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(a, "لاگ برنامه");
        Log.w("a line for the viewer");
        // A line written while the viewer is open must not appear at once but must appear after a
        // second of idling.
        assertFalse(allText(a).contains("a line for the viewer"));
        Phone.wait(1000);
        assertTrue(allText(a).contains("a line for the viewer"));
        Phone.tap(a, "کپی");
        ClipboardManager clip = a.getSystemService(ClipboardManager.class);
        // Copy must put exactly Log.text() on the clipboard. Clearing must empty Log.text() and
        // remove the line from the screen.
        assertEquals(Log.text(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        Phone.tap(a, "پاک کردن");
        assertEquals("", Log.text());
        assertFalse(allText(a).contains("a line for the viewer"));
    }
}
