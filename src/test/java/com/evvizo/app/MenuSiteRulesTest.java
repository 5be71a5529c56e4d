/*
 * Checks the parsing and validation rules behind the menu's site screens with literal JSON and
 * strings. The inputs cover Checkout quotes, terms and pending payments, error texts, plan
 * catalogues, ticket forms and images, game requests, videos with their comment trees, and
 * announcements. Most tests call static parsers and helpers directly and compare the results with
 * fixed values, which records the limits, clamps and dropped rows each parser applies. The last
 * two tests drive MainActivity through MenuSiteTest's sign-in and screen helpers against
 * Site.start(). They follow the no-subscription path on tickets and a failed payment through to
 * its retry. toList converts int arrays so assertEquals can compare them with Arrays.asList.
 */
package com.evvizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evvizo.app.MainActivity.Screen;

/** The rules under the menu's site-backed screens: parsing, limits, error texts and error paths. */
@RunWith(RobolectricTestRunner.class)
public class MenuSiteRulesTest {

    @Test
    public void quoteNeedsBothPricesAndAPositiveTotalAndListsOnlyWhatApplies() throws JSONException {
        // Without listPriceToman the quote is refused.
        assertNull(Checkout.Quote.parse(new JSONObject("{\"totalToman\":1000}")));
        // A total of zero is refused even with a list price.
        assertNull(Checkout.Quote.parse(new JSONObject("{\"listPriceToman\":1000,\"totalToman\":0}")));
        // trafficBytes is 2^50, which parse reads as unlimited; codePercent 150 is clamped to 100.
        Checkout.Quote q = Checkout.Quote.parse(new JSONObject("{\"listPriceToman\":100000,\"codeDiscountToman\":20000,"
                + "\"codePercent\":150,\"subtotalToman\":80000,\"vatPercent\":10,\"vatToman\":8000,\"totalToman\":88000,"
                + "\"trafficBytes\":1125899906842624}"));
        assertTrue(q.unlimited);
        assertEquals(100, q.codePercent);
        List<Integer> kinds = new ArrayList<>();
        for (Checkout.Line line : Checkout.lines(q)) kinds.add(line.kind);
        // With every priced field given there are five lines; only the fifth's amount is checked,
        // as Fmt.toman of the total 88000.
        assertEquals(Arrays.asList(0, 1, 0, 2, 3), kinds);
        assertEquals(Fmt.toman(88000), Checkout.lines(q).get(4).amount);
        // Without subtotalToman it becomes 5000, the value of both given prices; with no discount
        // or VAT only three lines remain.
        Checkout.Quote bare = Checkout.Quote.parse(new JSONObject("{\"listPriceToman\":5000,\"totalToman\":5000}"));
        assertEquals(5000, bare.subtotalToman);
        assertEquals(3, Checkout.lines(bare).size());
    }

    @Test
    public void termsNeedAWholeVersionAndKeepOnlySectionsWithText() throws JSONException {
        // A string version with an empty section list gives null.
        assertNull(Checkout.Terms.parse(new JSONObject("{\"terms\":{\"version\":\"3\",\"sections\":[]}}")));
        // A fractional version is refused, while 2.0 below is taken as the whole number 2.
        assertNull(Checkout.Terms.parse(new JSONObject("{\"terms\":{\"version\":2.5}}")));
        // A section whose only paragraph is blank leaves no section, so the terms are refused.
        assertNull(Checkout.Terms.parse(new JSONObject("{\"terms\":{\"version\":1,\"sections\":"
                + "[{\"title\":\"t\",\"paragraphs\":[\" \"]}]}}")));
        // Only the first section survives: the second has a blank title and the third no
        // paragraphs. In the first, the empty and numeric paragraphs are dropped, and the id
        // containing a space becomes null; updated is trimmed.
        Checkout.Terms t = Checkout.Terms.parse(new JSONObject("{\"terms\":{\"version\":2.0,\"updated\":\" دیروز \",\"sections\":["
                + "{\"id\":\"bad id\",\"title\":\"الف\",\"paragraphs\":[\"یک\",\"\",7,\"دو\"]},"
                + "{\"title\":\" \",\"paragraphs\":[\"x\"]},{\"id\":\"b\",\"title\":\"ب\"}]}}"));
        assertEquals(2, t.version);
        assertEquals("دیروز", t.updated);
        assertEquals(1, t.sections.size());
        assertNull(t.sections.get(0).id);
        assertEquals(Arrays.asList("یک", "دو"), t.sections.get(0).paragraphs);
    }

