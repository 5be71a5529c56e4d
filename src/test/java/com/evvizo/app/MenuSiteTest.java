package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.evvizo.app.MainActivity.Screen;

/** The menu's site-backed jobs, each driven through MainActivity against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuSiteTest {
    static final String PASSWORD = "menu-pass-1";

    @Test
    public void plansQuotePromoTermsAndPaymentThatStaysPendingUntilPaid() throws Exception {
        MainActivity a = signIn("f-plans@example.com");
        open(a, Screen.PLANS);
        until(() -> Phone.shows(a, "خرید اشتراک برنزی"));
        Phone.tap(a, "خرید اشتراک برنزی");
        until(() -> ShadowDialog.getLatestDialog() != null && shows(dialog(), Fmt.toman(110_000)));
        View invoice = dialog();
        assertTrue(shows(invoice, Fmt.toman(100_000)));
        input(invoice).setText("gamer20");
        Phone.tap(invoice, "اعمال");
        until(() -> shows(invoice, "کد GAMER20 اعمال شد."));
        assertTrue(shows(invoice, Fmt.toman(88_000)));

        View pay = Phone.find(invoice, "پرداخت با درگاه بانکی");
        until(() -> Phone.find(invoice, "قوانین و مقررات را خواندم و می‌پذیرم").isEnabled());
        assertTrue(shows(invoice, "استفاده از سرویس"));
        assertFalse(pay.isEnabled());
        Phone.tap(invoice, "قوانین و مقررات را خواندم و می‌پذیرم");
        assertTrue(pay.isEnabled());
        Phone.tap(invoice, "پرداخت با درگاه بانکی");
        until(() -> Phone.shows(a, "بررسی پرداخت"));
        Intent gateway = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gateway.getAction());
        String url = gateway.getDataString();
        assertTrue(url, url.startsWith(Site.BASE + "/gateway/"));
        String paymentId = url.substring(url.lastIndexOf('/') + 1);
        assertEquals(88_000, Site.start().shop.payments.get(paymentId).amountToman);

        Phone.tap(a, "بررسی پرداخت");
        until(() -> Phone.shows(a, "هنوز جواب بانک نرسیده؛ چند ثانیه‌ی دیگر دوباره بزن"));

        Site.start().shop.settle(paymentId, "paid");
        Phone.tap(a, "بررسی پرداخت");
        until(() -> !Phone.shows(a, "بررسی پرداخت"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("پرداخت موفق بود؛ اشتراکت فعال شد", shadowOf(done).getTitle().toString());
        String ref = Site.start().shop.payments.get(paymentId).refNumber;
        assertEquals(L.f("کد پیگیری: {0}", AuthForms.ltr(ref)), shadowOf(done).getMessage().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** A new account on the stand-in (silver package), signed in through the login screen. */
    static MainActivity signIn(String email) throws InterruptedException {
        Site.start().createAccount(email, PASSWORD);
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
        assertEquals(to, a.screen);
    }

    /** Lets bg work and main posts run until done holds (at most 10 s). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Phone.idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static boolean shows(View root, String text) {
        return Phone.find(root, text) != null;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = input(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
