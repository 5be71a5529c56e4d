/*
 * Builds the plans, support-ticket, game-request and announcement screens into the activity's
 * shared column. Each build method lays out its views, shows a cached or seeded state where it has
 * one, then fetches over Api on activity.bg and posts the result back through activity.main. Every
 * posted result first checks activity.screen (and, for threads, the ticket id), so a reply that
 * lands after the user has moved on draws nothing. Both ticket forms share one image tray:
 * pickImages and onImagesPicked feed compressed bytes through the single COMPRESS thread into
 * pending and pendingPreviews, and renderPending redraws the tray. The open thread lives in
 * threadId and thread, which openThread sets and refreshThread and tickThread renew.
 */
package com.evvizo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The support and commerce screens of the client area: plans, tickets, game requests and the
 * announcement feed. Each fetches over the API, renders into the shared column, and shows a
 * Persian message instead of crashing when something fails.
 */
final class MoreScreens {
  /**
   * The host activity. Every screen here adds its views through it, runs network calls on its bg
   * executor and posts results back through its main handler.
   */
  private final MainActivity activity;
  /**
   * Taken once from activity.ui in the constructor, so activity.ui must already be set when this
   * object is created.
   */
  private final Ui ui;

  MoreScreens(MainActivity activity) {
    this.activity = activity;
    this.ui = activity.ui;
  }

  // ---- purchase ------------------------------------------------------------

  static final String INTRO =
      "اگر در اتصال، لگ، خرید یا خود بازی مشکلی داری، این\u200cجا گزارش بده تا بررسی کنیم؛"
          + " می\u200cتوانی عکس صفحه هم بفرستی.";
  static final String PLANS_INTRO =
      "با خرید اشتراک، حجم و مهلت بیشتری برای بازی می\u200cگیری. اشتراک\u200cهای نامحدود"
          + " دانلود سریع آپدیت\u200cها را هم دارند.";

  /** Subscription card on Home, with a button to the plan catalogue. */
  View subscriptionCard(Models.Account account) {
    // The subscription is read without a null check, so callers must pass an account that carries
    // one.
    Models.Subscription sub = account.subscription;
    LinearLayout card = ui.card();
    LinearLayout head = ui.hbox();
    // Active plans are coloured by tier through tierColor, with unknown tiers falling back to
    // teal; inactive ones go muted. The same tint serves the icon and the tier chip, so the header
    // stays one colour.
    int tint = sub.active ? tierColor(sub.planTier) : Ui.MUTED;
    head.addView(ui.icon(sub.active ? tierIcon(sub.planTier) : R.drawable.ic_crown, tint, 20));
    // An active plan with no name still gets the plain title rather than a format with a null in
    // it.
    TextView title = ui.title(sub.active && sub.planName != null
        ? L.f("اشتراک {0}", sub.planName) : L.t("اشتراک"));
    title.setPadding(ui.dp(10), 0, 0, 0);
    head.addView(title, Ui.weight1());
    if (sub.active) head.addView(chip(Models.tierName(sub.planTier), tint), Ui.wrap());
    card.addView(head, Ui.match());

    String body;
    // Three cases: a running subscription, a past subscriber whose plan has lapsed (subscriber set
    // but not active), and an account that never subscribed.
    if (sub.active) {
      // A non-positive stamp from parseIso is treated as a missing expiry, so the body falls back
      // to the bare active label instead of a countdown.
      long exp = Fmt.parseIso(sub.expiresAt);
      body = exp > 0
          ? L.f("فعال تا {0}",
              Fmt.until(exp, System.currentTimeMillis(), TimeZone.getDefault()))
          : L.t("فعال");
      // With no traffic limit, the unlimited label is prefixed with a " · " separator, giving for
      // example "unlimited · active until …".
      if (account.noTrafficLimit()) body = L.t("حجم نامحدود") + " · " + body;
    } else if (sub.subscriber) {
      body = L.t("اشتراکت تمام شده؛ برای ادامه یک پلن تازه بگیر.");
    } else {
      body = L.t("هنوز اشتراکی نخریده\u200cای. با اشتراک، حجم و مهلت بیشتری برای بازی داری.");
    }
    card.addView(ui.sub(body), ui.marginTop(6));

    // Inactive accounts get the browse label. A diamond tier gets the renew label, and any other
    // active tier gets the upgrade label. All three open the same PLANS screen.
    TextView button = ui.button(
        L.t(!sub.active ? "مشاهده\u200cی اشتراک\u200cها"
            : ("diamond".equals(sub.planTier) ? "تمدید پلن" : "ارتقای پلن")),
        R.drawable.ic_crown, false);
    button.setOnClickListener(view -> activity.go(MainActivity.Screen.PLANS));
    card.addView(button, ui.marginTop(10));
    return card;
  }

  void buildPlans() {
    // The root column is attached to activity.purchase before any plan card exists. The cards' buy
    // buttons later hand their plan to activity.purchase.buy.
    LinearLayout root = ui.vbox();
    activity.add(root);
    activity.purchase.attach(root);

    // A fresh account's download invite leads the screen when it is not shared yet.
    Models.Account account =
        "account".equals(activity.store.mode()) ? activity.account : null;
    // The invite appears only in account mode, and only when the account carries a download that
    // is not yet shared. Guest modes never see it.
    boolean invite = account != null && account.download != null && !account.download.shared;
    // Added right after the purchase root and before the intro, so it leads the screen. The intro
    // then takes a 12 margin only when the invite sits above it.
    if (invite) activity.add(activity.downloadCard(account.download, true), 0);

    activity.add(
        ui.sub(
            L.t("با خرید اشتراک، حجم و مهلت بیشتری برای بازی می\u200cگیری. اشتراک\u200cهای نامحدود دانلود سریع آپدیت\u200cها را هم دارند.")),
        invite ? 12 : 0);
    // box holds the plan cards and the VAT note. info holds the terms card. renderPlans clears and
    // refills both, so a later render replaces the earlier one.
    LinearLayout box = ui.vbox(); // plan cards — replaced wholesale on refresh
    activity.add(box, 8);
    LinearLayout info = ui.vbox(); // terms card
    activity.add(info, 4);

    Models.Plans cached = null;
    // A cached catalogue that fails to parse is dropped silently, and the screen falls back to the
    // loading line until the network answers.
    try {
      String raw = activity.store.cachedPlans();
      if (raw != null) cached = Models.Plans.parse(new JSONObject(raw));
    } catch (Exception ignored) {}
    if (cached != null) renderPlans(box, info, cached, false);
    else {
      box.addView(loading(L.t("در حال گرفتن پلن\u200cها…")), Ui.match());
    }

    // The fetch always runs, even when the cache was shown, so a cached list is a quick first
    // paint that the fresh one then replaces in place.
    activity.bg.execute(
        () -> {
          try {
            JSONObject raw =
                Api.call(activity.store, "GET", "/api/v1/plans", null, null);
            Models.Plans fresh = Models.Plans.parse(raw);
            // The raw JSON is cached only after it parses, so a malformed response never
            // overwrites a good cached catalogue.
            activity.store.setCachedPlans(raw.toString());
            activity.main.post(
                () -> {
                  // box and info were captured from this build. If the user has left PLANS, the
                  // fresh list is still cached but not drawn into views that are gone.
                  if (activity.screen != MainActivity.Screen.PLANS) return;
                  renderPlans(box, info, fresh, false);
                });
          } catch (Api.Error e) {
            final String message = e.getMessage();
            activity.main.post(
                () -> {
                  if (activity.screen != MainActivity.Screen.PLANS) return;
                  // Only the loading line on screen → replace it with the error; otherwise the
                  // cached list stays and a toast reports the failed refresh.
                  if (box.getChildCount() == 1 && box.getChildAt(0) instanceof TextView) {
                    box.removeAllViews();
                    box.addView(loading(message), Ui.match());
                  } else activity.toast(message);
                });
          } catch (Exception ignored) {
            // Any other failure, such as a parse error, only shows a toast. Whatever the box shows
            // (cache or loading line) stays as it is.
            activity.main.post(
                () -> activity.toast(L.t("پلن\u200cها خوانده نشد")));
          }
        });
  }

  /** Fills both Plans regions from one catalogue; called again whenever a fresh list lands. */
  private void renderPlans(LinearLayout box, LinearLayout info, Models.Plans plans, boolean unused) {
    // Cleared first, because renderPlans runs once for the cache and again for the fresh list.
    // Without the clear the cards would be listed twice.
    box.removeAllViews();
    // Only the plans returned by gamePlans() get cards. If none come back, the status line stands
    // in for the list.
    List<Models.Plan> list = plans.gamePlans();
    if (list.isEmpty()) box.addView(
        loading(L.t("فعلاً پلنی تعریف نشده.")), Ui.match());
    for (Models.Plan plan : list) {
      // Every card receives the catalogue-wide purchaseEnabled flag. When purchases are off, every
      // buy button is disabled together.
      box.addView(planCard(plan, plans.purchaseEnabled), ui.marginTop(10));
    }
    // The VAT note describes the prices on screen, so an empty list shows no note.
    String vat = list.isEmpty() ? null : plans.vatNote();
    if (vat != null) {
      box.addView(ui.text(vat, 12.5f, Ui.MUTED, 0), ui.marginTop(10));
    }

    info.removeAllViews();
    // The terms card also depends on purchaseEnabled, because its third point switches between the
    // payment note and the not-yet-available note.
    info.addView(termsCard(plans.termsUrl, plans.purchaseEnabled), ui.marginTop(16));
  }