    @Test
    public void pendingPaymentIsCheckableForHalfAnHourAndRecheckedWhenLoaded() throws JSONException {
        // Created at time 1_000_000.
        Checkout.Pending p = new Checkout.Pending("p-1", "plan-1", null, null, "https://pay.example/p-1", 1_000_000);
        // Times just over 60_000 ms before creation count as active and just under do not; the
        // end, creation + CHECK_FOR_MS, is already inactive.
        assertTrue(p.active(940_001));
        assertFalse(p.active(939_999));
        assertFalse(p.active(1_000_000 + Checkout.CHECK_FOR_MS));
        assertEquals("p-1", Checkout.Pending.fromJson(p.toJson()).paymentId);
        // A non-https gateway url makes the saved JSON unreadable when loaded.
        p.url = "http://pay.example/p-1";
        assertNull(Checkout.Pending.fromJson(p.toJson()));
        // gatewayUrl needs a host after the https scheme and no spaces; the scheme is matched
        // without regard to case.
        assertFalse(Checkout.gatewayUrl("https://"));
        assertFalse(Checkout.gatewayUrl("https://pay.example/a b"));
        assertTrue(Checkout.gatewayUrl("HTTPS://pay.example/1"));
        // A payment id containing a slash is refused.
        assertNull(Checkout.Payment.parse(new JSONObject("{\"payment\":{\"id\":\"a/b\",\"status\":\"paid\"}}")));
        Checkout.Payment refunded = Checkout.Payment.parse(new JSONObject("{\"payment\":{\"id\":\"p1\",\"status\":\"refunded\"}}"));
        // refunded counts neither as paid nor as failed.
        assertFalse(refunded.paid() || refunded.failed());
        // A terms version of 0 and an empty code leave both out of the body, so only planId
        // remains.
        assertEquals("{\"planId\":\"x\"}", Checkout.startBody("x", 0, "").toString());
        assertEquals(3, Checkout.startBody("x", 3, "C").getInt("termsVersion"));
    }

    @Test
    public void aReadableServerMessageWinsOverTheCodeUnlessItIsGeneric() {
        // A readable server message replaces the code's own text.
        assertEquals("پرداخت بسته است", Checkout.errorText("gateway_down", "پرداخت بسته است"));
        // A generic message with the status in parentheses counts as none, so the result equals
        // that of a gateway code with no message.
        assertEquals(Checkout.errorText("gateway_x", null), Checkout.errorText("gateway_down", "خطا (502)"));
        // An English status phrase also counts as no message, and the unknown code gives the same
        // text as a null code.
        assertEquals(Checkout.errorText(null, null), Checkout.errorText("unknown", "Bad Gateway"));
        // olderSite is true for 404 only when the second flag is false.
        assertTrue(Checkout.olderSite(404, false));
        assertFalse(Checkout.olderSite(404, true));
        // too_many_open gets its own text when the message is generic, but a non-generic message
        // is kept as given.
        assertEquals("حداکثر ۵ گزارش باز می‌توانی داشته باشی", Models.ticketError("too_many_open", "خطا (409)"));
        assertEquals("Conflict", Models.ticketError("too_many_open", "Conflict"));
        // A 429 with no code reads the same as a rate_limited code.
        assertEquals(Games.requestError(0, "rate_limited", null), Games.requestError(429, null, "Too Many"));
        // Status 0 with nothing else gives the offline text.
        assertEquals("اینترنت در دسترس نیست؛ دوباره امتحان کن.", Games.requestError(0, null, null));
        // Videos.error gives its 404 text over a generic message.
        assertEquals("این ویدئو دیگر در دسترس نیست.", Videos.error(404, null, "خطا (404)"));
    }

