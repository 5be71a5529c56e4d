/*
 * Drives the real MainActivity and InboxJob under Robolectric against a Site started for each test
 * instance, following account features from a tap to what the site holds. Helpers at the bottom
 * create accounts with unique phone numbers, sign in by storing a site-issued token, open the
 * account screen through the menu, and run the inbox job to completion. Replies arrive from
 * background threads, so steps wait with until, which alternates real sleeps with advancing the
 * main clock until a condition holds. Static Blocked and Push state is reset around every test.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;

import com.evvizo.app.MainActivity.Screen;

/** The account screen, the start dialogs, a block seen later and the inbox job, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The same Site object seeds accounts and reads back what the app sent.
     */
    private final Site site = Site.start();

    /**
     * Runs before and after every test because Blocked and the Push screen listener are static and
     * would otherwise carry a block or a listener into the next test.
     */
    @Before
    @After
    public void noBlockNoListener() {
        Blocked.clear();
        Push.screen(null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsUploadedFromAPickedImageShownAndDeleted() throws Exception {
        String id = account();
        MainActivity a = accountScreen(id);
        Phone.tap(a, "انتخاب عکس");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Picking a photo starts an activity for result with request code 8, and the picked URI is
        // fed back to that request.
        assertEquals(8, pick.requestCode);
        // A 900 by 600 red PNG is served from a registered content URI, so the app reads real
        // image bytes through its content resolver.
        Bitmap picked = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://com.evvizo.test/photo/" + id);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        until(() -> Phone.shows(a, "تغییر عکس"));
        // JPEG data starts with FF D8, so byte 1 being 0xD8 shows the PNG was re-encoded as JPEG
        // before upload.
        assertEquals((byte) 0xD8, site.profile.photo(id)[1]); // a JPEG reached the site

        // Without the local copy, the account's photo version brings the photo back from the site.
        AvatarStore.remove(a);
        // Right after redraw there is no local photo, so the empty-photo label shows until the
        // download driven by the account's photo version completes.
        a.redraw();
        assertTrue(Phone.shows(a, "انتخاب عکس"));
        until(() -> Phone.shows(a, "تغییر عکس"));

        // Deleting asks for confirmation; afterwards the site holds no photo and the screen
        // returns to the empty-photo label.
        Phone.tap(a, "حذف عکس");
        Phone.confirm();
        until(() -> Phone.shows(a, "انتخاب عکس"));
        assertNull(site.profile.photo(id));
    }

    @Test
    public void nameIsEditedAndAnEmptyOneRefused() throws Exception {
        String id = account();
        MainActivity a = accountScreen(id);
        Phone.tap(a, "ویرایش نام");
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A name of only spaces is refused on the form with an inline message; the two fields are
        // then filled and the full name appears once the site has saved it.
        Phone.type(form, 0, "  ");
        Phone.tap(form, "ذخیره‌ی نام");
        assertNotNull(Phone.find(form, "نامت را بنویس"));
        Phone.type(form, 0, "مریم");
        Phone.type(form, 1, "کریمی");
        Phone.tap(form, "ذخیره‌ی نام");
        until(() -> Phone.shows(a, "مریم کریمی"));
        assertEquals("کریمی", site.account(id).lastName);
    }

    @Test
    public void emailIsVerifiedWithTheSitesCodeAndThisNetworksIpRegisteredAndRemoved() throws Exception {
        String id = account();
        String email = "u" + id.substring(0, 8) + "@example.com";
        MainActivity a = accountScreen(id);
        Phone.type(a, 0, email);
        Phone.tap(a, "ثبت ایمیل (فرستادن کد)");
        until(() -> Phone.shows(a, "تأیید ایمیل"));
        // The code typed in the second field is the one the site recorded as sent to this address.
        Phone.type(a, 1, site.lastCodeSentTo(email));
        Phone.tap(a, "تأیید ایمیل");
        until(() -> email.equals(site.account(id).email));
        until(() -> !Phone.shows(a, "تأیید ایمیل") && Phone.shows(a, email)); // the card now shows it

        // The DNS section loads after the account, so the test waits for it; registering adds one
        // IP for this network and deleting it empties the list.
        until(() -> Phone.shows(a, "DNS اصلی (Primary)"));
        Phone.tap(a, "ثبت آیپی همین اینترنت");
        until(() -> Phone.shows(a, "همین اینترنت"));
        assertEquals(1, site.profile.dnsIps(id).size());
        Phone.tap(a, "حذف");
        until(() -> !Phone.shows(a, "همین اینترنت"));
        assertTrue(site.profile.dnsIps(id).isEmpty());
    }

    @Test
    public void anotherDeviceIsRemovedThenThisOneSignsOut() throws Exception {
        String id = account();
        // A second token makes another device appear in the account's list with a remove action.
        site.issueToken(id, "Galaxy A54");
        MainActivity a = accountScreen(id);
        until(() -> Phone.shows(a, "خارج کردن"));
        Phone.tap(a, "خارج کردن");
        Phone.confirm();
        // Removing the other device leaves only this phone's.
        until(() -> site.devices(id).size() == 1);
        Phone.tap(a, "\u062e\u0631\u0648\u062c \u0627\u0632 \u062d\u0633\u0627\u0628");
        Phone.confirm();
        // Sign-out reaches LOGIN and clears the stored token before the confirm returns, while the
        // site drops the last device in the background, hence the wait.
        assertEquals(Screen.LOGIN, a.screen);
        assertNull(App.store(a).token());
        until(() -> site.devices(id).isEmpty());
    }

    @Test
    public void firstStartShowsTheTourThenTheNameWarningAndTheNoticeOnce() throws Exception {
        String phone = phone();
        // The account carries a name warning and an info notice before the first sign-in, so all
        // three start dialogs are due at once.
        String id = site.createAccount(phone, "pass-1234");
        site.profile.warnName(id, "نامت را درست کن", "نام حسابت واقعی نیست.");
        site.profile.setNotice(id, "info", "سرورها به‌روز شدند", "امشب سرور تازه اضافه شد.");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.type(a, 0, phone);
        Phone.type(a, 1, "pass-1234");
        Phone.tap(a, "ورود");
        until(() -> a.screen == Screen.HOME && a.account != null);
        // The dialogs come in a chain: the tour first, the name warning after the tour is skipped,
        // then the notice after the warning is put off; each Phone.wait lets the next one open.
        assertTrue(a.tour.isOpen());
        Phone.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "رد کردن همه");
        Phone.wait(400);
        View warning = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Phone.find(warning, "نام حسابت واقعی نیست."));
        Phone.tap(warning, "بعداً");
        Phone.wait(400);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("امشب سرور تازه اضافه شد.", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.wait(400);

        // A refresh then runs for twenty rounds of sleep and clock; the latest alert is still the
        // same notice and no dialog is open, so neither the notice nor the warning returns.
        a.refreshAccount();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            Phone.wait(100);
        }
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.dialogOpen());
    }

    @Test
    public void aBlockSeenLaterShowsTheBlockedScreenAndItsRenameFormReachesTheSite() throws Exception {
        String id = account();
        MainActivity a = Phone.home(id);
        // Any later 2xx reply lifts a block seen while signed in, so the start's requests end first.
        ThreadPoolExecutor bg = (ThreadPoolExecutor) a.bg;
        until(() -> bg.getActiveCount() == 0 && bg.getQueue().isEmpty());
        // The block reason name leads to the blocked screen's rename form once the menu opens the
        // account screen.
        site.disableAccount(id, "name");
        Phone.tap(a, "منو");
        Phone.tap(a, "حساب کاربری");
        until(() -> a.screen == Screen.BLOCKED);
        Phone.type(a, 0, "مریم");
        Phone.type(a, 1, "کریمی");
        // Sending the form stores the pending first name on the site, after which the screen shows
        // the SENT text.
        Phone.tap(a, Blocked.SEND);
        until(() -> "مریم".equals(site.account(id).pendingFirst));
        until(() -> Phone.shows(a, Blocked.SENT));
    }

    @Test
    public void theInboxJobPostsANewItemAndItsTapOpensTheScreenOfItsType() throws Exception {
        String id = account();
        signIn(id);
        runInboxJob(); // the first check after a sign-in only takes note of what is there
        site.profile.addInboxItem(id, "ann-" + id, "message", "اطلاعیه‌ی تازه", "سرور ترکیه اضافه شد.");
        runInboxJob();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification is posted, for the new item; its saved tap intent, started as a
        // fresh activity, opens ANNOUNCEMENTS for this message item.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("اطلاعیه‌ی تازه", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(Screen.ANNOUNCEMENTS, a.screen);
    }

    // ------------------------------------------------------------------------------------------

    private static int serial = (int) (System.nanoTime() % 1_000_000);

    private static String phone() {
        // Pads the counter to seven digits after 0936, so serial 42 gives 09360000042.
        return String.format("0936%07d", ++serial);
    }

    private String account() {
        return site.createAccount(phone(), "pass-1234");
    }

    /** Signs this phone in with a token the site issued (no login form). */
    private void signIn(String id) {
        // Writes straight into the app's Store, so the next activity starts in account mode with
        // this token.
        Store store = App.store(RuntimeEnvironment.getApplication());
        store.setToken(site.issueToken(id, "Pixel 8"));
        store.setMode(Store.MODE_ACCOUNT);
    }

    private MainActivity home(String id) {
        signIn(id);
        // setup takes the activity through create, start and resume, so the home screen is built
        // before it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity accountScreen(String id) throws InterruptedException {
        MainActivity a = home(id);
        Phone.tap(a, "منو");
        Phone.tap(a, "حساب کاربری");
        // The switch to ACCOUNT is immediate, but the account itself loads in the background.
        assertEquals(Screen.ACCOUNT, a.screen);
        until(() -> a.account != null);
        return a;
    }

    private static void runInboxJob() throws InterruptedException {
        InboxJob job = Robolectric.setupService(InboxJob.class);
        // onStartJob returning true means the job keeps working in the background; it is done only
        // when it calls jobFinished, which the shadow records.
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = Shadow.extract(job);
        until(shadow::getIsJobFinished);
    }

    /** Waits for background replies: lets the main thread's clock run until done (at most 10 s). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms of real time for background threads, then advances the main
        // clock with Phone.wait(100), so 200 rounds give about 10 s; the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Phone.wait(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
