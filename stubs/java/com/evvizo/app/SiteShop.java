/*
 * STAND-IN, not part of the app: the plans and billing part of the stand-in site (see Site.java).
 * It stands in for the site's plan catalogue (GET /api/v1/plans and the plans' pictures), the
 * purchase terms (GET /api/v1/terms), the price quote (GET /api/v1/client/pay/quote: the plan's
 * price, less its sale, less a promo code it knows, plus VAT), the payment start
 * (POST /api/v1/client/pay/start: a payment record and a gateway page on this server) and the
 * payment check (GET /api/v1/client/pay/{id}). Billing is a plain stand-in: nothing here takes
 * money, and a payment stays "pending" whatever the app does; only a test may settle it, through
 * the public settle hook, which as the bank's answer also gives the account the plan when paid.
 */
package com.evvizo.app;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.evvizo.app.SiteAuth.json;

final class SiteShop {

    static final int VAT_PERCENT = 10;
    static final int TERMS_VERSION = 3;

    public static final class Plan {
        public final String id, tier, name;
        public final long priceToman, trafficBytes;
        public final boolean unlimited;
        public final int days;
        public int discountPercent;
        public Instant discountEndsAt;
        /** The download package that comes with the plan (fast updates); 0 = none. */
        public long downloadBytes;

        Plan(String id, String tier, String name, long priceToman, long trafficBytes, boolean unlimited, int days) {
            this.id = id;
            this.tier = tier;
            this.name = name;
            this.priceToman = priceToman;
            this.trafficBytes = trafficBytes;
            this.unlimited = unlimited;
            this.days = days;
        }

        /** The price after the plan's own sale, while it runs. */
        long finalPrice() {
            boolean sale = discountPercent > 0 && (discountEndsAt == null || Instant.now().isBefore(discountEndsAt));
            return sale ? priceToman * (100 - discountPercent) / 100 : priceToman;
        }
    }

    public static final class Payment {
        public final String id = UUID.randomUUID().toString();
        public final String accountId, planId;
        public final long amountToman;
        public String status = "pending";
        public String refNumber;

        Payment(String accountId, String planId, long amountToman) {
            this.accountId = accountId;
            this.planId = planId;
            this.amountToman = amountToman;
        }
    }

    private final Site s;
    public final List<Plan> plans = new ArrayList<>();
    /** Promo codes the site knows: code -> percent off. */
    public final Map<String, Integer> codes = new LinkedHashMap<>();
    public final Map<String, Payment> payments = new LinkedHashMap<>();

    SiteShop(Site site) {
        s = site;
        plans.add(new Plan(s.tierPlans.get("bronze"), "bronze", "برنزی", 100_000, 20L << 30, false, 30));
        plans.add(new Plan(s.tierPlans.get("silver"), "silver", "نقره‌ای", 180_000, 50L << 30, false, 30));
        Plan gold = new Plan(s.tierPlans.get("gold"), "gold", "طلایی", 290_000, 120L << 30, false, 30);
        gold.discountPercent = 15;
        gold.discountEndsAt = SiteKit.now().plus(7, ChronoUnit.DAYS);
        plans.add(gold);
        Plan diamond = new Plan(s.tierPlans.get("diamond"), "diamond", "الماس", 450_000, 0, true, 30);
        diamond.downloadBytes = 100L << 30;
        plans.add(diamond);
        codes.put("GAMER20", 20);
        s.route("GET", "/api/v1/plans", this::planList);
        s.route("GET", "/media/plans/{name}", this::planPicture);
        s.route("GET", "/api/v1/terms", r -> terms());
        s.route("GET", "/api/v1/client/pay/quote", this::quote);
        s.route("POST", "/api/v1/client/pay/start", this::start);
        s.route("GET", "/api/v1/client/pay/{id}", this::check);
        s.route("GET", "/gateway/{id}", this::gateway);
    }

    private Object planList(Site.Req r) {
        JSONArray rows = new JSONArray();
        for (Plan p : plans) {
            rows.put(json("id", p.id, "slug", p.tier, "name", p.name, "tier", p.tier, "priceToman", p.priceToman,
                    "trafficBytes", p.trafficBytes, "unlimited", p.unlimited, "days", p.days,
                    "description", p.unlimited ? "حجم بدون سقف برای بازی و آپدیت‌ها." : "",
                    "imageUrl", Site.BASE + "/media/plans/" + p.tier + ".png", "color", null,
                    "discountPercent", p.discountPercent, "finalPriceToman", p.finalPrice(),
                    "discountEndsAt", SiteKit.iso(p.discountEndsAt), "scope", "game"));
        }
        return json("purchaseEnabled", true, "termsUrl", Site.BASE + "/terms#subscription",
                "vatPercent", VAT_PERCENT, "plans", rows);
    }

    /** A card-wide picture in the tier's colour (PNG). */
    private Object planPicture(Site.Req r) throws Site.Fail {
        int rank = SiteKit.tierRank(r.param(0).replace(".png", ""));
        if (rank == 0 || !r.param(0).endsWith(".png")) throw Site.Fail.of(404, "not_found", "پیدا نشد.", null);
        int[] colors = {0, 0xCD8B4E, 0xC5CCD6, 0xF5C451, 0xB9E6FF};
        return new Site.Reply(200, "image/png", SiteMedia.picture(480, 160, colors[rank], "png"));
    }