    @Test
    public void plansClampSalesAndHideDownloadPlans() throws JSONException {
        // VAT 150 is clamped to 100. Plan a's 95% discount turns 100000 into 10000, so the
        // discount is capped at 90%. Plan b's final price is above its price, so it is not on
        // sale. Plans c and d are download plans and left out of gamePlans.
        Models.Plans plans = Models.Plans.parse(new JSONObject("{\"vatPercent\":150,\"plans\":["
                + "{\"id\":\"a\",\"priceToman\":100000,\"discountPercent\":95},"
                + "{\"id\":\"b\",\"slug\":\"gold plan\",\"priceToman\":100000,\"discountPercent\":10,\"finalPriceToman\":120000},"
                + "{\"id\":\"c\",\"tier\":\"download\"},{\"id\":\"d\",\"kind\":\"download\"}]}"));
        // purchaseEnabled is false when the catalogue lacks the key.
        assertFalse(plans.purchaseEnabled);
        assertTrue(plans.vatNote().contains(Fmt.fa(100)));
        List<Models.Plan> game = plans.gamePlans();
        assertEquals(2, game.size());
        Models.Plan a = game.get(0), b = game.get(1);
        assertEquals(10000, a.finalPriceToman);
        // With no end date a is on sale; a past discountEndsAt ends the sale.
        assertTrue(a.onSale(System.currentTimeMillis()));
        a.discountEndsAt = "2020-01-01T00:00:00Z";
        assertFalse(a.onSale(System.currentTimeMillis()));
        assertFalse(b.onSale(System.currentTimeMillis()));
        // The slug is URL-encoded into the query (space → +); a plan without slug gets the bare
        // path.
        assertEquals("/dashboard?plan=gold+plan", b.buyPath());
        assertEquals("/dashboard", a.buyPath());
        // A plan without id makes parse throw, so the whole catalogue is refused rather than that
        // row.
        try {
            Models.Plans.parse(new JSONObject("{\"plans\":[{\"name\":\"no id\"}]}"));
            throw new AssertionError("a plan without id was taken");
        } catch (JSONException expected) {
            // The whole catalogue is refused.
        }
    }

    @Test
    public void ticketFormsCheckTitleTextAndImages() throws JSONException {
        // Runs of whitespace collapse to one space and the ends are trimmed.
        assertEquals("a b", TicketImages.cleanTitle("  a\n\t b "));
        // One letter after trimming is too short for a title.
        assertEquals("یک عنوان کوتاه برای مشکلت بنویس.", TicketImages.titleError(" a\n "));
        // 121 characters exceeds the 120 limit.
        assertEquals("عنوان حداکثر ۱۲۰ حرف است.", TicketImages.titleError(String.join("", Collections.nCopies(121, "x"))));
        assertNull(TicketImages.titleError("abc"));
        assertEquals("مشکلت را کمی توضیح بده.", TicketImages.newMessageError(" ab "));
        // Text too short and no images is refused, while empty text with one image is enough.
        assertEquals("پیام را بنویس یا عکس صفحه را اضافه کن", TicketImages.messageError("a", 0));
        assertNull(TicketImages.messageError("", 1));
        // With 4001 characters and 4 images the length error wins, so length is checked before the
        // image count.
        assertEquals("پیام حداکثر ۴۰۰۰ حرف است", TicketImages.messageError(String.join("", Collections.nCopies(4001, "x")), 4));
        // Four images exceed the limit of three.
        assertEquals("حداکثر ۳ عکس در هر پیام", TicketImages.messageError("abc", 4));
        // The PNG signature bytes and a RIFF container tagged WEBP; kind recognizes both by their
        // leading bytes and not GIF.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        byte[] webp = "RIFF\0\0\0\0WEBP".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        assertEquals("png", TicketImages.kind(png));
        assertEquals("webp", TicketImages.kind(webp));
        assertNull(TicketImages.kind("GIF89a".getBytes()));
        assertTrue(TicketImages.isImage(png));
        assertTrue(TicketImages.isImage(webp));
        // A name containing .. gives no path.
        assertNull(TicketImages.path("t-1", "../x"));
        // An empty image list leaves the images key out.
        assertFalse(TicketImages.newTicket("ab c", " m ", new ArrayList<>()).has("images"));
        // Images are sent base64-encoded; the eight PNG signature bytes encode to "iVBORw0KGgo=".
        assertEquals("iVBORw0KGgo=", TicketImages.reply("", Collections.singletonList(png)).getJSONArray("images").get(0));
    }

