/*
 * The language job: in settings, choosing English recreates the app in English (left to right,
 * the login screen, HOME and its menu in English from the lang/en table); choosing Persian
 * restores them.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.evvizo.app.MainActivity.Screen;

@RunWith(RobolectricTestRunner.class)
public class EnglishTest {
    /**
     * One account, created at the start of the test, is used for both sign-ins.
     */
    private static final String PHONE = "09120000808", PASSWORD = "english-test-1";

    @Test
    public void settingsSwitchesTheAppToEnglishAndBack() throws Exception {
        Site.start().createAccount(PHONE, PASSWORD);
        // The controller is kept because a language pick recreates the activity; c.get() then
        // returns the new instance, while the old reference is stale.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(c.get(), "ورود");
        MainActivity a = pick(c, "منو", "تنظیمات", "English");
        assertEquals(Screen.SETTINGS, a.screen);
        assertEquals(View.LAYOUT_DIRECTION_LTR, direction(a));
        // After the pick, the activity opens on SETTINGS, laid out left to right, with its texts
        // in English.
        assertTrue(Phone.shows(a, "Settings") && Phone.shows(a, "Look and language") && Phone.shows(a, "Dark"));
        Phone.tap(a, "Back");
        assertTrue(Phone.shows(a, "Announcements"));
        Phone.tap(a, "Menu");
        assertTrue(Phone.shows(a, "Subscriptions") && Phone.shows(a, "Report a problem") && Phone.shows(a, "App guide"));
        // The sign-out item is tapped by the same escaped label as in AppStartTest, even with the
        // app in English.
        Phone.tap(a, "\u062e\u0631\u0648\u062c \u0627\u0632 \u062d\u0633\u0627\u0628");
        Phone.confirm();
        assertEquals(Screen.LOGIN, a.screen);
        assertTrue(Phone.shows(a, "Sign in to your account") && Phone.shows(a, "Forgot your password?")
                && Phone.shows(a, "No account? Sign up"));

        // After sign-out the login button carries its English label, so signIn looks for that
        // text.
        signIn(a, "Sign in");
        a = pick(c, "Menu", "Settings", "فارسی");
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction(a));
        assertTrue(Phone.shows(a, "تنظیمات") && Phone.shows(a, "ظاهر و زبان") && Phone.shows(a, "تیره"));
        Phone.tap(a, "بازگشت");
        assertTrue(Phone.shows(a, "منو") && Phone.shows(a, "اطلاعیه‌ها"));
    }

    private static void signIn(MainActivity a, String button) throws InterruptedException {
        Phone.type(a, 0, PHONE);
        Phone.type(a, 1, PASSWORD);
        Phone.tap(a, button);
        // Polls up to 100 times with 50 ms sleeps, about five seconds. Phone.idle runs each time
        // so the sign-in answer is handled on the main looper.
        for (int i = 0; i < 100 && a.screen != Screen.HOME; i++) {
            Thread.sleep(50);
            Phone.idle();
        }
        assertEquals(Screen.HOME, a.screen);
    }

    private static int direction(MainActivity a) {
        // Reads the layout direction of the activity's root view, the first child under
        // android.R.id.content.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getLayoutDirection();
    }

    /** Menu, settings, then the language; the pick recreates the activity. */
    private static MainActivity pick(ActivityController<MainActivity> c, String menu, String settings, String language) {
        Phone.tap(c.get(), menu);
        Phone.tap(c.get(), settings);
        Phone.tap(c.get(), language);
        // Returns the controller's current activity, which is the new one after the pick.
        return c.get();
    }
}
