/*
 * The start command (README): with the stand-ins running (Host), launches App and MainActivity
 * under Robolectric as a phone would, prints every text on the login screen and writes its
 * screenshot to target/login.png, then signs in through that screen with an account the site
 * stand-in holds and does the same for HOME (target/screen.png). Not part of the app; it runs with
 * the tests' class path and host setup.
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
        show(a, "target/login.png");
        Phone.type(a, 0, "09121234567");
        Phone.type(a, 1, "evvizo-demo-1");
        Phone.tap(a, "ورود");
        for (int i = 0; i < 50 && a.screen != MainActivity.Screen.HOME; i++) {
            Thread.sleep(100);
            Phone.idle();
        }
        shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        show(a, "target/screen.png");
    }

    /** Prints the texts of the visible views, in order, and saves the window as a PNG. */
    static void show(MainActivity a, String png) throws Exception {
        View root = a.getWindow().getDecorView();
        System.out.println("== " + a.screen);
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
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