    @Test
    public void picturesShrinkInStepsUntilTheFloors() {
        // 4000×3000 to fit 1280 decodes at sample size 2; 1000×800 already fits, so 1.
        assertEquals(2, TicketImages.sampleSize(4000, 3000, 1280));
        assertEquals(1, TicketImages.sampleSize(1000, 800, 1280));
        // fit keeps the aspect: the long side becomes 1280 and the other 3000 × 1280 / 4000 = 960.
        assertEquals(Arrays.asList(1280, 960), toList(TicketImages.fit(4000, 3000, 1280)));
        // Zero sizes give 1×1, never 0.
        assertEquals(Arrays.asList(1, 1), toList(TicketImages.fit(0, 0, 1280)));
        List<Integer> sides = new ArrayList<>();
        // Each step keeps 80% and truncates: 1280 → 1024 → 819 → 655 → 524 → 419 → 335; the next
        // step gives 0, which ends the loop.
        for (int s = 1280; s > 0; s = TicketImages.shrink(s)) sides.add(s);
        assertEquals(Arrays.asList(1280, 1024, 819, 655, 524, 419, 335), sides);
        List<Integer> qualities = new ArrayList<>();
        // Quality falls by 10 from 75 to 45; after 45 nextQuality gives a value the loop stops on.
        for (int q = TicketImages.START_QUALITY; q > 0; q = TicketImages.nextQuality(q)) qualities.add(q);
        assertEquals(Arrays.asList(75, 65, 55, 45), qualities);
    }

    @Test
    public void gameRequestNamesCountLettersAndListsDropBadRows() throws JSONException {
        // Tabs and doubled spaces become single spaces and the ends are trimmed.
        assertEquals("Call of Duty", Games.cleanName(" Call\tof  Duty "));
        assertEquals("اسم بازی را بنویس.", Games.nameError("  "));
        assertEquals("اسم بازی دست‌کم ۲ حرف است.", Games.nameError("x"));
        // Two emoji are four UTF-16 units but two code points, and they pass the two-letter
        // minimum.
        assertNull(Games.nameError("\uD83C\uDFAE\uD83C\uDFAE"));
        // 61 characters exceeds the 60 limit.
        assertEquals("اسم بازی حداکثر ۶۰ حرف است.", Games.nameError(String.join("", Collections.nCopies(61, "x"))));
        // Of five rows two remain: the first id 1, and id 3 whose unknown status becomes "new".
        // The repeated id 1 is dropped, as are the blank name and the row with no id.
        List<Games.Request> list = Games.parseRequests(new JSONObject("{\"requests\":[{\"id\":\"1\",\"name\":\"A\",\"status\":\"added\"},"
                + "{\"id\":\"1\",\"name\":\"B\"},{\"id\":\"2\",\"name\":\" \"},{\"name\":\"C\"},{\"id\":\"3\",\"name\":\"D\",\"status\":\"x\"}]}"));
        assertEquals(2, list.size());
        assertEquals("اضافه شد", list.get(0).statusText());
        assertEquals("new", list.get(1).status);
    }

