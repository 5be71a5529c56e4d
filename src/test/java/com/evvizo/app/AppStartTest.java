/*
 * Drives MainActivity under Robolectric from a cold start. With nothing saved it opens on LOGIN,
 * and its two links reach REGISTER and FORGOT. With account mode and a fresh site token put in the
 * store, a rebuilt activity opens on HOME instead. From there the menu reaches each listed screen
 * and comes back, opens the tour, and signing out lands on LOGIN again.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evvizo.app.MainActivity.Screen;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void opensOnLoginThenTheMenuReachesEveryScreen() {
        // setup() takes the activity through create, start and resume, so its first screen is
        // already chosen when get() returns it.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Screen.LOGIN, a.screen);
        assertTrue(Phone.shows(a, "ورود"));
        Phone.tap(a, "حساب نداری؟ ثبت‌نام");
        assertEquals(Screen.REGISTER, a.screen);
        // Back leaves REGISTER so the login screen's second link can be tapped.
        a.onBackPressed();
        Phone.tap(a, "رمزت را فراموش کردی؟");
        assertEquals(Screen.FORGOT, a.screen);

        // Mode and token go into the store before the activity is rebuilt, because the new
        // activity's setup reads them to choose HOME over LOGIN.
        App.store(a).setMode(Store.MODE_ACCOUNT);
        App.store(a).setToken(Site.start().issueToken(Site.start().createAccount("app-start@example.com", "start-pass-1"), "test"));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Screen.HOME, a.screen);
        // After each screen, Back must return to HOME, or the next menu tap would run on the wrong
        // screen.
        for (Screen s : new Screen[] {Screen.PLANS, Screen.VIDEOS, Screen.TICKETS, Screen.GAME_REQUESTS,
                Screen.ANNOUNCEMENTS, Screen.ANTENNA, Screen.SHARE, Screen.TWO_NET, Screen.SETTINGS}) {
            Phone.tap(a, "منو");
            Phone.tap(a, s.title);
            assertEquals(s, a.screen);
            a.onBackPressed();
            assertEquals(Screen.HOME, a.screen);
        }
        Phone.tap(a, "منو");
        Phone.tap(a, Tour.MENU);
        assertTrue(a.tour.isOpen());
        // The tour is a dialog; dismissing it frees the menu button for the sign-out that follows.
        ShadowDialog.getLatestDialog().dismiss();
        Phone.tap(a, "منو");
        Phone.tap(a, "\u062e\u0631\u0648\u062c \u0627\u0632 \u062d\u0633\u0627\u0628");
        // Sign-out asks for confirmation first; Phone.confirm answers it, and only then does the
        // screen turn to LOGIN.
        Phone.confirm();
        assertEquals(Screen.LOGIN, a.screen);
    }
}