  private View planCard(Models.Plan plan, boolean purchaseEnabled) {
    // Metal.of picks the card's colours from the plan's colour and tier. fg is its text colour,
    // and every label, chip and icon on the card uses it, so contrast follows the metal.
    Metal metal = Metal.of(plan.color, plan.tier);
    int fg = metal.text;
    // Only tiers that Models.diamond accepts get the gem glyph ahead of the name.
    boolean gem = Models.diamond(plan.tier);
    LinearLayout card = new MetalCard(activity, metal, ui.dp(20));
    card.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
    // The image leads the card when the plan has a safe one.
    if (plan.imageUrl != null && Models.safeMediaUrl(plan.imageUrl, false)) {
      ImageView hero = new ImageView(activity);
      hero.setAdjustViewBounds(true);
      hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // With adjustViewBounds on, the view keeps the image's aspect ratio. The 180dp cap stops a
      // tall image from pushing the price off screen; CENTER_CROP fills the clipped frame.
      hero.setMaxHeight(ui.dp(180));
      hero.setContentDescription(plan.name);
      LinearLayout.LayoutParams heroParams = Ui.match();
      heroParams.bottomMargin = ui.dp(12);
      card.addView(hero, heroParams);
      // Screen width as the decode target: the image is card-wide.
      ImageLoader.load(
          activity, plan.imageUrl, hero, activity.getResources().getDisplayMetrics().widthPixels);
    }
    LinearLayout head = ui.hbox();
    if (gem) {
      ImageView gemIcon = ui.icon(R.drawable.ic_gem, fg, 22);
      // The layout params set by ui.icon (its size) are reused, and only an end margin is added.
      // The cast relies on ui.icon having set LinearLayout params.
      LinearLayout.LayoutParams gemParams = (LinearLayout.LayoutParams) gemIcon.getLayoutParams();
      gemParams.setMarginEnd(ui.dp(8));
      head.addView(gemIcon, gemParams);
    }
    head.addView(ui.text(plan.name, 19, fg, 2), Ui.weight1());
    head.addView(chip(Models.tierName(plan.tier), fg), Ui.wrap());
    card.addView(head, Ui.match());

    // onSale is evaluated against the current time when the card is built. A sale that ends while
    // the screen is open keeps its sale layout until the next render.
    if (plan.onSale(System.currentTimeMillis())) {
      // Sale layout: the final price, the crossed-out original and the badge.
      LinearLayout priceRow = ui.hbox();
      priceRow.setGravity(Gravity.START | Gravity.BOTTOM);
      priceRow.addView(
          ui.text(Fmt.toman(plan.finalPriceToman), 24, fg, 2), Ui.wrap());
      TextView before = ui.text(Fmt.toman(plan.priceToman), 14, fg, 0);
      // The strike-through flag is ORed into the existing paint flags, so flags already set on the
      // text are kept.
      before.setPaintFlags(before.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      // Strike-through is not spoken by screen readers, so the description names this figure as
      // the undiscounted price.
      before.setContentDescription(
          L.f("قیمت بدون تخفیف {0}", Fmt.toman(plan.priceToman)));
      LinearLayout.LayoutParams beforeParams = Ui.wrap();
      beforeParams.setMarginStart(ui.dp(10));
      priceRow.addView(before, beforeParams);
      card.addView(priceRow, ui.marginTop(6));

      LinearLayout badgeRow = ui.hbox();
      badgeRow.addView(chip(plan.saleBadge(), fg), Ui.wrap());
      // The sale's end is formatted in the fixed Asia/Tehran zone, while the other dates in this
      // file use the device's default zone. A null result leaves the badge row with just the
      // badge.
      String saleEnds = plan.saleEnds(TimeZone.getTimeZone("Asia/Tehran"));
      if (saleEnds != null) {
        TextView ends = ui.text(saleEnds, 12.5f, fg, 1);
        LinearLayout.LayoutParams endsParams = Ui.weight1();
        endsParams.setMarginStart(ui.dp(8));
        badgeRow.addView(ends, endsParams);
      }
      card.addView(badgeRow, ui.marginTop(6));
    } else {
      // Without a sale, a price of zero or less shows the free label. For example, priceToman 0
      // prints that label rather than a formatted zero.
      card.addView(
          ui.text(
              plan.priceToman > 0 ? Fmt.toman(plan.priceToman) : L.t("رایگان"),
              24,
              fg,
              2),
          ui.marginTop(6));
    }
    card.addView(
        ui.text(plan.facts(), 14, fg, 1), ui.marginTop(4));
    // Unlimited plans add the fast-update download line with its icon, in the same fg colour.
    if (plan.unlimited) {
      LinearLayout speedRow = ui.hbox();
      speedRow.addView(ui.icon(R.drawable.ic_download, fg, 16));
      TextView speedText =
          ui.text(L.t("دانلود سریع آپدیت\u200cها"), 13, fg, 1);
      speedText.setPadding(ui.dp(6), 0, 0, 0);
      speedRow.addView(speedText, Ui.weight1());
      card.addView(speedRow, ui.marginTop(4));
    }
    // The description is trimmed before it is checked and shown, so a whitespace-only description
    // adds nothing. The field is dereferenced, so it must be non-null.
    if (!plan.description.trim().isEmpty()) {
      card.addView(
          ui.text(plan.description.trim(), 13.5f, fg, 0), ui.marginTop(8));
    }

    LinearLayout actionRow = ui.hbox();
    // The buy button contrasts with the metal: dark fill and white ink on a dark metal,
    // white fill and dark ink otherwise.
    TextView buy = ui.oneLine(ui.button(
        !purchaseEnabled ? L.t("خرید") : L.f("خرید اشتراک {0}", plan.name),
        tierIcon(plan.tier), purchaseEnabled));
    // buyFill and buyInk are swapped from the same pair of colours, so whichever fill the metal
    // gets, the ink is its opposite.
    int buyFill = metal.dark ? 0xFF101014 : 0xFFFFFFFF;
    int buyInk = metal.dark ? 0xFFFFFFFF : 0xFF101014;
    // The grey ripple is drawn over the rounded fill. With a null mask, the ripple is bounded by
    // that fill's own shape.
    buy.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x40808080), ui.rounded(buyFill, 0, 14), null));
    buy.setTextColor(buyInk);
    // Index 0 of the relative compound drawables is the start icon that ui.button set. Tinting it
    // to buyInk keeps the icon the same colour as the label. It is null if no start icon was set.
    Drawable leadingIcon = buy.getCompoundDrawablesRelative()[0];
    if (leadingIcon != null) leadingIcon.setTint(buyInk);
    // Each card has its own error line. It is coloured fg and bold for legibility on the metal,
    // and it is a polite live region, so a purchase failure written into it is announced.
    TextView error = errorText();
    error.setTextColor(fg);
    error.setTypeface(ui.bold);
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    if (purchaseEnabled) {
      // The button and the error line go along with the plan, so activity.purchase.buy can update
      // this card's own button and error line.
      buy.setOnClickListener(view -> activity.purchase.buy(plan, buy, error));
    } else {
      // When purchases are off, the button stays visible but dimmed to 0.55 alpha, and its
      // description tells screen readers the feature is coming. A separate chip follows it.
      buy.setEnabled(false);
      buy.setAlpha(0.55f);
      buy.setContentDescription(L.t("خرید (به\u200cزودی)"));
    }
    actionRow.addView(buy, Ui.weight1());
    if (!purchaseEnabled) {
      TextView soon = chip(L.t("به\u200cزودی"), fg);
      LinearLayout.LayoutParams soonParams = Ui.wrap();
      soonParams.setMarginStart(ui.dp(10));
      actionRow.addView(soon, soonParams);
    }
    card.addView(actionRow, ui.marginTop(14));
    card.addView(error, ui.marginTop(8));

    return card;
  }

  /** Summary of the purchase terms, with a link to the full terms page. */
  private View termsCard(String termsUrl, boolean purchaseEnabled) {
    LinearLayout card = ui.card();
    card.addView(ui.title(L.t("قوانین خرید اشتراک (خلاصه)")));
    // The first two points are fixed. The third depends on purchaseEnabled: it is the
    // payment-gateway note when buying is on, and the not-yet-possible note when it is off.
    String[] points = {
        L.t("ای بوستر بهینه\u200cساز اتصال بازی است، نه اینترنت عمومی؛ با هر نوع سوءاستفاده حساب کاربری مسدود می\u200cشود."),
        L.t("اگر شرایط کشور پیچیده شود و اینترنت قطعی سراسری داشته باشد، سرویس ما هم قطع می\u200cشود؛ به\u200cمحض بازگشت شرایط عادی، ادامه\u200cی اشتراکت را داری."),
        purchaseEnabled
            ? L.t("پرداخت از درگاه امن بانکی انجام می\u200cشود و اشتراک بلافاصله بعد از پرداخت موفق فعال می\u200cشود.")
            : L.t("خرید فعلاً ممکن نیست (به\u200cزودی).")
    };
    for (String point : points) {
      LinearLayout line = ui.hbox();
      line.setGravity(Gravity.TOP);
      TextView bullet = ui.text("•", 15, Ui.TEAL, 2);
      bullet.setPadding(0, 0, ui.dp(8), 0);
      line.addView(bullet, Ui.wrap());
      line.addView(ui.text(point, 13.5f, Ui.MUTED, 0), Ui.weight1());
      card.addView(line, ui.marginTop(8));
    }
    TextView link = ui.link(L.t("قوانین و مقررات خرید اشتراک"));
    // An unsafe or missing link from the server falls back to the site's own terms page.
    String url = termsUrl == null || !Models.safeMediaUrl(termsUrl, false)
        ? activity.site("/terms#subscription") : termsUrl;
    // The link opens whichever URL was chosen above. The server's termsUrl is used only when it
    // passes safeMediaUrl.
    link.setOnClickListener(view -> activity.open(url));
    card.addView(link, ui.marginTop(6));
    return card;
  }

  /**
   * String comparisons start from the literal, so a null tier never throws. Any tier not matched
   * here falls to the teal default.
   */
  static int tierColor(String tier) {
    if ("diamond".equals(tier)) return DIAMOND;
    if ("gold".equals(tier)) return GOLD;
    if ("silver".equals(tier)) return SILVER;
    if ("bronze".equals(tier)) return BRONZE;
    return Ui.TEAL;
  }

  /**
   * DIAMOND is package-visible while the other tier colours are private, so code outside this
   * class can reuse the diamond colour.
   */
  static final int DIAMOND = 0xFFB9E6FF;

  private static final int GOLD = 0xFFF5C451;
  private static final int SILVER = 0xFFC5CCD6;
  private static final int BRONZE = 0xFFCD8B4E;

  // One daemon thread keeps image compression off the UI thread and serial.
  private static final ExecutorService COMPRESS =
      Executors.newSingleThreadExecutor(
          runner -> {
            // The named daemon thread does not keep the process alive. The single-thread executor
            // takes the queued images one at a time, in the order they were picked.
            Thread thread = new Thread(runner, "compress");
            thread.setDaemon(true);
            return thread;
          });

  /** A small label on a translucent tint of its own colour. */
  private TextView chip(String label, int color) {
    // The chip's text takes the colour as given. The fill and border are built from the same
    // colour with a different alpha byte.
    TextView chip = ui.text(label, 12, color, 1);
    chip.setPadding(ui.dp(10), ui.dp(3), ui.dp(10), ui.dp(3));
    // Masking with 0xFFFFFF drops the input's alpha and keeps its RGB, which is then ORed with a
    // new alpha. For example, 0xFFF5C451 becomes a fill of 0x26F5C451 and a border of 0x66F5C451.
    chip.setBackground(ui.rounded(0x26000000 | (color & 0xFFFFFF), 0x66000000 | (color & 0xFFFFFF), 20));
    return chip;
  }

  /** An error line in the error colour, hidden until {@link #showError} fills it. */
  private TextView errorText() {
    // The line starts empty and GONE, so it takes no space in the layout until showError writes
    // into it.
    TextView error = ui.text("", 13.5f, Ui.ERR, 0);
    error.setVisibility(View.GONE);
    return error;
  }

  /**
   * The error line is made visible here and hidden again only by callers setting it to GONE, for
   * example the text watchers on the form fields or the start of a new send.
   */
  private static void showError(TextView error, String message) {
    error.setText(message);
    error.setVisibility(View.VISIBLE);
  }

  /** A centred, padded status line (loading, empty or error). */
  private TextView loading(String text) {
    // The same centred line serves loading, empty and error states. That is why buildPlans can
    // treat "a single TextView in the box" as meaning no list has been drawn yet.
    TextView view = ui.sub(text);
    view.setGravity(Gravity.CENTER);
    view.setPadding(0, ui.dp(24), 0, ui.dp(24));
    return view;
  }

  static int tierIcon(String tier) {
    // Diamond tiers get the gem, and every other tier, including unknown or null ones, gets the
    // crown.
    return Models.diamond(tier) ? R.drawable.ic_gem : R.drawable.ic_crown;
  }

  // ---- tickets -------------------------------------------------------------

  /** The locked placeholder shown when not signed in with an account; null otherwise. */
  private View ticketGate() {
    // Returns null in account mode, so buildTickets, buildTicketNew and buildTicket carry on. Any
    // other mode gets the locked card, and those methods stop after adding it.
    if ("account".equals(activity.store.mode())) return null;
    LinearLayout card = ui.card();
    card.addView(
        ui.row(
            R.drawable.ic_lock,
            L.t("گزارش مشکل برای حساب\u200cهای کاربری است"),
            ui.sub(L.t("با حساب کاربری\u200cات وارد شو تا مشکلت را برای ما بفرستی.")),
            null));
    return card;
  }

  /** The gate for a signed-in non-subscriber: explanation plus the way to subscribe. */
  private View subscriberOnly() {
    // The card is shown when the server refuses with subscription_required. Its button leads to
    // the PLANS screen.
    LinearLayout card = ui.card();
    card.addView(
        ui.row(
            R.drawable.ic_lock,
            L.t("ثبت گزارش مخصوص کاربرانی است که اشتراک خریده\u200cاند"),
            ui.sub(L.t("با خرید یکی از اشتراک\u200cها، مشکلت را از اینجا مستقیم برای پشتیبانی بفرست.")),
            null));
    TextView plans = ui.button(L.t("مشاهده\u200cی اشتراک\u200cها"), R.drawable.ic_crown, true);
    plans.setOnClickListener(view -> activity.go(MainActivity.Screen.PLANS));
    card.addView(plans, ui.marginTop(12));
    return card;
  }

  void buildTickets() {
    // Without an account, the gate card is the whole screen, and no request is made.
    View gate = ticketGate();
    if (gate != null) {
      activity.add(gate);
      return;
    }
    activity.add(
        ui
            .sub(L.t(INTRO)));
    // Two layers: the button section on top and the list below, each rebuilt on its own.
    LinearLayout listBox = ui.vbox();
    // listBox is added first, so the new-ticket button sits above the list. Each box is cleared
    // and refilled on its own by renderTickets.
    activity.add(listBox, 12);
    LinearLayout box = ui.vbox();
    activity.add(box, 12);
    box.addView(loading(L.t("در حال گرفتن گزارش\u200cها…")), Ui.match());
    // The token is read on the main thread before the hand-off, so the worker uses the session
    // that was current when the screen was built.
    String token = activity.store.token();
    activity.bg.execute(
        () -> {
          try {
            JSONObject raw =
                Api.call(activity.store, "GET", "/api/v1/client/tickets", null, token);
            Models.TicketList list = Models.TicketList.parse(raw);
            activity.main.post(
                () -> {
                  // The render runs only while TICKETS is still the current screen. Otherwise the
                  // result is dropped.
                  if (activity.screen == MainActivity.Screen.TICKETS) renderTickets(listBox, box, list);
                });
          } catch (Api.Error e) {
            activity.main.post(
                () -> {
                  if (activity.screen != MainActivity.Screen.TICKETS) return;
                  // An unauthorized error ends the session. subscription_required swaps the
                  // loading line for the subscriber card, and any other error shows its message
                  // there. listBox stays empty in all of these cases, so no new-ticket button
                  // appears.
                  if (e.unauthorized()) activity.sessionGone();
                  else {
                    box.removeAllViews();
                    box.addView(
                        "subscription_required".equals(e.code)
                            ? subscriberOnly() : loading(e.getMessage()),
                        Ui.match());
                  }
                });
          } catch (Exception ignored) {
            // An unexpected failure only shows a toast, and the loading line stays in place.
            activity.main.post(() -> activity.toast(L.t("گزارش\u200cها خوانده نشد")));
          }
        });
  }

  private void renderTickets(LinearLayout listBox, LinearLayout box, Models.TicketList list) {
    listBox.removeAllViews();
    // The new-ticket button is always drawn. When canCreate is false it is disabled, dimmed to
    // 0.55 alpha, and followed by the explanation line.
    TextView fresh = ui.button(L.t("گزارش تازه"), R.drawable.ic_plus, true);
    if (list.canCreate) {
      fresh.setOnClickListener(view -> activity.go(MainActivity.Screen.TICKET_NEW));
    } else {
      fresh.setEnabled(false);
      fresh.setAlpha(0.55f);
    }
    listBox.addView(fresh, Ui.match());
    if (!list.canCreate) {
      listBox.addView(
          ui.sub(L.t("حداکثر ۵ گزارش باز می\u200cتوانی داشته باشی؛ یکی را ببند یا منتظر پاسخ بمان.")), ui.marginTop(6));
    }
    box.removeAllViews();
    // An empty list shows the empty line and returns before activity.ticketsLoaded, so the
    // activity is only given a non-empty list.
    if (list.tickets.isEmpty()) {
      box.addView(loading(L.t("هنوز گزارشی نفرستاده\u200cای.")), Ui.match());
      return;
    }
    activity.ticketsLoaded(list.tickets);
    // The seen-answer set and the clock are read once for the whole loop, so every row is judged
    // against the same instant.
    Set<String> seen = activity.store.seenAnswers();
    long now = System.currentTimeMillis();
    LinearLayout listCard = ui.card();
    boolean first = true;
    for (Models.Ticket ticket : list.tickets) {
      // The first flag puts a divider between rows but never above the first one.
      if (!first) listCard.addView(ui.divider());
      first = false;
      // A timestamp that does not parse leaves the date line blank rather than showing a wrong
      // date.
      long stamp = Fmt.parseIso(ticket.lastMessageAt);
      TextView date =
          ui.sub(
              stamp > 0 ? L.f("آخرین پیام: {0}", Fmt.jalaliDateTime(stamp, TimeZone.getDefault())) : "");
      // An unread answer takes the status chip's place, on a teal tint.
      boolean unread = Inbox.isUnread(ticket, seen, now);
      TextView badge = chip(unread ? L.t("جواب تازه") : ticket.statusText(),
          unread ? Ui.TEAL : statusColor(ticket.status));
      // For an unread answer, the chip's usual tinted background is replaced by a teal fill with a
      // teal border.
      if (unread) badge.setBackground(ui.rounded(0x3342DABC, Ui.TEAL, 20));
      LinearLayout row =
          ui.row(R.drawable.ic_message, ticket.subject, date, badge);
      row.setBackground(
          new RippleDrawable(
              ColorStateList.valueOf(0x22FFFFFF), null, ui.rounded(0xFFFFFFFF, 0, 10)));
      // No seed thread is passed, so the thread screen shows its loading line until refreshThread
      // returns.
      row.setOnClickListener(view -> openThread(ticket.id, null));
      listCard.addView(row, Ui.match());
    }
    box.addView(listCard, Ui.match());
  }

  static int statusColor(String status) {
    // answered maps to ON and closed to FAINT; every other status falls to the blue default.
    // renderThread compares against FAINT to spot closed tickets.
    if ("answered".equals(status)) return Ui.ON;
    if ("closed".equals(status)) return Ui.FAINT;
    return Ui.BLUE;
  }

  /**
   * The fields built here are stored in instance fields because sendNewTicket and the text
   * watchers read them after this method returns.
   */
  void buildTicketNew() {
    View gate = ticketGate();
    if (gate != null) {
      activity.add(gate);
      return;
    }
    activity.add(
        ui
            .sub(L.t(INTRO)));
    LinearLayout card = ui.card();
    TextView titleLabel = ui.label(L.t("عنوان"));
    card.addView(titleLabel, Ui.match());
    titleBox =
        ui.input(L.t("مثلاً: وسط مسابقه قطع شدم"), false, false, false);
    // The title is limited to 120 characters at input time, and TicketImages.titleError checks it
    // again on send.
    titleBox.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    titleBox.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(120)});
    // A generated id is needed for setLabelFor to tie the label to the field for accessibility.
    // With save disabled, the framework does not restore earlier text into a freshly built form.
    titleBox.setId(View.generateViewId());
    titleBox.setSaveEnabled(false);
    titleLabel.setLabelFor(titleBox.getId());
    card.addView(titleBox, Ui.match());
    titleError = errorText();
    titleError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    card.addView(titleError, ui.marginTop(6));
    // Any edit hides this field's error line, so a stale error disappears as soon as the user
    // starts fixing it.
    titleBox.addTextChangedListener(new AuthScreens.After(() -> titleError.setVisibility(View.GONE)));

    TextView messageLabel = ui.label(L.t("توضیحات"));
    card.addView(messageLabel, ui.marginTop(14));
    messageBox =
        messageInput(
            L.t("چه اتفاقی افتاد؟ با کدام بازی و چه اینترنتی؟ اگر پیام خطا دیدی، همان را بنویس."));
    messageBox.setId(View.generateViewId());
    messageBox.setSaveEnabled(false);
    messageLabel.setLabelFor(messageBox.getId());
    card.addView(messageBox, Ui.match());
    messageError = errorText();
    messageError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    card.addView(messageError, ui.marginTop(6));
    messageBox.addTextChangedListener(new AuthScreens.After(() -> messageError.setVisibility(View.GONE)));

    card.addView(ui.label(L.t("عکس از مشکل (اختیاری)")), ui.marginTop(16));
    // attachBox resets the shared image tray, so a new form never inherits images picked on an
    // earlier screen.
    card.addView(attachBox(), Ui.match());

    TextView error = errorText();
    card.addView(error, ui.marginTop(10));
    TextView send = ui.button(L.t("ارسال گزارش"), R.drawable.ic_send, true);
    card.addView(send, ui.marginTop(12));
    activity.add(card, 12);

    send.setOnClickListener(
        view -> sendNewTicket(send, error));
  }

  /** Validates the form, then sends the new ticket with the picked images in one request. */
  private void sendNewTicket(TextView sender, TextView error) {
    // Every problem is reported at once: each check fills its own error line. Focus goes to the
    // first problem in the order title, message, pending images. For example, an empty title and
    // an empty body both show errors, and the title gets focus.
    error.setVisibility(View.GONE);
    // The title is cleaned before it is checked, so the value that passes validation is exactly
    // the one sent.
    String subject = TicketImages.cleanTitle(titleBox.getText().toString());
    String body = messageBox.getText().toString().trim();
    View focus = null;
    String problem = TicketImages.titleError(subject);
    if (problem != null) {
      showError(titleError, problem);
      focus = titleBox;
    }
    problem = TicketImages.newMessageError(body);
    if (problem != null) {
      showError(messageError, problem);
      if (focus == null) focus = messageBox;
    }
    // Sending is blocked while any image is still compressing, because those images are not yet in
    // pending.
    if (pendingBusy > 0) {
      // Images still being prepared are not part of the batch yet.
      showError(error, L.t("صبر کن تا عکس\u200cها آماده شوند"));
      if (focus == null) focus = error;
    }
    if (focus != null) {
      if (focus instanceof EditText) focusInput((EditText) focus);
      else activity.reveal(focus);
      return;
    }
    // Snapshot the attachments before leaving the main thread.
    List<byte[]> held = new ArrayList<>(pending);
    // The button stays disabled on success because the screen moves to the new thread. It is
    // re-enabled only on the failure paths below.
    sender.setEnabled(false);
    sender.setText(L.t(held.isEmpty() ? "در حال ارسال…" : "در حال ارسال عکس\u200cها…"));
    activity.hideKeyboard();
    String token = activity.store.token();
    activity.bg.execute(
        () -> {
          try {
            // The payload, including the images, is built on the worker together with the request,
            // so encoding never runs on the main thread.
            JSONObject payload = TicketImages.newTicket(subject, body, held);
            Models.TicketThread created =
                Models.TicketThread.parse(
                    Api.call(activity.store, "POST", "/api/v1/client/tickets", payload, token));
            activity.main.post(
                () -> {
                  // The created thread is passed as the seed, so the chat shows the new ticket at
                  // once, before its own refresh returns. The thank-you dialog follows.
                  openThread(created.ticket.id, created);
                  thankYou();
                });
          } catch (Api.Error e) {
            activity.main.post(
                () -> {
                  sender.setEnabled(true);
                  sender.setText(L.t("ارسال گزارش"));
                  // Field errors go to their own field; anything else to the form's error line.
                  NameWarning warn = NameWarning.fromError(e.status, e.code, e.body, e.getMessage());
                  if (e.unauthorized()) activity.sessionGone();
                  else if (warn != null) activity.nameFix.warn(warn);
                  else if ("title".equals(e.field) || "subject".equals(e.field)) {
                    showError(titleError, e.getMessage());
                    focusInput(titleBox);
                  } else if ("message".equals(e.field)) {
                    showError(messageError, e.getMessage());
                    focusInput(messageBox);
                  } else {
                    showError(error, sendError(e));
                    activity.reveal(error);
                  }
                });
          } catch (Exception ignored) {
            activity.main.post(
                () -> {
                  sender.setEnabled(true);
                  sender.setText(L.t("ارسال گزارش"));
                  showError(error, L.t("ارسال نشد"));
                });
          }
        });
  }

  /** The thank-you dialog after a ticket is created; skipped if the activity is finishing. */
  private void thankYou() {
    // No dialog is built for a finishing activity.
    if (activity.isFinishing()) return;
    try {
      new AlertDialog.Builder(activity, Ui.dialogTheme())
          .setTitle(L.t("ممنون از بازخوردت!"))
          .setMessage(
              L.t("گزارش تو به ما کمک می\u200cکند ای بوستر را بهتر کنیم. جواب ما را همین\u200cجا در «گزارش مشکل» می\u200cبینی."))
          .setPositiveButton(L.t("متوجه شدم"), null)
          .show();
    } catch (RuntimeException ignored) {
      // The ticket is already sent and open; losing the note beats crashing.
    }
  }

  private void focusInput(EditText field) {
    // Focus is requested first, then the soft keyboard is asked for, then activity.reveal is
    // called with the field. The keyboard request is skipped if the service is unavailable.
    field.requestFocus();
    InputMethodManager manager =
        activity.getSystemService(InputMethodManager.class);
    if (manager != null) manager.showSoftInput(field, 0);
    activity.reveal(field);
  }

  /** The line for a failed send: the server's own message for image errors, else by error code. */
  private static String sendError(Api.Error e) {
    String message = e.getMessage();
    // A non-empty server message about images is shown as it stands. Every other error is mapped
    // by Models.ticketError from its code and message.
    if ("images".equals(e.field) && message != null && !message.isEmpty()) return message;
    return Models.ticketError(e.code, message);
  }

  // ---- ticket images -------------------------------------------------------

  // Bumped by every new attach box, so results of an earlier form's picks are dropped.
  private int formGen;

  /**
   * pendingRow is null until the first attachBox call. renderPending and onImagesPicked return
   * early while it is null.
   */
  private LinearLayout pendingRow;
  /**
   * attachButton is enabled or disabled by renderPending, depending on whether the tray has room.
   */
  private TextView attachButton;
  /**
   * messageBox belongs only to the new-ticket form. The thread's reply box is a local in
   * buildTicket.
   */
  private EditText messageBox;
  private EditText titleBox;
  private TextView titleError;
  private TextView messageError;
  // Images picked but still being compressed.
  private int pendingBusy;

  private View attachBox() {
    // Bumping formGen makes compressions still running for the previous form drop their results.
    // For example, with formGen at 1 and two images compressing, a new form raises it to 2, and
    // both callbacks see 1 != 2 and return.
    formGen++;
    pending.clear();
    pendingPreviews.clear();
    // The busy count is reset together with the lists, so spinners from the old form neither
    // linger nor count against the new form's three-image limit.
    pendingBusy = 0;
    LinearLayout box = ui.vbox();
    pendingRow = ui.hbox();
    pendingRow.setVisibility(View.GONE);
    box.addView(pendingRow, Ui.match());
    attachButton = ui.button(L.t("افزودن عکس صفحه"), R.drawable.ic_image, false);
    attachButton.setContentDescription(L.t("افزودن عکس صفحه (حداکثر ۳ عکس)"));
    attachButton.setOnClickListener(view -> pickImages());
    box.addView(attachButton, ui.marginTop(8));
    // The limits are shown before the pick.
    String cap = L.f("فقط {0} · حداکثر {1} عکس؛ پیش از ارسال کوچک می\u200cشوند.", L.t("JPG، PNG یا WebP"), Fmt.fa(3L));
    box.addView(ui.text(cap, 12, Ui.FAINT, 0), ui.marginTop(4));
    return box;
  }

  private void renderPending() {
    if (pendingRow == null) return;
    // The tray is rebuilt from scratch on every call: finished images first, in pending order,
    // then one spinner per busy image.
    pendingRow.removeAllViews();
    int side = ui.dp(76);
    for (int index = 0; index < pending.size(); index++) {
      byte[] shot = pending.get(index);
      FrameLayout tile = new FrameLayout(activity);
      ImageView thumb = new ImageView(activity);
      thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
      thumb.setBackground(ui.rounded(Ui.SURFACE2, Ui.LINE_STRONG, 12));
      thumb.setClipToOutline(true);
      // 1-based numbering in Persian digits.
      long number = index + 1;
      thumb.setContentDescription(L.f("عکس {0}", Fmt.fa(number)));
      // A missing preview leaves a blank tile rather than throwing, if the preview list is shorter
      // than pending.
      Bitmap preview = index < pendingPreviews.size() ? pendingPreviews.get(index) : null;
      if (preview != null) thumb.setImageBitmap(preview);
      tile.addView(thumb, new FrameLayout.LayoutParams(side, side));

      ImageView remove = ui.icon(R.drawable.ic_trash, Ui.TEXT, 16);
      remove.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6));
      remove.setBackground(ui.rounded(0xCC000000, Ui.LINE_STRONG, 14));
      remove.setContentDescription(L.f("حذف عکس {0}", Fmt.fa(number)));
      remove.setOnClickListener(
          view -> {
            // The image is found by reference, since indexOf on byte arrays compares identity.
            // Removing an earlier tile therefore still finds this one. For example, after tile 1
            // is removed, tile 3's image is found at index 1.
            int at = pending.indexOf(shot);
            if (at < 0) return; // already removed
            pending.remove(at);
            // The preview at the same index is removed as well, keeping the two lists parallel for
            // the redraw.
            if (at < pendingPreviews.size()) pendingPreviews.remove(at);
            renderPending();
          });
      FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(ui.dp(28), ui.dp(28), Gravity.TOP | Gravity.START);
      corner.setMargins(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
      tile.addView(remove, corner);

      LinearLayout.LayoutParams holder = new LinearLayout.LayoutParams(side, side);
      holder.setMarginEnd(ui.dp(8));
      pendingRow.addView(tile, holder);
    }
    // A spinner tile for each image still being prepared, after the finished ones.
    for (int index = 0; index < pendingBusy; index++) {
      FrameLayout tile = new FrameLayout(activity);
      tile.setBackground(ui.rounded(Ui.SURFACE2, Ui.LINE_STRONG, 12));
      ProgressBar spinner = new ProgressBar(activity);
      spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.TEAL));
      tile.addView(spinner, new FrameLayout.LayoutParams(ui.dp(28), ui.dp(28), Gravity.CENTER));
      tile.setContentDescription(L.t("در حال آماده\u200cسازی عکس"));
      LinearLayout.LayoutParams holder = new LinearLayout.LayoutParams(side, side);
      holder.setMarginEnd(ui.dp(8));
      pendingRow.addView(tile, holder);
    }
    // The row is hidden only when there are neither finished nor busy images.
    boolean waiting = !pending.isEmpty() || pendingBusy > 0;
    pendingRow.setVisibility(waiting ? View.VISIBLE : View.GONE);
    // Busy images count toward the limit. For example, two done and one compressing make 3, so the
    // button is disabled and dimmed.
    boolean canAdd = pending.size() + pendingBusy < 3;
    if (attachButton != null) {
      attachButton.setEnabled(canAdd);
      attachButton.setAlpha(canAdd ? 1f : 0.55f);
    }
  }

  private void pickImages() {
    // At most three images per message, counting those still being prepared.
    int room = 3 - pending.size() - pendingBusy;
    if (room <= 0) {
      activity.toast(L.t("حداکثر ۳ عکس در هر پیام"));
      return;
    }
    // The system photo picker is used on Android 13 (TIRAMISU) and later. Older releases, or a
    // failed launch, fall through to the document picker.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The system photo picker, limited to the remaining room.
      Intent photoPicker = new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
      // Without the max extra, the picker allows a single image, which is what a room of 1 needs.
      // With more room, the cap is the room, clipped to the platform's own limit.
      if (room > 1) {
        photoPicker.putExtra(
            MediaStore.EXTRA_PICK_IMAGES_MAX,
            Math.min(room, MediaStore.getPickImagesMaxLimit()));
      }
      try {
        // Both pickers use request code 4, so either result arrives by the same path into
        // onImagesPicked.
        activity.startActivityForResult(photoPicker, 4);
        return;
      } catch (ActivityNotFoundException | IllegalArgumentException ignored) {
        // Fall through to the document picker below.
      }
    }
    // The document picker is filtered to the MIME list in TicketImages. Multiple selection is
    // allowed only when more than one slot is free. The picker may still return more images than
    // that; onImagesPicked trims the extra.
    Intent documents = new Intent(Intent.ACTION_GET_CONTENT)
        .setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_MIME_TYPES, TicketImages.MIMES)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, room > 1);
    try {
      activity.startActivityForResult(
          Intent.createChooser(documents, L.t("انتخاب عکس")),
          4);
    } catch (ActivityNotFoundException none) {
      activity.toast(L.t("برنامه\u200cای برای انتخاب عکس پیدا نشد"));
    }
  }

  /** Takes the picked images, trims them to the remaining room and compresses each in turn. */
  void onImagesPicked(int result, Intent data) {
    // A cancelled pick, missing data, or a tray that was never built ends here without any change.
    if (result != Activity.RESULT_OK || data == null || pendingRow == null) return;
    // Only the two compose screens take picks.
    MainActivity.Screen now = activity.screen;
    // Results are accepted only on the two compose screens. A pick returning after the user moved
    // elsewhere is ignored.
    if (now != MainActivity.Screen.TICKET_NEW && now != MainActivity.Screen.TICKET) return;
    List<Uri> uris = new ArrayList<>();
    // A multi-select arrives as ClipData, and a single pick may come only as getData. Null URIs
    // inside the clip are skipped.
    ClipData clip = data.getClipData();
    if (clip != null) {
      for (int index = 0; index < clip.getItemCount(); index++) {
        Uri uri = clip.getItemAt(index).getUri();
        if (uri != null) uris.add(uri);
      }
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }
    // The room is computed again at result time, because the tray may have changed while the
    // picker was open. For example, with room 2 and 4 picked, the toast reports 2 and only the
    // first two are kept. Math.max guards against a negative room.
    int roomAtPicking = 3 - pending.size() - pendingBusy;
    if (uris.size() > roomAtPicking) {
      activity.toast(L.f("حداکثر ۳ عکس در هر پیام؛ {0} عکس اضافه شد", Fmt.fa(Math.max(0, roomAtPicking))));
      uris = uris.subList(0, Math.max(0, roomAtPicking));
    }
    if (uris.isEmpty()) return;

    // gen records which form these images belong to. decodeSide, at 76dp, asks the previewer for a
    // bitmap no larger than a tile needs.
    int gen = formGen;
    int decodeSide = ui.dp(76); // the row's own tile size
    // The busy count is raised before any work is queued, so spinners show at once and the limit
    // counts these images from the start.
    pendingBusy += uris.size(); // shown as spinner tiles until each one finishes
    renderPending();
    for (Uri uri : uris) {
      COMPRESS.execute(
          () -> {
            // The type is told from the file's leading bytes.
            if (TicketImages.kind(head(uri)) == null) {
              activity.main.post(
                  () -> {
                    if (gen != formGen) return;
                    // Math.max keeps the count from going below zero if it was reset in the
                    // meantime.
                    pendingBusy = Math.max(0, pendingBusy - 1);
                    activity.toast(L.t("فقط عکس JPG، PNG یا WebP بفرست"));
                    renderPending();
                  });
              return;
            }
            byte[] bytes;
            try {
              // Any exception or OutOfMemoryError while compressing is logged, and the result
              // becomes null, so the image is refused with a toast like any other unreadable file.
              bytes = ImageCompressor.compress(activity, uri);
            } catch (Exception | OutOfMemoryError failure) {
              // A failing decode costs this one image, not the process.
              Log.w("عکس آماده نشد: " + failure.getClass().getSimpleName() + " " + failure.getMessage());
              bytes = null;
            }
            if (bytes == null) {
              activity.main.post(
                  () -> {
                    if (gen != formGen) return;
                    pendingBusy = Math.max(0, pendingBusy - 1);
                    activity.toast(L.t("این عکس خوانده نشد؛ عکس دیگری انتخاب کن"));
                    renderPending();
                  });
              return;
            }
            final byte[] committed = bytes;
            // The preview is made from the compressed bytes at tile size. Its callback drops
            // results for an older form, releases the busy slot and commits the image with its
            // preview.
            TicketImageLoader.preview(
                bytes,
                decodeSide,
                preview -> {
                  if (gen != formGen) return;
                  pendingBusy = Math.max(0, pendingBusy - 1);
                  // The cap is checked again when the image is committed.
                  if (pending.size() < 3) {
                    pending.add(committed);
                    pendingPreviews.add(preview);
                  }
                  renderPending();
                });
          });
    }
  }

  /**
   * The first 12 bytes of the picked file, enough to tell JPEG, PNG and WebP apart. A failed
   * read gives an empty array.
   */
  private byte[] head(Uri uri) {
    // Reads up to 12 bytes in a loop, because a single read may return fewer. A shorter file gives
    // a shorter array; a null stream or an exception gives an empty one. Every result goes to
    // TicketImages.kind.
    byte[] buf = new byte[12];
    try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
      if (input == null) return new byte[0];
      int have = 0;
      while (have < buf.length) {
        int n = input.read(buf, have, buf.length - have);
        if (n < 0) break;
        have += n;
      }
      return Arrays.copyOf(buf, have);
    } catch (Exception ignored) {
      return new byte[0];
    }
  }

  /** The multiline message box shared by the new-ticket form and the thread's reply. */
  private EditText messageInput(String hint) {
    // The box is multiline with sentence caps. It grows from 4 to 10 lines and keeps its text at
    // the top start. Its 4000-character limit applies in both the new-ticket form and the reply
    // composer.
    EditText box = ui.input(hint, false, false, false);
    box.setSingleLine(false);
    box.setInputType(
        InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    box.setMinLines(4);
    box.setMaxLines(10);
    box.setGravity(Gravity.TOP | Gravity.START);
    box.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(4000)});
    return box;
  }

  // ---- chat ----------------------------------------------------------------

  private String threadId;
  /**
   * The thread last shown. openThread sets it to a seed or null, and only a successful
   * refreshThread replaces it. Null means nothing has been drawn yet, which the error and tick
   * paths check.
   */
  private Models.TicketThread thread;
  // Compressed images waiting to be sent, and their previews in the same order.
  private final List<byte[]> pending = new ArrayList<>();
  /**
   * pendingPreviews is kept index-for-index with pending. Every add, remove and clear touches both
   * lists.
   */
  private final List<Bitmap> pendingPreviews = new ArrayList<>();

  /** Opens a ticket's chat, showing the given thread (if any) until the live one arrives. */
  void openThread(String id, Models.TicketThread seed) {
    // Both fields are set before navigating, so they are in place when the TICKET screen is built:
    // buildTicket reads thread, and refreshThread reads threadId.
    threadId = id;
    thread = seed;
    activity.go(MainActivity.Screen.TICKET);
  }

  /**
   * These header views are kept so that renderThread can update the subject, the status and the
   * close button in place on every refresh.
   */
  private TextView threadSubject;
  private TextView threadStatus;
  private TextView threadClose;

  /**
   * threadLoadedAt is stamped when a refresh request starts, not when it returns, so tickThread
   * counts 30 seconds from the last attempt, whether or not it succeeded.
   */
  long threadLoadedAt;
  /**
   * messagesBox is null until the first buildTicket. renderThread and tickThread do nothing before
   * then.
   */
  private LinearLayout messagesBox;

  void buildTicket() {
    View gate = ticketGate();
    if (gate != null) {
      activity.add(gate);
      return;
    }
    LinearLayout head = ui.card();
    // With a seed, the subject is shown at once. Otherwise it stays blank until renderThread fills
    // it.
    threadSubject = ui.text(thread != null ? thread.ticket.subject : "", 16, Ui.TEXT, 1);
    threadStatus = ui.text("", 12.5f, Ui.MUTED, 0);
    head.addView(threadSubject, Ui.match());
    head.addView(threadStatus, ui.marginTop(4));
    activity.add(head);

    messagesBox = ui.vbox();
    activity.add(messagesBox, 10);

    LinearLayout composer = ui.card();
    EditText input = messageInput(L.t("پاسخت را بنویس…"));
    composer.addView(input, Ui.match());
    // attachBox resets the shared tray, so the reply composer starts with no images.
    composer.addView(attachBox(), ui.marginTop(10));
    TextView error = errorText();
    composer.addView(error, ui.marginTop(8));
    LinearLayout actions = ui.hbox();
    TextView send = ui.oneLine(ui.button(L.t("ارسال پاسخ"), R.drawable.ic_send, true));
    threadClose = ui.oneLine(ui.button(L.t("بستن گزارش"), R.drawable.ic_lock, false));
    actions.addView(send, Ui.weight1());
    // An 8dp spacer view between the two weighted buttons gives them a gap while they still share
    // the width equally.
    actions.addView(new View(activity), new LinearLayout.LayoutParams(ui.dp(8), 1));
    actions.addView(threadClose, Ui.weight1());
    composer.addView(actions, ui.marginTop(10));
    activity.add(composer, 12);

    // A seeded thread is drawn immediately, and refreshThread always follows, so the live thread
    // replaces the seed when it arrives.
    if (thread != null) renderThread();
    else messagesBox.addView(loading(L.t("در حال گرفتن پیام\u200cها…")), Ui.match());
    refreshThread();

    String token = activity.store.token();
    send.setOnClickListener(
        view -> {
          String body = input.getText().toString().trim();
          // While images are compressing the reply is refused outright. Otherwise
          // TicketImages.messageError judges the text together with the number of images attached.
          String problem =
              pendingBusy > 0
                  ? L.t("صبر کن تا عکس\u200cها آماده شوند")
                  : TicketImages.messageError(body, pending.size());
          if (problem != null) {
            showError(error, problem);
            return;
          }
          error.setVisibility(View.GONE);
          String id = threadId;
          // The id must pass Models.safeId before it goes into the request path. Otherwise the tap
          // does nothing.
          if (!Models.safeId(id)) return;
          // The images are copied at tap time, so changes to the tray during the request do not
          // alter what is sent.
          final List<byte[]> sent = new ArrayList<>(pending);
          // The form generation at send time: the tray is cleared only if it is still this form's.
          final int gen = formGen;
          send.setEnabled(false);
          send.setText(L.t(sent.isEmpty() ? "در حال ارسال…" : "در حال ارسال عکس\u200cها…"));
          activity.hideKeyboard();
          activity.bg.execute(
              () -> {
                try {
                  JSONObject payload = TicketImages.reply(body, sent);
                  Api.call(activity.store, "POST", "/api/v1/client/tickets/" + id + "/messages", payload, token);
                  activity.main.post(
                      () -> {
                        send.setEnabled(true);
                        send.setText(L.t("ارسال پاسخ"));
                        input.setText("");
                        // The text box is cleared on every success. The tray is cleared only if
                        // formGen is unchanged, so a composer rebuilt during the request keeps its
                        // own picks.
                        if (gen == formGen) {
                          pending.clear();
                          pendingPreviews.clear();
                          renderPending();
                        }
                        // After a successful reply the thread is fetched again, so the new message
                        // appears with the server's own data.
                        refreshThread();
                      });
                } catch (Api.Error e) {
                  activity.main.post(
                      () -> {
                        send.setEnabled(true);
                        send.setText(L.t("ارسال پاسخ"));
                        NameWarning warn = NameWarning.fromError(e.status, e.code, e.body, e.getMessage());
                        // Same order as the new-ticket form: unauthorized, then the name warning,
                        // then the composer's error line. There is no per-field routing here.
                        if (e.unauthorized()) activity.sessionGone();
                        else if (warn != null) activity.nameFix.warn(warn);
                        else showError(error, sendError(e));
                      });
                } catch (Exception ignored) {
                  activity.main.post(
                      () -> {
                        send.setEnabled(true);
                        send.setText(L.t("ارسال پاسخ"));
                        showError(error, L.t("ارسال نشد"));
                      });
                }
              });
        });

    threadClose.setOnClickListener(
        view -> {
          // Closing asks for confirmation first. The id is read and checked only after the user
          // agrees, so it is the thread open at that moment.
          activity.confirm(
              L.t("بستن این گزارش؟"),
              L.t("اگر بعداً پاسخ بدهی دوباره باز می\u200cشود."),
              L.t("بستن"),
              () -> {
                String id = threadId;
                if (!Models.safeId(id)) return;
                activity.bg.execute(
                    () -> {
                      try {
                        // The close is sent with an empty JSON body. Success triggers a refresh,
                        // which shows the closed status and hides this button. Failures go to the
                        // composer's error line.
                        Api.call(activity.store, "POST", "/api/v1/client/tickets/" + id + "/close", new JSONObject(), token);
                        activity.main.post(this::refreshThread);
                      } catch (Api.Error e) {
                        activity.main.post(() -> showError(error, Models.ticketError(e.code, e.getMessage())));
                      } catch (Exception ignored) {
                        activity.main.post(() -> showError(error, L.t("انجام نشد")));
                      }
                    });
              });
        });
  }

  /** Pulls the latest thread over the API and renders it if this ticket is still on screen. */
  void refreshThread() {
    String id = threadId;
    // An unsafe or missing id means no fetch and no timestamp update.
    if (!Models.safeId(id)) return;
    threadLoadedAt = System.currentTimeMillis();
    String token = activity.store.token();
    activity.bg.execute(
        () -> {
          try {
            JSONObject raw =
                Api.call(activity.store, "GET", "/api/v1/client/tickets/" + id, null, token);
            Models.TicketThread fresh = Models.TicketThread.parse(raw);
            activity.main.post(
                () -> {
                  // The thread is drawn only when the screen is still TICKET and the id still
                  // matches. For example, if ticket A's answer lands after B was opened, threadId
                  // is B and A's thread is dropped.
                  if (activity.screen != MainActivity.Screen.TICKET || !id.equals(threadId)) return;
                  thread = fresh;
                  renderThread();
                });
          } catch (Api.Error e) {
            activity.main.post(
                () -> {
                  if (activity.screen != MainActivity.Screen.TICKET) return;
                  // An unauthorized error ends the session, and a missing ticket shows a toast and
                  // steps back. Other errors replace the messages only when nothing was shown yet;
                  // a failed refresh of a visible thread leaves it as it was.
                  if (e.unauthorized()) activity.sessionGone();
                  else if ("not_found".equals(e.code)) {
                    activity.toast(L.t("این گزارش پیدا نشد"));
                    activity.onBackPressed();
                  } else if (thread == null) {
                    messagesBox.removeAllViews();
                    messagesBox.addView(
                        "subscription_required".equals(e.code)
                            ? subscriberOnly() : loading(e.getMessage()),
                        Ui.match());
                  }
                });
          } catch (Exception ignored) {
            // The thread already on screen stays; with none yet, the loading line becomes an error.
            activity.main.post(
                () -> {
                  if (activity.screen != MainActivity.Screen.TICKET || thread != null) return;
                  messagesBox.removeAllViews();
                  messagesBox.addView(loading(L.t("پیام\u200cها خوانده نشد")), Ui.match());
                });
          }
        });
  }

  /** Refreshes the open thread when it was last loaded more than 30 seconds ago. */
  void tickThread() {
    // Nothing happens until a thread has been drawn. For example, loaded at t and ticked at t+31s,
    // the gap exceeds 30_000 ms, so a refresh runs and resets threadLoadedAt.
    if (thread == null || messagesBox == null) return;
    if (System.currentTimeMillis() - threadLoadedAt > 30_000) refreshThread();
  }

  private void renderThread() {
    // A local copy is taken so the whole render uses one thread object.
    Models.TicketThread t = thread;
    if (t == null || messagesBox == null) return;
    // The ticket goes to activity.answerSeen on every render, including refreshes, not only on the
    // first open.
    activity.answerSeen(t.ticket);
    if (threadSubject != null) threadSubject.setText(t.ticket.subject);
    long opened = Fmt.parseIso(t.ticket.createdAt);
    // The status line joins up to three parts: the status text, the created date when it parses,
    // and, for a closed ticket, a note on a new line saying that a reply reopens it.
    threadStatus.setText(L.f("وضعیت: {0}{1}{2}", t.ticket.statusText(), opened > 0 ? L.f(" · ثبت: {0}", Fmt.jalaliDateTime(opened, TimeZone.getDefault())) : "", "closed".equals(t.ticket.status) ? L.t("\nاین گزارش بسته است؛ اگر پاسخ بدهی دوباره باز می\u200cشود.") : ""));
    // Closed tickets map to FAINT, which is swapped for MUTED here so the status line stays
    // readable. Other statuses keep their own colour.
    threadStatus.setTextColor(statusColor(t.ticket.status) == Ui.FAINT ? Ui.MUTED : statusColor(t.ticket.status));
    // The close button is hidden for a closed ticket, because the close action has nothing left to
    // do.
    if (threadClose != null) threadClose.setVisibility("closed".equals(t.ticket.status) ? View.GONE : View.VISIBLE);
    // Messages are redrawn in full on every render, in the order the thread lists them.
    messagesBox.removeAllViews();
    for (Models.TicketMessage message : t.messages) {
      messagesBox.addView(bubble(t.ticket.id, message), ui.marginTop(8));
    }
  }

  private View bubble(String ticketId, Models.TicketMessage message) {
    // Manager messages get the neutral surface and border. The user's own messages get a teal tint
    // and a teal border. The sender label colour follows the same split.
    boolean fromManager = message.fromAdmin();
    LinearLayout side = ui.hbox();
    LinearLayout bubble = ui.vbox();
    bubble.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
    bubble.setBackground(
        ui.rounded(
            fromManager ? Ui.SURFACE2 : 0x1F42DABC,
            fromManager ? Ui.LINE_STRONG : 0x5542DABC,
            16));
    bubble.addView(ui.text(L.t(fromManager ? "پشتیبانی evviZo" : "شما"), 12, fromManager ? Ui.GREEN : Ui.TEAL, 1), Ui.wrap());
    // An empty body is skipped, so an image-only message shows just its images and date.
    if (!message.body.isEmpty()) {
      TextView body = ui.text(message.body, 14.5f, Ui.TEXT, 0);
      body.setTextIsSelectable(true);
      bubble.addView(body, ui.marginTop(4));
    }
    if (!message.images.isEmpty()) {
      bubble.addView(imageRow(ticketId, message.images), ui.marginTop(8));
    }
    long stamp = Fmt.parseIso(message.createdAt);
    if (stamp > 0) {
      bubble.addView(ui.text(Fmt.jalaliDateTime(stamp, TimeZone.getDefault()), 11, Ui.FAINT, 0), ui.marginTop(4));
    }
    // A spacer pushes the bubble to its side; the bubble takes 5/6 of the row.
    View spacer = new View(activity);
    LinearLayout.LayoutParams bubbleParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5f);
    LinearLayout.LayoutParams spacerParams =
        new LinearLayout.LayoutParams(0, 1, 1f);
    // Manager bubbles put the spacer first and user bubbles put it last, so the two senders sit at
    // opposite ends of the row.
    if (fromManager) {
      side.addView(spacer, spacerParams);
      side.addView(bubble, bubbleParams);
    } else {
      side.addView(bubble, bubbleParams);
      side.addView(spacer, spacerParams);
    }
    return side;
  }

  // ---- thread images -------------------------------------------------------

  /** A message's images as thumbnails; tapping one opens it full screen. */
  private View imageRow(String ticketId, List<Models.TicketImage> images) {
    LinearLayout row = ui.hbox();
    // Each 84dp tile is loaded by TicketImageLoader from the ticket id and the image id at tile
    // size, and tapping it opens the full view.
    int side = ui.dp(84);
    for (int index = 0; index < images.size(); index++) {
      Models.TicketImage shot = images.get(index);
      ImageView thumb = new ImageView(activity);
      thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
      thumb.setBackground(ui.rounded(Ui.SURFACE3, Ui.LINE_STRONG, 12));
      thumb.setClipToOutline(true);
      thumb.setContentDescription(L.f("عکس {0}؛ برای دیدن بزرگ\u200cتر بزن", Fmt.fa(index + 1)));
      thumb.setOnClickListener(view -> showImage(ticketId, shot));
      LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(side, side);
      tileParams.setMarginEnd(ui.dp(8));
      row.addView(thumb, tileParams);
      TicketImageLoader.bitmap(
          activity,
          ticketId,
          shot.id,
          side,
          bitmap -> {
            if (bitmap != null) thumb.setImageBitmap(bitmap);
            else {
              // A failed load shows a tinted image glyph instead.
              ImageView icon = ui.icon(R.drawable.ic_image, Ui.FAINT, 24);
              thumb.setScaleType(ImageView.ScaleType.CENTER);
              thumb.setImageDrawable(icon.getDrawable());
            }
          });
    }
    return row;
  }

  /** One attachment full screen; any tap closes it. */
  private void showImage(String ticketId, Models.TicketImage shot) {
    // The dialog is shown before the image loads. A spinner covers the wait, and the close button
    // or a tap anywhere dismisses it.
    Dialog box = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    FrameLayout layer = new FrameLayout(activity);
    layer.setBackgroundColor(Ui.BG);
    ImageView full = new ImageView(activity);
    full.setScaleType(ImageView.ScaleType.FIT_CENTER);
    full.setContentDescription(L.t("عکس پیوست"));
    layer.addView(full, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ProgressBar spinner = new ProgressBar(activity);
    spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.TEAL));
    layer.addView(spinner, new FrameLayout.LayoutParams(ui.dp(40), ui.dp(40), Gravity.CENTER));
    ImageView close = ui.iconButton(R.drawable.ic_back, L.t("بستن"), view -> box.dismiss());
    FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(ui.dp(44), ui.dp(44), Gravity.TOP | Gravity.START);
    closeParams.setMargins(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
    layer.addView(close, closeParams);
    layer.setOnClickListener(view -> box.dismiss());
    full.setOnClickListener(view -> box.dismiss());
    box.setContentView(layer);
    box.show();
    // Decoding wider than the screen (capped at 1280 px) adds cost and no detail.
    int ceiling = Math.min(1280, activity.getResources().getDisplayMetrics().widthPixels);
    TicketImageLoader.bitmap(
        activity,
        ticketId,
        shot.id,
        ceiling,
        bitmap -> {
          // The spinner is hidden first, whatever the outcome.
          spinner.setVisibility(View.GONE);
          // A dialog dismissed during the fetch is left alone.
          if (!box.isShowing()) return;
          // A failed load shows a toast and closes the dialog, rather than leaving an empty black
          // screen.
          if (bitmap == null) {
            activity.toast(L.t("عکس دریافت نشد"));
            box.dismiss();
            return;
          }
          full.setImageBitmap(bitmap);
        });
  }

  // ---- game requests -------------------------------------------------------

  void buildGameRequests() {
    // This screen needs both account mode and a non-null token, which is stricter than ticketGate,
    // which checks the mode only.
    boolean signed = "account".equals(activity.store.mode()) && activity.store.token() != null;
    if (!signed) {
      LinearLayout card = ui.card();
      card.addView(
          ui.row(
              R.drawable.ic_lock,
              L.t("درخواست بازی برای حساب\u200cهای کاربری است"),
              ui.sub(L.t("با حساب کاربری\u200cات وارد شو تا اسم بازی\u200cای را که می\u200cخواهی برای ما بفرستی.")),
              null));
      activity.add(card);
      return;
    }
    activity.add(
        ui.sub(
            L.t("اسم بازی\u200cای را که می\u200cخواهی ای بوستر برایش بهینه شود بنویس؛ ما درخواست\u200cها را می\u200cبینیم و بازی\u200cهای پرطرفدار را اضافه می\u200cکنیم.")));
    // The line of supported games comes from Games.supportedLine over the activity's game list. It
    // is drawn in teal above the form.
    activity.add(ui.text(Games.supportedLine(activity.games()), 13, Ui.TEAL, 1), 8);

    LinearLayout form = ui.card();
    form.addView(ui.label(L.t("اسم بازی")));
    EditText input =
        ui.input(L.t("مثلاً Call of Duty Mobile"), false, false, false);
    // Plain text input limited to 80 characters. Games.nameError checks the cleaned name on send.
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setFilters(
        new InputFilter[] {new InputFilter.LengthFilter(80)});
    form.addView(input, Ui.match());

    // This one error line carries both local validation problems and server errors for the
    // request.
    TextView error = errorText();
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    form.addView(error, ui.marginTop(8));

    TextView send = ui.button(L.t("ارسال درخواست"), R.drawable.ic_send, true);
    form.addView(send, ui.marginTop(12));
    activity.add(form, 12);

    activity.add(ui.section(L.t("درخواست\u200cهای من")));
    LinearLayout box = ui.vbox();
    activity.add(box);
    box.addView(loading(L.t("در حال گرفتن درخواست\u200cها…")), Ui.match());

    String token = activity.store.token();
    send.setOnClickListener(
        view -> {
          // The name is cleaned before it is checked, so the value that passes validation is
          // exactly the one sent.
          String name = Games.cleanName(input.getText().toString());
          String problem = Games.nameError(name);
          if (problem != null) {
            showError(error, problem);
            return;
          }
          error.setVisibility(View.GONE);
          // The button is disabled and dimmed for the duration of the request, and restored on the
          // main thread whatever the outcome, unless the session ended.
          send.setEnabled(false);
          send.setAlpha(0.55f);
          activity.bg.execute(
              () -> {
                // reply stays null only on success. Any failure fills it with the line to show.
                // The unauthorized flag is carried across the hand-off separately.
                String reply = null;
                boolean unauthorized = false;
                try {
                  JSONObject payload = new JSONObject().put("name", name);
                  // The parsed result is not kept. If parsing throws, the generic path turns that
                  // into Games.requestError(0, null, null).
                  Games.parseCreated(
                      Api.call(activity.store, "POST", "/api/v1/client/game-requests", payload, token));
                } catch (Api.Error e) {
                  unauthorized = e.unauthorized();
                  // A 404 without a body means the site does not offer this feature yet.
                  reply =
                      e.status == 404 && e.body == null
                          ? L.t("این بخش هنوز در سایت فعال نیست؛ کمی بعد دوباره سر بزن.")
                          : Games.requestError(e.status, e.code, e.getMessage());
                } catch (Exception ignored) {
                  reply = Games.requestError(0, null, null);
                }
                final boolean auth = unauthorized;
                final String message = reply;
                activity.main.post(
                    () -> {
                      // The result is dropped once the user has left the screen, including
                      // re-enabling the button, since those views are no longer shown.
                      if (activity.screen != MainActivity.Screen.GAME_REQUESTS) return;
                      if (auth) activity.sessionGone();
                      else {
                        send.setEnabled(true);
                        send.setAlpha(1f);
                        if (message != null) showError(error, message);
                        else {
                          input.setText("");
                          activity.toast(L.t("درخواستت ثبت شد"));
                          // On success the input is cleared, a toast confirms the request, and the
                          // list is reloaded with the same token so the new request shows up.
                          loadGameRequests(box, token);
                        }
                      }
                    });
              });
        });

    // The list is loaded once when the screen is built, and again after each successful request.
    loadGameRequests(box, token);
  }

  private void loadGameRequests(LinearLayout box, String token) {
    activity.bg.execute(
        () -> {
          // fetched stays null on any failure. The render below uses that to choose the error line
          // over the list.
          List<Games.Request> fetched = null;
          String error = null;
          boolean unauthorized = false;
          try {
            JSONObject raw =
                Api.call(activity.store, "GET", "/api/v1/client/game-requests", null, token);
            fetched = Games.parseRequests(raw);
          } catch (Api.Error e) {
            unauthorized = e.unauthorized();
            // A 404 without a body means the site does not offer this feature yet.
            error =
                e.status == 404 && e.body == null
                    ? L.t("این بخش هنوز در سایت فعال نیست؛ کمی بعد دوباره سر بزن.")
                    : Games.requestError(e.status, e.code, e.getMessage());
          } catch (Exception ignored) {
            error = Games.requestError(0, null, null);
          }
          final List<Games.Request> ready = fetched;
          final String apiError = error;
          final boolean auth = unauthorized;
          activity.main.post(
              () -> {
                if (activity.screen != MainActivity.Screen.GAME_REQUESTS) return;
                if (auth) {
                  activity.sessionGone();
                  return;
                }
                // The loading line is replaced in every case: by an error line, an empty line, or
                // the card of requests.
                box.removeAllViews();
                if (ready == null) {
                  box.addView(loading(apiError), Ui.match());
                  return;
                }
                if (ready.isEmpty()) {
                  box.addView(loading(L.t("هنوز درخواستی نفرستاده\u200cای.")), Ui.match());
                  return;
                }
                LinearLayout card = ui.card();
                boolean first = true;
                for (Games.Request item : ready) {
                  // The first flag puts a divider between rows but never above the first one.
                  if (!first) card.addView(ui.divider());
                  first = false;
                  long stamp = Fmt.parseIso(item.createdAt);
                  TextView date =
                      ui.sub(stamp > 0 ? Fmt.jalaliDate(stamp, TimeZone.getDefault()) : "");
                  card.addView(
                      ui.row(
                          R.drawable.ic_gamepad,
                          item.name,
                          date,
                          chip(item.statusText(), requestColor(item.status))),
                      Ui.match());
                }
                box.addView(card, Ui.match());
              });
        });
  }

  static int requestColor(String status) {
    // added maps to ON and dismissed to FAINT; every other status gets the blue default.
    if ("added".equals(status)) return Ui.ON;
    if ("dismissed".equals(status)) return Ui.FAINT;
    return Ui.BLUE;
  }

  // ---- announcements -------------------------------------------------------

  static int kindIcon(String kind) {
    // Unknown or null kinds fall back to the info icon. kindColor follows the same three kinds,
    // with a blue default.
    if ("update".equals(kind)) return R.drawable.ic_download;
    if ("warning".equals(kind)) return R.drawable.ic_alert_circle;
    if ("outage".equals(kind)) return R.drawable.ic_alert;
    return R.drawable.ic_info;
  }

  static int kindColor(String kind) {
    if ("update".equals(kind)) return Ui.GREEN;
    if ("warning".equals(kind)) return Ui.WARN;
    if ("outage".equals(kind)) return 0xFFF87171;
    return Ui.BLUE;
  }

  /** The list lives in {@link #announcementBox}; {@link #renderAnnouncements} refills it in place. */
  private LinearLayout announcementBox;

  void buildAnnouncements() {
    // The box is created anew on every build. renderAnnouncements then fills it from the
    // activity-level cache, with no fetch of its own.
    announcementBox = ui.vbox();
    activity.add(announcementBox);
    renderAnnouncements();
  }

  /**
   * Paints the announcement feed from the activity-level cache: the feed, loading, empty, or a
   * retry link after a failed fetch. The feed is marked seen only while it is on screen.
   */
  void renderAnnouncements() {
    // The method is package-visible and can be called when the feed changes. It returns early
    // unless this box exists and ANNOUNCEMENTS is the current screen.
    if (announcementBox == null || activity.screen != MainActivity.Screen.ANNOUNCEMENTS) return;
    announcementBox.removeAllViews();

    List<Models.Announcement> state = MainActivity.announcements;
    // A null feed has two meanings: while a fetch is running it shows the loading line; otherwise
    // it means the fetch failed.
    if (state == null && activity.announcementsLoading()) {
      announcementBox.addView(loading(L.t("در حال گرفتن اطلاعیه\u200cها…")), Ui.match());
      return;
    }
    if (state == null || state.isEmpty()) {
      LinearLayout empty = ui.vbox();
      empty.setGravity(Gravity.CENTER_HORIZONTAL);
      empty.setPadding(0, ui.dp(48), 0, ui.dp(24));
      ImageView icon = ui.icon(R.drawable.ic_bell, Ui.FAINT, 40);
      // The text below carries the message; the glyph is decorative.
      icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      empty.addView(icon);
      TextView none = ui.text(L.t("فعلاً اطلاعیه\u200cای نیست"), 15, Ui.MUTED, 1);
      none.setGravity(Gravity.CENTER);
      empty.addView(none, ui.marginTop(12));
      // An empty list shows just the empty message. A null feed after a finished fetch adds the
      // retry link as well.
      if (state == null) {
        // No feed at all means the fetch failed, so offer a retry.
        TextView retry = ui.link(L.t("دوباره امتحان کن"));
        retry.setOnClickListener(
            view -> {
              activity.fetchAnnouncements(true);
              // After asking for a new fetch, the box is redrawn at once, so it shows whatever
              // state fetchAnnouncements leaves, for example the loading line.
              renderAnnouncements();
            });
        LinearLayout.LayoutParams retryParams = Ui.wrap();
        retryParams.topMargin = ui.dp(4);
        empty.addView(retry, retryParams);
      }
      announcementBox.addView(empty, Ui.match());
      return;
    }
    for (int index = 0; index < state.size(); index++) {
      // The first card gets plain match params, and each later one a 10dp top margin.
      announcementBox.addView(announcementCard(state.get(index)), index == 0 ? Ui.match() : ui.marginTop(10));
    }
    // Only a non-empty feed drawn on this screen is marked seen. The early returns above never
    // mark anything.
    activity.markAnnouncementsSeen(state);
  }

  private View announcementCard(Models.Announcement item) {
    int tint = kindColor(item.kind);
    // The kind colour rides the border, not the fill.
    LinearLayout card = ui.card();
    // The card's default background is replaced: surface fill, with a border built from the kind
    // colour's RGB under a new alpha byte, as in chip.
    card.setBackground(ui.rounded(Ui.SURFACE, 0x66000000 | (tint & 0xFFFFFF), 16));

    LinearLayout head = ui.hbox();
    ImageView icon = ui.icon(kindIcon(item.kind), tint, 36);
    icon.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
    // The icon sits on a faint disc of the same kind colour. Both the disc and the icon are hidden
    // from accessibility because the title carries the meaning.
    icon.setBackground(ui.rounded(0x1F000000 | (tint & 0xFFFFFF), 0, 18));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    head.addView(icon);

    LinearLayout column = ui.vbox();
    column.setPadding(ui.dp(12), 0, 0, 0);
    column.addView(ui.text(item.title, 16, Ui.TEXT, 1), Ui.match());
    long at = Fmt.parseIso(item.createdAt);
    if (at > 0) column.addView(
        ui.text(Fmt.jalaliDateTime(at, TimeZone.getDefault()), 12, Ui.FAINT, 0),
        ui.marginTop(2));
    head.addView(column, Ui.weight1());
    card.addView(head, Ui.match());

    if (!item.body.isEmpty()) {
      // Selectable so the text can be copied.
      TextView body = ui.text(item.body, 14, Ui.MUTED, 0);
      body.setTextIsSelectable(true);
      card.addView(body, ui.marginTop(10));
    }

    // A button appears only when the item has a URL. Its label is used as given, and the URL opens
    // through activity.open.
    if (item.buttonUrl != null) {
      // An update gets the filled button; other kinds the quiet one.
      boolean primary = "update".equals(item.kind);
      TextView button = ui.button(item.buttonLabel, primary ? R.drawable.ic_download : R.drawable.ic_external, primary);
      String url = item.buttonUrl;
      button.setOnClickListener(view -> activity.open(url));
      card.addView(button, ui.marginTop(12));
    }
    return card;
  }
}