    @Test
    public void videoRowsAndCommentTreesAreCheckedAndBounded() throws JSONException {
        // Ids must have this 36-character form; the row with "short" is dropped.
        String id = "00000000-0000-0000-0000-000000000001";
        // A body without the videos array gives null, not an empty list.
        assertNull(Videos.parseList(new JSONObject("{}")));
        List<Videos.Video> list = Videos.parseList(new JSONObject("{\"videos\":["
                + "{\"id\":\"" + id + "\",\"title\":\" a\\nb \",\"src\":\"/media/v.mp4\",\"thumb\":\"https://x/t.jpg\",\"durationSec\":-5},"
                + "{\"id\":\"" + id + "\",\"title\":\"dup\",\"src\":\"/media/v.mp4\"},"
                + "{\"id\":\"short\",\"title\":\"t\",\"src\":\"/media/v.mp4\"},"
                + "{\"id\":\"" + id.replace('1', '2') + "\",\"title\":\"t\",\"src\":\"/media/../v.mp4\"}]}"));
        // Only the first row is kept: the second repeats its id, the third has a short id, the
        // fourth has .. in its src. The title's newline becomes a space and is trimmed; thumb ends
        // up null and the negative duration becomes -1.
        assertEquals(1, list.size());
        assertEquals("a b", list.get(0).title);
        assertNull(list.get(0).thumb);
        assertEquals(-1, list.get(0).durationSec);

        // Reply depth 12 is capped at 8; the deleted root loses its body, mine flag and likes.
        JSONObject reply = new JSONObject("{\"id\":\"" + id.replace('1', '3') + "\",\"author\":\"B\",\"body\":\"r\",\"depth\":12}");
        JSONObject root = new JSONObject("{\"comments\":[{\"id\":\"" + id + "\",\"deleted\":true,\"author\":\"A\","
                + "\"body\":\"gone\",\"mine\":true,\"likes\":4}]}");
        root.getJSONArray("comments").getJSONObject(0).put("replies", new org.json.JSONArray().put(reply));
        List<Videos.Comment> tree = Videos.parseComments(root);
        Videos.Comment gone = tree.get(0);
        assertEquals("", gone.body);
        assertFalse(gone.mine);
        assertEquals(0, gone.likes);
        assertEquals(8, gone.replies.get(0).depth);
        // The body carries no count, and total gives 1 for this tree of a deleted root with one
        // reply.
        assertEquals(1, Videos.total(root, tree));
        // find also searches replies, not only top-level comments.
        assertEquals(gone.replies.get(0), Videos.find(tree, id.replace('1', '3')));
        assertEquals("نظرت را بنویس", Videos.commentError("  "));

        long now = System.currentTimeMillis();
        Videos.Video v = list.get(0);
        // A video published 29 days ago is new unless its id is among the seen ones; at 31 days it
        // is not new.
        v.publishedAt = java.time.Instant.ofEpochMilli(now - 29L * 86_400_000L).toString();
        assertTrue(Videos.isNew(v, Collections.emptySet(), now));
        assertFalse(Videos.isNew(v, Collections.singleton(v.id), now));
        v.publishedAt = java.time.Instant.ofEpochMilli(now - 31L * 86_400_000L).toString();
        assertFalse(Videos.isNew(v, Collections.emptySet(), now));
    }

    @Test
    public void announcementsNeedIdAndTitleAndASafeButton() throws JSONException {
        // Of four rows two remain: the second repeats the trimmed id "a" and the third has no
        // title. Unknown kind promo becomes info, CRLF becomes a newline, a blank button label
        // gets a default, and the javascript: button url is dropped.
        List<Models.Announcement> list = Models.Announcement.parseList(new JSONObject("{\"announcements\":["
                + "{\"id\":\" a \",\"title\":\"T\",\"kind\":\"promo\",\"body\":\"x\\r\\ny\",\"button\":{\"url\":\"https://x.example/a\",\"label\":\" \"}},"
                + "{\"id\":\"a\",\"title\":\"again\"},{\"id\":\"b\"},{\"id\":\"c\",\"title\":\"C\",\"kind\":\"outage\","
                + "\"button\":{\"url\":\"javascript:alert(1)\",\"label\":\"go\"}}]}"));
        assertEquals(2, list.size());
        Models.Announcement a = list.get(0), c = list.get(1);
        assertEquals("a", a.id);
        assertEquals("info", a.kind);
        assertEquals("x\ny", a.body);
        assertEquals("مشاهده", a.buttonLabel);
        assertEquals("outage", c.kind);
        assertNull(c.buttonUrl);
        // With "a" seen only c is unseen.
        assertEquals(1, Models.Announcement.unseenCount(list, Collections.singleton("a")));
        // The version's space is encoded as + in the query.
        assertEquals("/api/v1/announcements?platform=android&version=5.13.0+beta", Models.Announcement.path("5.13.0 beta"));
    }