    private static JSONObject terms() {
        return json("terms", json("version", TERMS_VERSION, "updated", "۱۴۰۴/۰۱/۱۵", "sections", new JSONArray()
                .put(section("use", "استفاده از سرویس",
                        "سرویس برای بهتر کردن اتصال بازی است، نه اینترنت عمومی؛ با سوءاستفاده حساب بسته می‌شود.",
                        "هر اشتراک برای تعداد دستگاهی است که در حسابت نوشته شده."))
                .put(section("payment", "پرداخت",
                        "پرداخت از درگاه بانکی انجام می‌شود و اشتراک بعد از پرداخت موفق فعال می‌شود."))
                .put(section("refund", "بازگشت وجه",
                        "اگر پرداخت ناموفق بود و مبلغی کم شد، بانک تا ۷۲ ساعت آن را برمی‌گرداند."))));
    }

    private static JSONObject section(String id, String title, String... paragraphs) {
        JSONArray p = new JSONArray();
        for (String text : paragraphs) p.put(text);
        return json("id", id, "title", title, "paragraphs", p);
    }

    private Plan plan(String id) throws Site.Fail {
        for (Plan p : plans) if (p.id.equals(id)) return p;
        throw Site.Fail.of(404, "not_found", "این اشتراک پیدا نشد؛ فهرست اشتراک‌ها را دوباره باز کن.", null);
    }

    /** The price of a plan with a code (null or unknown: none), as the quote reply. */
    private JSONObject price(Plan p, String typed) {
        String code = typed == null ? "" : typed.trim().toUpperCase(Locale.ROOT);
        Integer percent = codes.get(code);
        long afterSale = p.finalPrice();
        long codeOff = percent == null ? 0 : afterSale * percent / 100;
        long subtotal = afterSale - codeOff;
        long vat = subtotal * VAT_PERCENT / 100;
        return json("planId", p.id, "planName", p.name, "trafficBytes", p.trafficBytes, "unlimited", p.unlimited,
                "days", p.days, "listPriceToman", p.priceToman,
                "planDiscountPercent", afterSale < p.priceToman ? p.discountPercent : 0,
                "planDiscountToman", p.priceToman - afterSale,
                "code", percent == null ? null : code,
                "codeNote", percent == null && !code.isEmpty() ? "این کد تخفیف معتبر نیست." : null,
                "codePercent", percent == null ? 0 : percent, "codeDiscountToman", codeOff,
                "subtotalToman", subtotal, "vatPercent", VAT_PERCENT, "vatToman", vat, "totalToman", subtotal + vat);
    }

    private Object quote(Site.Req r) throws Site.Fail {
        r.session();
        return price(plan(r.query.get("planId")), r.query.get("code"));
    }

    private Object start(Site.Req r) throws Site.Fail {
        Site.Account a = r.account();
        Plan p = plan(r.text("planId"));
        Payment pay = new Payment(a.id, p.id, price(p, r.text("code")).optLong("totalToman"));
        payments.put(pay.id, pay);
        return json("paymentId", pay.id, "url", Site.BASE + "/gateway/" + pay.id);
    }

    private Object check(Site.Req r) throws Site.Fail {
        Site.Account a = r.account();
        Payment pay = payments.get(r.param(0));
        if (pay == null || !pay.accountId.equals(a.id))
            throw Site.Fail.of(404, "not_found", "این پرداخت پیدا نشد.", null);
        return json("payment", json("id", pay.id, "status", pay.status, "planName", plan(pay.planId).name,
                "amountToman", pay.amountToman, "refNumber", pay.refNumber));
    }

    /** The page the gateway url opens: the invoice, with no way to pay (a stand-in takes no money). */
    private Object gateway(Site.Req r) throws Site.Fail {
        Payment pay = payments.get(r.param(0));
        if (pay == null) throw Site.Fail.of(404, "not_found", "این پرداخت پیدا نشد.", null);
        String page = "<!doctype html><meta charset=utf-8><body dir=rtl><h1>درگاه پرداخت (جایگزین آزمایشی)</h1><p>"
                + plan(pay.planId).name + " · " + SiteKit.fa(pay.amountToman) + " تومان</p><p>وضعیت: " + pay.status
                + "</p></body>";
        return new Site.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Test hook, the bank's answer: status "paid" or "failed". A paid plan is added to an active
     * package (its traffic and days, the higher tier kept), or starts a new package.
     */
    public void settle(String paymentId, String status) {
        synchronized (s) {
            Payment pay = payments.get(paymentId);
            if (pay == null || !"pending".equals(pay.status)) throw new IllegalStateException("no pending payment " + paymentId);
            pay.status = "paid".equals(status) ? "paid" : "failed";
            if (!"paid".equals(pay.status)) return;
            pay.refNumber = s.digits(12);
            Site.Account a = s.accounts.get(pay.accountId);
            Plan p;
            try {
                p = plan(pay.planId);
            } catch (Site.Fail gone) {
                throw new IllegalStateException(gone);
            }
            if ("active".equals(Site.trafficStatus(a))) {
                Instant until = (a.expiresAt == null ? SiteKit.now() : a.expiresAt).plus(p.days, ChronoUnit.DAYS);
                if (SiteKit.tierRank(p.tier) > SiteKit.tierRank(a.tier)) s.subscribe(a, p.tier, a.totalBytes, a.usedBytes);
                a.totalBytes += p.trafficBytes;
                a.expiresAt = until;
                a.unlimited |= p.unlimited;
            } else {
                s.subscribe(a, p.tier, p.trafficBytes, 0);
                a.expiresAt = a.periodStartsAt.plus(p.days, ChronoUnit.DAYS);
                a.unlimited = p.unlimited;
                a.downloadBytes = 0;
            }
            a.downloadBytes += p.downloadBytes;
            if (p.downloadBytes > 0) a.downloadExpiresAt = a.expiresAt;
        }
    }
}
