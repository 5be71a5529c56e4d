/*
 * The start command (README): with the stand-ins running (Host), launches App and MainActivity
 * under Robolectric as a phone would, prints every text on the login screen and writes its
 * screenshot to target/login.png, then signs in through that screen with an account the site
 * stand-in holds and does the same for HOME (target/screen.png, drawn at its full height). The
 * phone is on Wi-Fi with internet. The account holds no package, as nobody paid: then, as a phone
 * with a game installed whose user has given the VPN consent, it taps the power button, prints the
 * dialog of the app's purchase check, takes its action and shows where it leads (the plans,
 * target/unpaid.png). A wait that never sees its state ends the run with a failure. Not part of
 * the app; it runs with the tests' class path and host setup.
 */
package com.evvizo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-hdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Site.start().createAccount("09121234567", "evvizo-demo-1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.online(a);
        show(a, "target/login.png");
        Phone.type(a, 0, "09121234567");
        Phone.type(a, 1, "evvizo-demo-1");
        Phone.tap(a, "ورود");
        // HOME's fetches and its first quality measurement, with the ticker running.
        for (int i = 0; i < 60 && (a.account == null || NetCheck.before == null); i++) {
            Thread.sleep(500);
            shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        if (a.screen != MainActivity.Screen.HOME || a.account == null || NetCheck.before == null)
            throw new AssertionError("HOME did not load: " + a.screen);
        show(a, "target/screen.png");

        // The account holds no package (nobody paid): the power tap ends in the app's purchase check.
        Phone.install(a, Tunnel.GAME_PACKAGE);
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        Phone.tap(a, L.t("روشن / خاموش"));
        android.app.AlertDialog check = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (check == null || !check.isShowing()) throw new AssertionError("the power tap showed no purchase check");
        System.out.println("== dialog");
        print(check.getWindow().getDecorView());
        check.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        String plan = Site.start().shop.plans.get(0).name;
        Phone.until(() -> Phone.shows(a, plan), 20);
        if (!Phone.shows(a, plan)) throw new AssertionError("the plans did not load: " + a.screen);
        show(a, "target/unpaid.png");
    }

    /** Prints the texts of the visible views, in order, and saves the window as a PNG. */
    static void show(MainActivity a, String png) throws Exception {
        View root = a.getWindow().getDecorView();
        System.out.println("== " + a.screen);
        print(root);
        // The window grows to hold the whole screen, so the picture shows what lies below the fold.
        View column = a.content();
        int height = root.getHeight() + Math.max(0, column.getHeight() - ((View) column.getParent()).getHeight());
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), height);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new java.io.File(png).getAbsolutePath());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