    // ---- error paths through the screens --------------------------------------------------

    @Test
    public void withoutASubscriptionTicketsOfferThePlans() throws Exception {
        // An email account with no tier and zero allowance, created on the site before logging in.
        Site.start().createAccount(null, "f-nosub@example.com", MenuSiteTest.PASSWORD, "سارا", "کریمی", null, 0, 0, 2);
        MainActivity a = MenuSiteTest.login("f-nosub@example.com");
        MenuSiteTest.open(a, Screen.TICKETS);
        // The tickets screen shows the subscription-only note and no new-ticket button, and its
        // plans link opens PLANS.
        MenuSiteTest.until(() -> Phone.shows(a, "ثبت گزارش مخصوص کاربرانی است که اشتراک خریده\u200cاند"));
        assertFalse(Phone.shows(a, "گزارش تازه"));
        Phone.tap(a, "مشاهده\u200cی اشتراک\u200cها");
        assertEquals(Screen.PLANS, a.screen);
    }

    @Test
    public void aFailedPaymentShowsTheBankNoteAndARetry() throws Exception {
        MainActivity a = MenuSiteTest.signIn("f-failed@example.com");
        MenuSiteTest.open(a, Screen.PLANS);
        // Buying opens an invoice dialog that must show 495 000 toman.
        MenuSiteTest.until(() -> Phone.shows(a, "خرید اشتراک الماس"));
        Phone.tap(a, "خرید اشتراک الماس");
        MenuSiteTest.until(() -> ShadowDialog.getLatestDialog() != null
                && MenuSiteTest.shows(MenuSiteTest.dialog(), Fmt.toman(495_000)));
        // The acceptance box starts disabled, so the test waits for it to be enabled before
        // tapping.
        MenuSiteTest.until(() -> Phone.find(MenuSiteTest.dialog(), "قوانین و مقررات را خواندم و می‌پذیرم").isEnabled());
        Phone.tap(MenuSiteTest.dialog(), "قوانین و مقررات را خواندم و می‌پذیرم");
        Phone.tap(MenuSiteTest.dialog(), "پرداخت با درگاه بانکی");
        MenuSiteTest.until(() -> Phone.shows(a, "بررسی پرداخت"));
        // The gateway is opened as a started activity whose data url ends with the payment id,
        // which the site then settles as failed.
        String url = shadowOf(a).getNextStartedActivity().getDataString();
        Site.start().shop.settle(url.substring(url.lastIndexOf('/') + 1), "failed");
        // The check now reports the failure along with the bank's refund note.
        Phone.tap(a, "بررسی پرداخت");
        MenuSiteTest.until(() -> Phone.shows(a, "پرداخت انجام نشد"));
        assertTrue(Phone.shows(a, "اگر مبلغی از حسابت کم شده، بانک حداکثر تا ۷۲ ساعت آن را برمی‌گرداند."));
        // Remembers the latest dialog so the retry must open a newer one showing the pre-invoice
        // heading.
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        Phone.tap(a, "تلاش دوباره");
        MenuSiteTest.until(() -> ShadowDialog.getLatestDialog() != first
                && MenuSiteTest.shows(MenuSiteTest.dialog(), "پیش‌فاکتور خرید"));
    }

    /**
     * Boxes an int[] into a List so assertEquals can compare it with Arrays.asList.
     */
    private static List<Integer> toList(int[] values) {
        List<Integer> out = new ArrayList<>();
        for (int v : values) out.add(v);
        return out;
    }
}
