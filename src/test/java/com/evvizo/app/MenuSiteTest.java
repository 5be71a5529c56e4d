/*
 * Drives MainActivity end to end through its side-menu jobs against the in-process Site: plans and
 * payment, support tickets with a picked image, unread answer counts, game requests, announcements
 * on the bell, and videos with likes and comments. Each test starts with signIn, which creates an
 * account on Site, settles a silver plan for it through Phone.pay and logs in through the login
 * form until the screen is HOME. Screens are then reached with open or by tapping visible texts.
 * Every asynchronous step is awaited with until, which alternates real sleeps with draining the
 * main looper so replies from background work get posted. Assertions read visible texts, dialogs
 * found through ShadowDialog, and Site's own records.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.evvizo.app.MainActivity.Screen;

/** The menu's site-backed jobs, each driven through MainActivity against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuSiteTest {
    /**
     * Shared by signIn and login: every account created here gets this password, and login types
     * it into the second visible input.
     */
    static final String PASSWORD = "menu-pass-1";

    @Test
    public void plansQuotePromoTermsAndPaymentThatStaysPendingUntilPaid() throws Exception {
        MainActivity a = signIn("f-plans@example.com");
        open(a, Screen.PLANS);
        // Waiting for four cropped pictures as well as the buy button means image loading has
        // settled before the tap opens the invoice.
        until(() -> Phone.shows(a, "خرید اشتراک برنزی") && bitmaps(a.getWindow().getDecorView()) == 4);
        Phone.tap(a, "خرید اشتراک برنزی");
        // The invoice counts as ready once it shows 110,000 toman; the next line checks that it
        // also shows 100,000.
        until(() -> ShadowDialog.getLatestDialog() != null && shows(dialog(), Fmt.toman(110_000)));
        View invoice = dialog();
        assertTrue(shows(invoice, Fmt.toman(100_000)));
        // The code is typed in lower case and confirmed in upper case; the total then shows
        // 88,000, which is 110,000 less 20%.
        input(invoice).setText("gamer20");
        Phone.tap(invoice, "اعمال");
        until(() -> shows(invoice, "کد GAMER20 اعمال شد."));
        assertTrue(shows(invoice, Fmt.toman(88_000)));

        View pay = Phone.find(invoice, "پرداخت با درگاه بانکی");
        // Waits for the terms check box to become enabled, then checks the terms text is shown and
        // that payment stays disabled until the box is ticked.
        until(() -> Phone.find(invoice, "قوانین و مقررات را خواندم و می‌پذیرم").isEnabled());
        assertTrue(shows(invoice, "استفاده از سرویس"));
        assertFalse(pay.isEnabled());
        Phone.tap(invoice, "قوانین و مقررات را خواندم و می‌پذیرم");
        assertTrue(pay.isEnabled());
        Phone.tap(invoice, "پرداخت با درگاه بانکی");
        until(() -> Phone.shows(a, "بررسی پرداخت"));
        // Paying starts a VIEW intent to Site's gateway; the payment id is the last path segment
        // of its URL, and Site's record for it must hold the discounted 88,000.
        Intent gateway = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gateway.getAction());
        String url = gateway.getDataString();
        assertTrue(url, url.startsWith(Site.BASE + "/gateway/"));
        String paymentId = url.substring(url.lastIndexOf('/') + 1);
        assertEquals(88_000, Site.start().shop.payments.get(paymentId).amountToman);

        // Before the payment is settled, a check reports that the bank has not answered yet, and
        // the check button stays.
        Phone.tap(a, "بررسی پرداخت");
        until(() -> Phone.shows(a, "هنوز جواب بانک نرسیده؛ چند ثانیه‌ی دیگر دوباره بزن"));

        // Settling the payment as paid on Site makes the next check succeed: the success alert
        // appears, the check button goes away, and the message carries the payment's reference
        // number wrapped by AuthForms.ltr.
        Site.start().shop.settle(paymentId, "paid");
        Phone.tap(a, "بررسی پرداخت");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "پرداخت موفق بود؛ اشتراکت فعال شد"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(Phone.shows(a, "بررسی پرداخت"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        String ref = Site.start().shop.payments.get(paymentId).refNumber;
        assertEquals(L.f("کد پیگیری: {0}", AuthForms.ltr(ref)), shadowOf(done).getMessage().toString());
    }

    @Test
    public void ticketWithPickedImageListedThreadReplyAndClose() throws Exception {
        MainActivity a = signIn("f-ticket@example.com");
        open(a, Screen.TICKETS);
        until(() -> Phone.shows(a, "هنوز گزارشی نفرستاده‌ای."));
        Phone.tap(a, "گزارش تازه");
        // Sending the empty form shows the title error right after the tap, with no wait, so this
        // check needs no reply from Site.
        Phone.tap(a, "ارسال گزارش");
        assertTrue(Phone.shows(a, "یک عنوان کوتاه برای مشکلت بنویس."));
        // Inputs are addressed by position among visible EditTexts: 0 takes the title, 1 the
        // description.
        Phone.type(a, 0, "وسط مسابقه قطع شدم");
        Phone.type(a, 1, "در بازی دوم اتصال قطع شد.");
        Phone.tap(a, "افزودن عکس صفحه");
        // A 900 by 600 PNG with an orange rectangle is written to a temp file and returned as the
        // picker's result; the app must have asked for the pick with request code 4.
        File shot = File.createTempFile("shot", ".png");
        BufferedImage img = new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(100, 100, 400, 300);
        g.dispose();
        ImageIO.write(img, "png", shot);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        until(() -> Phone.shows(a, "عکس ۱"));
        Phone.tap(a, "ارسال گزارش");
        // After sending, the app switches to TICKET and shows a dialog, accepted through its
        // positive button.
        until(() -> a.screen == Screen.TICKET);
        Phone.confirm();
        // The thumbnail is found by its content description and awaited until its drawable is a
        // decoded BitmapDrawable, not a placeholder.
        String thumb = L.f("عکس {0}؛ برای دیدن بزرگ‌تر بزن", Fmt.fa(1));
        until(() -> Phone.shows(a, thumb)
                && ((ImageView) Phone.find(a.getWindow().getDecorView(), thumb)).getDrawable() instanceof BitmapDrawable);
        assertTrue(Phone.shows(a, "در بازی دوم اتصال قطع شد."));
        Phone.tap(a, thumb);
        // Tapping the thumbnail opens a dialog whose large image must also load as a bitmap before
        // it is dismissed.
        until(() -> ((ImageView) Phone.find(dialog(), "عکس پیوست")).getDrawable() instanceof BitmapDrawable);
        ShadowDialog.getLatestDialog().dismiss();

        // With the new-ticket form gone, the reply box is now the first visible input.
        Phone.type(a, 0, "با وای‌فای هم همین شد.");
        Phone.tap(a, "ارسال پاسخ");
        // posted needs both the text on screen and the input emptied, which tells a sent reply
        // from one that is merely typed.
        until(() -> posted(a, "با وای‌فای هم همین شد."));
        Phone.tap(a, "بستن گزارش");
        Phone.confirm();
        // Closing is confirmed by the close button disappearing; back then returns to the list,
        // where the ticket shows as closed.
        until(() -> !Phone.shows(a, "بستن گزارش"));
        a.onBackPressed();
        until(() -> Phone.shows(a, "وسط مسابقه قطع شدم"));
        assertTrue(Phone.shows(a, "بسته"));
    }

    @Test
    public void supportAnswerShowsAsUnreadOnTheMenuUntilOpened() throws Exception {
        MainActivity a = signIn("f-answer@example.com");
        open(a, Screen.TICKETS);
        until(() -> Phone.shows(a, "گزارش تازه"));
        Phone.tap(a, "گزارش تازه");
        Phone.type(a, 0, "پینگ بالا");
        Phone.type(a, 1, "پینگ از عصر بالا رفته.");
        Phone.tap(a, "ارسال گزارش");
        until(() -> a.screen == Screen.TICKET);
        Phone.confirm();
        // Two backs leave the ticket and then the ticket list, so the side menu can be read.
        a.onBackPressed();
        a.onBackPressed();
        Push.check(a); // the first check after a sign-in only takes note of what is there
        String id = Site.start().accountIdOf("f-answer@example.com");
        // Site answers the ticket and adds an inbox item keyed by the ticket id; only the second
        // Push.check counts it as new, so the ticket entry in the menu shows a count of 1.
        String ticket = Site.start().support.answer(id, "لوکیشن هلند را امتحان کن.");
        Site.start().profile.addInboxItem(id, "ticket-" + ticket + "-1", "ticket", "پاسخ تازه", "لوکیشن هلند را امتحان کن.");
        Push.check(a);
        until(() -> Fmt.fa(1).equals(menuCount(a, Screen.TICKETS.title)));
        Phone.tap(a, Screen.TICKETS.title);
        // The list marks the answered ticket; opening it shows the answer, and after two backs the
        // menu count is empty again.
        until(() -> Phone.shows(a, "جواب تازه"));
        Phone.tap(a, "پینگ بالا");
        until(() -> Phone.shows(a, "لوکیشن هلند را امتحان کن."));
        a.onBackPressed();
        a.onBackPressed();
        assertEquals("", menuCount(a, Screen.TICKETS.title));
    }

    @Test
    public void gameRequestSentAndListedWhileATooShortNameIsNotSent() throws Exception {
        MainActivity a = signIn("f-games@example.com");
        open(a, Screen.GAME_REQUESTS);
        until(() -> Phone.shows(a, "هنوز درخواستی نفرستاده‌ای."));
        // One letter padded with spaces is rejected with the two-letter minimum, so the spaces do
        // not count toward the length.
        Phone.type(a, 0, " x ");
        Phone.tap(a, "ارسال درخواست");
        assertTrue(Phone.shows(a, L.f("اسم بازی دست‌کم {0} حرف است.", Fmt.fa(2L))));
        Phone.type(a, 0, "Call of  Duty Mobile");
        Phone.tap(a, "ارسال درخواست");
        // The doubled space appears collapsed in the listed name, and Site holds exactly one
        // request for this account, so the rejected attempt was never sent.
        until(() -> Phone.shows(a, "Call of Duty Mobile"));
        assertTrue(Phone.shows(a, "ثبت شد"));
        assertEquals(1, Site.start().support.requests.stream()
                .filter(r -> r.accountId.equals(Site.start().accountIdOf("f-games@example.com"))).count());
    }

    @Test
    public void bellCountsUnreadAnnouncementsListedNewestFirstUntilTheListIsLeft() throws Exception {
        MainActivity a = signIn("f-news@example.com");
        // The bell becomes visible once announcements arrive and counts two unread ones.
        until(() -> bell(a).getVisibility() == View.VISIBLE);
        assertEquals(Fmt.fa(2), bell(a).getText().toString());
        Phone.tap(a, "اطلاعیه‌ها");
        until(() -> Phone.shows(a, "خوش آمدی"));
        assertTrue(Phone.shows(a, "به‌روزرسانی سرورهای آلمان"));
        // The site lists its pinned welcome first; unread, the newer one leads.
        assertTrue(Phone.texts(a).indexOf("به‌روزرسانی سرورهای آلمان") < Phone.texts(a).indexOf("خوش آمدی"));
        assertFalse(Phone.shows(a, "نسخه‌ی تازه آماده است"));
        // Leaving the list hides the bell straight away, with no wait.
        a.onBackPressed();
        assertEquals(View.GONE, bell(a).getVisibility());
    }

    @Test
    public void videosListThumbsNewBadgeThenLikeCommentReplyAndDelete() throws Exception {
        MainActivity a = signIn("f-videos@example.com");
        // videoList is static on MainActivity and set once videos are fetched; the menu then
        // counts two, matching the two new badges on the list.
        until(() -> MainActivity.videoList != null);
        assertEquals(Fmt.fa(2), menuCount(a, Screen.VIDEOS.title));
        Phone.tap(a, Screen.VIDEOS.title);
        String title = "گیم‌پلی با پینگ پایدار روی سرور آلمان";
        until(() -> Phone.shows(a, title) && bitmaps(a.getWindow().getDecorView()) == 3);
        assertEquals(2, Phone.texts(a).stream().filter("تازه"::equals).count());
        Phone.tap(a, title);
        assertEquals(Screen.VIDEO, a.screen);
        until(() -> Phone.shows(a, "هنوز نظری نوشته نشده؛ اولین نظر را تو بنویس."));
        // The like button reads 0 likes before and 1 after; the wait also requires it enabled
        // again before the next input is typed.
        Phone.tap(a, L.f("{0} لایک", Fmt.fa(0)));
        String liked = L.f("{0} لایک", Fmt.fa(1));
        until(() -> Phone.shows(a, liked) && Phone.find(a.getWindow().getDecorView(), liked).isEnabled());
        Phone.type(a, 0, "چه پینگ خوبی!");
        Phone.tap(a, "ارسال");
        until(() -> posted(a, "چه پینگ خوبی!"));
        // Reply targets the comment just posted and names whom it answers; deleting that comment
        // leaves a removed notice while the reply stays.
        Phone.tap(a, "پاسخ");
        assertTrue(Phone.shows(a, "در پاسخ به علی رضایی"));
        Phone.type(a, 0, "موافقم.");
        Phone.tap(a, "ارسال");
        until(() -> posted(a, "موافقم."));
        // Phone.find takes the first match in layout order, so this deletes the top comment, not
        // the reply.
        Phone.tap(a, "حذف");
        Phone.confirm();
        until(() -> Phone.shows(a, "این نظر حذف شد."));
        assertFalse(Phone.shows(a, "چه پینگ خوبی!"));
        assertTrue(Phone.shows(a, "موافقم."));
    }

    // ---------------------------------------------------------------------------------------

    /** A new account on the stand-in (a silver package paid), signed in through the login screen. */
    static MainActivity signIn(String email) throws InterruptedException {
        // Phone.pay settles a paid payment for each silver plan Site lists, so the account reaches
        // HOME with an active package.
        Phone.pay(Site.start().createAccount(email, PASSWORD), "silver");
        return login(email);
    }

    /** Signs an account the stand-in holds in through the login screen. */
    static MainActivity login(String email) throws InterruptedException {
        // A fresh activity opens on the login form, whose first two visible inputs take email and
        // password.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.type(a, 0, email);
        Phone.type(a, 1, PASSWORD);
        Phone.tap(a, "ورود");
        until(() -> a.screen == Screen.HOME);
        return a;
    }

    /** Opens a screen from the side menu. */
    static void open(MainActivity a, Screen to) {
        Phone.tap(a, "منو");
        Phone.tap(a, to.title);
        // The switch of screen must happen within the taps, since no wait follows.
        assertEquals(to, a.screen);
    }

    /** Lets bg work and main posts run until done holds (at most 10 s). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of a 50 ms sleep and a main-looper drain give about 10 s; the sleep lets
        // background threads answer, the drain runs what they posted to the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Phone.idle();
        }
        // Checked once more after the loop, so a condition that turned true on the last round
        // passes; otherwise it fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the side menu and reads the count beside an entry ("" when none). */
    static String menuCount(MainActivity a, String title) {
        Phone.tap(a, "منو");
        // Climbs two parents from the title text to its menu row; the row's last child is the
        // count when it is a TextView, and any other last child gives "".
        ViewGroup row = (ViewGroup) Phone.find(a.getWindow().getDecorView(), title).getParent().getParent();
        View end = row.getChildAt(row.getChildCount() - 1);
        return end instanceof TextView ? ((TextView) end).getText().toString() : "";
    }

    /** The count on HOME's bell. */
    static TextView bell(MainActivity a) {
        // The bell's count is the second child of the parent of the view that shows the
        // announcements text or description.
        return (TextView) ((ViewGroup) Phone.find(a.getWindow().getDecorView(), "اطلاعیه‌ها").getParent()).getChildAt(1);
    }

    /** How many pictures (cropped to fill, unlike icons) the views under v show. */
    static int bitmaps(View v) {
        // Only CENTER_CROP ImageViews holding a BitmapDrawable count, so icons and still-loading
        // images are left out; visibility is not checked, and children are summed recursively.
        int n = v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.CENTER_CROP
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += bitmaps(((ViewGroup) v).getChildAt(i));
        return n;
    }

    /** The text is on screen and the input it was typed in is empty again (sent). */
    static boolean posted(MainActivity a, String text) {
        // Uses the first EditText in the tree whether visible or not, unlike Phone.type.
        return input(a.getWindow().getDecorView()).length() == 0 && Phone.shows(a, text);
    }

    static boolean shows(View root, String text) {
        // Searches under any root, such as a dialog's decor view, whereas Phone.shows searches the
        // activity window.
        return Phone.find(root, text) != null;
    }

    static View dialog() {
        // Callers wait for a dialog to exist first, since with none this would throw on null.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static EditText input(View v) {
        // Depth-first: returns the first EditText found, or null when the tree has none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = input(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
