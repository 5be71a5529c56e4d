/*
 * The sign-in jobs, each driven through MainActivity as a person would against the site
 * stand-in: log in, the device limit, register, forgot password, sign out (from the menu and on a
 * 401) and a blocked account with its rename form.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.evvizo.app.MainActivity.Screen;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Label strings written as escapes, compared with on-screen text.
     */
    private static final String LOADING = "\u062f\u0631 \u062d\u0627\u0644 \u06af\u0631\u0641\u062a\u0646 \u062a\u0635\u0648\u06cc\u0631\u2026";
    private static final String GET_CODE = "\u0627\u062f\u0627\u0645\u0647 \u0648 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u062f";
    /**
     * Static, so successive calls across the whole class give "09173110000", "09173110001" and so
     * on.
     */
    private static int next = 10000;

    /**
     * Site.start() runs for each test instance; accountOf locks this object while it reads
     * site.sessions.
     */
    private final Site site = Site.start();

    /** A phone number no other test uses. */
    private static String phone() {
        return "091731" + next++;
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets bg replies come back to main until ok holds (at most 20 s). */
    private static void until(BooleanSupplier ok) throws InterruptedException {
        // 400 rounds of 50 ms make the 20-second limit; the closing assert fails the test if ok
        // never holds.
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            Phone.idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    private static void login(MainActivity a, String id, String password) {
        // Field 0 takes the identifier and field 1 the password.
        Phone.type(a, 0, id);
        Phone.type(a, 1, password);
        Phone.tap(a, "ورود");
    }

    private static void signOut(MainActivity a) {
        Phone.tap(a, "منو");
        Phone.tap(a, "\u062e\u0631\u0648\u062c \u0627\u0632 \u062d\u0633\u0627\u0628");
        Phone.confirm();
    }

    /** The account whose session the app holds, as the site sees it. */
    private String accountOf(MainActivity a) {
        String token = App.store(a).token();
        synchronized (site) {
            // A null token, or one the site no longer knows, yields null.
            Site.Session s = token == null ? null : site.sessions.get(token);
            return s == null ? null : s.accountId;
        }
    }

    @Test
    public void logInChecksTheFormShowsTheSiteMessageAndLandsHome() throws Exception {
        String phone = phone();
        String id = site.createAccount(phone, "right-password");
        MainActivity a = open();
        Phone.tap(a, "ورود");
        // With an empty form, the error for "" is shown. With a phone but no password, the
        // password message appears and the button stays enabled.
        assertTrue(Phone.shows(a, AuthForms.identifierError("")));
        Phone.type(a, 0, phone);
        Phone.tap(a, "ورود");
        assertTrue(Phone.shows(a, "رمزت را بنویس."));
        assertTrue(Phone.find(a.getWindow().getDecorView(), "ورود").isEnabled());

        login(a, phone, "wrong-password");
        until(() -> Phone.shows(a, "شماره/ایمیل یا رمز عبور درست نیست."));
        assertEquals(Screen.LOGIN, a.screen);
        // A wrong password keeps LOGIN and issues no token for the account.
        assertEquals(0, site.tokenCount(id));

        login(a, phone, "right-password");
        until(() -> a.screen == Screen.HOME);
        assertEquals(id, accountOf(a));
        assertEquals(Store.MODE_ACCOUNT, App.store(a).mode());
    }

    @Test
    public void aFullDeviceListOffersToSignOneOutAndThenSignsIn() throws Exception {
        String phone = phone();
        String id = site.createAccount(phone, null, "device-pass", "نرگس", "کریمی", "silver", 1L << 30, 0, 1);
        // One token is issued to "Old Tablet" before login, so the login stays on LOGIN and lists
        // that device. After confirming, exactly one token and one device remain, so the old one
        // was signed out.
        site.issueToken(id, "Old Tablet");
        MainActivity a = open();
        login(a, phone, "device-pass");
        until(() -> Phone.shows(a, "Old Tablet"));
        assertEquals(Screen.LOGIN, a.screen);
        Phone.tap(a, "\u062e\u0631\u0648\u062c \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0648 \u0648\u0631\u0648\u062f \u0627\u06cc\u0646\u062c\u0627");
        Phone.confirm();
        until(() -> a.screen == Screen.HOME);
        assertEquals(id, accountOf(a));
        assertEquals(1, site.tokenCount(id));
        assertEquals(1, site.devices(id).size());
    }

    @Test
    public void registerTakesTwoStepsAndResendsAfterTheCountdown() throws Exception {
        SiteAuth.resendSeconds = 2;
        try {
            register();
        } finally {
            // resendSeconds is static, so it is put back in finally even when register fails.
            SiteAuth.resendSeconds = 60;
        }
    }

    private void register() throws Exception {
        String phone = phone();
        MainActivity a = open();
        Phone.tap(a, "حساب نداری؟ ثبت‌نام");
        // Waits until the loading text is gone before reading lastCaptchaAnswer for this form.
        until(() -> !Phone.shows(a, LOADING));
        // In field order: first name, last name, phone, empty email, password, confirmation, empty
        // referral, captcha answer.
        String[] typed = {"مریم", "احمدی", phone, "", "register-pass", "register-pass", "",
                site.lastCaptchaAnswer()};
        for (int i = 0; i < typed.length; i++) Phone.type(a, i, typed[i]);
        Phone.tap(a, GET_CODE);
        until(() -> Phone.shows(a, "\u062a\u0623\u06cc\u06cc\u062f \u0648 \u0633\u0627\u062e\u062a \u062d\u0633\u0627\u0628"));
        String first = site.lastCodeSentTo(phone);
        assertNotNull(first);

        // The resend label must be absent while the countdown runs. Real time is slept, then the
        // main looper is idled, so the countdown can reach zero.
        assertFalse(Phone.shows(a, AuthForms.resendLabel(0)));
        Thread.sleep(SiteAuth.resendSeconds * 1000L + 200);
        Phone.wait(SiteAuth.resendSeconds * 1000 + 1000);
        // The count is taken before the tap, so the wait below sees the newly sent code.
        int sent = site.sentCodes.size();
        Phone.tap(a, AuthForms.resendLabel(0));
        until(() -> site.sentCodes.size() > sent);
        String second = site.lastCodeSentTo(phone);

        // The second code goes into field 0 of step 2, and completing it must land on HOME with
        // the new account signed in.
        Phone.type(a, 0, second);
        until(() -> a.screen == Screen.HOME);
        String id = site.accountIdOf(phone);
        assertEquals(id, accountOf(a));
        assertEquals("مریم", site.account(id).firstName);
        // Signed out, a new registration starts at step 1 again.
        signOut(a);
        Phone.tap(a, "حساب نداری؟ ثبت‌نام");
        assertTrue(Phone.shows(a, GET_CODE));
    }

    @Test
    public void forgotPasswordSetsANewOneAndSignsInWithIt() throws Exception {
        String phone = phone();
        String id = site.createAccount(phone, "old-password");
        MainActivity a = open();
        Phone.type(a, 0, phone);
        Phone.tap(a, "رمزت را فراموش کردی؟");
        assertEquals(Screen.FORGOT, a.screen);
        until(() -> !Phone.shows(a, LOADING));
        // The phone typed on the login screen is expected to carry over to field 0, so the captcha
        // goes in field 1.
        Phone.type(a, 1, site.lastCaptchaAnswer());
        Phone.tap(a, "\u0627\u0631\u0633\u0627\u0644 \u06a9\u062f");
        until(() -> Phone.shows(a, "\u0630\u062e\u06cc\u0631\u0647\u200c\u06cc \u0631\u0645\u0632 \u062a\u0627\u0632\u0647"));
        // Step 2 takes the code, the new password and its confirmation in fields 0, 1 and 2.
        Phone.type(a, 0, site.lastCodeSentTo(phone));
        Phone.type(a, 1, "new-password-1");
        Phone.type(a, 2, "new-password-1");
        Phone.tap(a, "\u0630\u062e\u06cc\u0631\u0647\u200c\u06cc \u0631\u0645\u0632 \u062a\u0627\u0632\u0647");
        until(() -> a.screen == Screen.HOME);
        assertEquals(id, accountOf(a));
    }

    @Test
    public void signOutFromTheMenuAndOnA401() throws Exception {
        String phone = phone();
        String id = site.createAccount(phone, "sign-out-pass");
        MainActivity a = open();
        login(a, phone, "sign-out-pass");
        until(() -> a.screen == Screen.HOME);
        signOut(a);
        // Signing out from the menu switches to LOGIN and clears the token at once; the site's
        // token count is only waited for.
        assertEquals(Screen.LOGIN, a.screen);
        assertNull(App.store(a).token());
        until(() -> site.tokenCount(id) == 0);

        // Signed in again, the app is closed once its account fetch is done; the site then ends
        // the session, and the reopened app's first bearer call gets a 401.
        login(a, phone, "sign-out-pass");
        until(() -> App.store(a).cachedAccount() != null);
        // Closed, with its requests finished, so only the reopened app meets the 401.
        a.finish();
        // bg is shut down and awaited, so no request from the first activity is in flight when the
        // tokens are revoked.
        a.bg.shutdown();
        assertTrue(a.bg.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS));
        Phone.idle();
        // The second activity starts with the stored, now revoked token. The resulting 401 must
        // set mode NONE and clear the token and the cached account.
        site.revokeTokens(id);
        MainActivity b = open();
        until(() -> b.screen == Screen.LOGIN);
        assertEquals(Store.MODE_NONE, App.store(b).mode());
        assertNull(App.store(b).token());
        assertNull(App.store(b).cachedAccount());
    }

    @Test
    public void aBlockedAccountSendsItsNameAndGoesBackToLogin() throws Exception {
        String phone = phone();
        String id = site.createAccount(phone, "blocked-pass");
        // The account is disabled with kind "name", so login lands on BLOCKED with the name
        // message and the rename form.
        site.disableAccount(id, "name");
        MainActivity a = open();
        login(a, phone, "blocked-pass");
        until(() -> a.screen == Screen.BLOCKED);
        assertTrue(Phone.shows(a, SiteAuth.BLOCKED_NAME));
        Phone.type(a, 0, "سارا");
        Phone.type(a, 1, "محمدی");
        Phone.tap(a, Blocked.SEND);
        until(() -> Phone.shows(a, Blocked.SENT));
        // The sent first name is stored as pendingFirst on the site's account.
        assertEquals("سارا", site.account(id).pendingFirst);
        Phone.tap(a, Blocked.BACK_TO_LOGIN);
        assertEquals(Screen.LOGIN, a.screen);
        // Waiting two seconds checks that the app stays on LOGIN rather than going back to
        // BLOCKED.
        Phone.wait(2000);
        assertEquals(Screen.LOGIN, a.screen);
    }
}
