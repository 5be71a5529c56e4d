/*
 * Runs the in-app subscription purchase. buy fetches a price quote and, in parallel, the Terms
 * document; invoice then shows a dialog where a promo code can replace the quote and ticking the
 * Terms unlocks payment. start asks the server to create a payment, stores it as a pending JSON
 * record and opens the gateway URL. That stored record is the state the rest shares: render draws
 * a card from it, onResume and the verify button call check to ask the server about it, and tick
 * redraws once it expires. Network calls run on activity.bg, and their results are applied in
 * lambdas posted to activity.main.
 */
package com.evvizo.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscription buying flow: quote preview with promo code, Terms gate, and the gateway hand-off with a
 * locally kept pending payment that is verified on resume.
 */
final class Purchase {

	private final MainActivity activity;
	private final Ui ui;

	/** {@code checking} disables the verify button while a check runs so taps can't stack. */
	private boolean failed, checking, busy;
	/**
	 * Holds the payment id that failed and note belong to. pending() resets both when the stored
	 * id differs, so a new payment never inherits an old failure.
	 */
	private String stateFor;
	/**
	 * Holds the status line under the pending card. Only manual checks set it, and every check
	 * start and every forget clears it.
	 */
	private String note;
	/**
	 * Records the screen that was current when attach ran. render and start draw into box only
	 * while the activity is still on that screen.
	 */
	private MainActivity.Screen boxScreen;
	private LinearLayout box;

	Purchase(MainActivity activity) { this.activity = activity; this.ui = activity.ui; }

	/**
	 * Returns the stored payment only while active() accepts the current time. An expired record
	 * is erased through forget, so the caller gets either a live payment or null.
	 */
	private Checkout.Pending pending() {
		Checkout.Pending pending = Checkout.Pending.fromJson(activity.store.pendingPayment());
		if (pending != null && !pending.active(System.currentTimeMillis())) {
			forget();
			return null;
		}
		// A non-null stored value that fromJson turned into no Pending is erased, so the same
		// string is not parsed again on every call.
		if (pending == null && activity.store.pendingPayment() != null) activity.store.setPendingPayment(null);
		if (pending != null && !pending.paymentId.equals(stateFor)) {
			stateFor = pending.paymentId;
			failed = false;
			note = null;
		}
		return pending;
	}

	/**
	 * Clears both the stored record and the per-payment UI state. Callers follow it with render
	 * when the card must disappear.
	 */
	private void forget() { activity.store.setPendingPayment(null); stateFor = null; failed = false; note = null; }

	/**
	 * Purchasing needs account mode and a token; any other mode counts as signed out here.
	 */
	private boolean signedIn() {
		return "account".equals(activity.store.mode()) && activity.store.token() != null;
	}

	/** Attaches to the given box and renders the pending-payment card. */
	void attach(LinearLayout target) { box = target; boxScreen = activity.screen; render(); }

	/** Host onResume hook: verify once if an (active, signed-in) pending payment exists. */
	void onResume() { if (signedIn() && pending() != null) check(false); }

	/** Ticker: re-renders once a shown pending payment has expired. */
	void tick() { if (stateFor != null && pending() == null) render(); }

	/**
	 * Rebuilds the card from nothing on every call. Changes to failed, checking or note therefore
	 * show only after another render.
	 */
	private void render() {
		// box belongs to the screen seen at attach, so nothing is drawn after the activity
		// switches screens.
		if (box == null || activity.screen != boxScreen) return;
		box.removeAllViews();
		Checkout.Pending pending = signedIn() ? pending() : null;
		if (pending == null) return;

		LinearLayout card = ui.card();
		LinearLayout.LayoutParams full = Ui.match();
		full.bottomMargin = ui.dp(12);

		TextView close = ui.oneLine(ui.button(L.t("بستن"), 0, false));
		close.setOnClickListener(view -> { forget(); render(); });

		LinearLayout actions = ui.hbox();
		// A failed payment gets the error-tinted card with a retry button. Retry calls buy again
		// with a Plan rebuilt from the pending record; this branch has no verify or reopen
		// controls.
		if (failed) {
			card.setBackground(ui.rounded(0x24EF4444, 0x59EF4444, 16));
			TextView message = ui.text(L.t("اگر مبلغی از حسابت کم شده، بانک حداکثر تا ۷۲ ساعت آن را برمی‌گرداند."), 13.5f, Ui.ERR, 0);
			card.addView(ui.row(R.drawable.ic_alert, L.t("پرداخت انجام نشد"), message, null), Ui.match());
			TextView retry = ui.oneLine(ui.button(L.t("تلاش دوباره"), R.drawable.ic_refresh, true));
			TextView shownError = errorLine();
			// The retry reports quote errors in its own errorLine view, which is added below the
			// action row.
			retry.setOnClickListener(tap -> buy(planOf(pending), retry, shownError));
			actions.addView(retry, Ui.weight1());
			// An 8dp-wide spacer keeps the two weighted buttons apart.
			actions.addView(new View(activity), new LinearLayout.LayoutParams(ui.dp(8), 1));
			actions.addView(close, Ui.weight1());
			card.addView(actions, ui.marginTop(10));
			card.addView(shownError, ui.marginTop(8));
		} else {
			card.setBackground(ui.rounded(0x1A42DABC, 0x5542DABC, 16));
			String what = pending.planName.isEmpty() ? L.t("خرید اشتراک") : L.f("خرید اشتراک {0}", pending.planName);
			card.addView(ui.row(R.drawable.ic_crown, what, ui.sub(L.t("صفحه‌ی پرداخت در مرورگر باز شد. بعد از پرداخت به اپ برگرد.")), null), Ui.match());
			// The label and enabled state follow checking. check renders once before its request
			// and once after, so the button is disabled exactly while a check runs.
			TextView verify = ui.oneLine(ui.button(L.t(checking ? "در حال بررسی…" : "بررسی پرداخت"), R.drawable.ic_refresh, true));
			verify.setEnabled(!checking); verify.setAlpha(checking ? 0.7f : 1f);
			verify.setOnClickListener(tap -> check(true));
			actions.addView(verify, Ui.weight1());
			actions.addView(new View(activity), new LinearLayout.LayoutParams(ui.dp(8), 1));
			actions.addView(close, Ui.weight1());
			card.addView(actions, ui.marginTop(10));
			TextView reopen = ui.link(L.t("باز کردن دوباره‌ی صفحه‌ی پرداخت"));
			reopen.setOnClickListener(tap -> activity.open(pending.url));
			card.addView(reopen, Ui.wrap());
			if (note != null) {
				TextView status = ui.text(note, 13f, Ui.WARN, 0);
				status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
				card.addView(status, ui.marginTop(4));
			}
		}
		box.addView(card, full);
	}

	private TextView errorLine() {
		TextView view = ui.text("", 13.5f, Ui.ERR, 0);
		view.setVisibility(View.GONE);
		view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		return view;
	}

	/**
	 * Builds a Plan carrying only id, slug and name. Other fields keep whatever new Plan() gives
	 * them.
	 */
	private static Models.Plan planOf(Checkout.Pending pending) {
		Models.Plan plan = new Models.Plan();
		plan.id = pending.planId; plan.slug = pending.planSlug; plan.name = pending.planName;
		return plan;
	}

	/** Asks the server where the payment stands; a {@code manual} check also reports its status in a note. */
	private void check(boolean manual) {
		Checkout.Pending pending = pending();
		String token = activity.store.token();
		// This guard runs after pending(), so an expired record has already been erased and
		// nothing is requested for it.
		if (checking || pending == null || token == null) return;
		// Renders at once so the disabled "checking" button appears before the request leaves.
		checking = true; note = null; render();
		// The id is captured so the reply can be matched against whatever is stored when it
		// arrives.
		final String paymentId = pending.paymentId;
		activity.bg.execute(() -> {
			Api.Error failure = null; Checkout.Payment payment = null;
			try {
				payment = Checkout.Payment.parse(Api.call(activity.store, "GET", "/api/v1/client/pay/" + paymentId, null, token));
				// An unparseable reply is turned into a bad_response error with status 0, so it
				// follows the same path as a server error.
				if (payment == null) failure = new Api.Error(0, "bad_response",
					L.t("پاسخ نامعتبر از سایت؛ دوباره امتحان کن"), 0);
			} catch (Api.Error error) {
				failure = error;
			}
			final Api.Error checkFailure = failure; final Checkout.Payment outcome = payment;
			activity.main.post(() -> {
				checking = false;
				Checkout.Pending current = pending();
				// Drops the reply if the record was forgotten, expired or replaced during the
				// request. render still runs so the checking label goes away.
				if (current == null || !current.paymentId.equals(paymentId)) { render(); return; }
				if (checkFailure != null) {
					// An unauthorized reply erases the record and sends the user to sign in,
					// returning to the plans screen afterwards.
					if (checkFailure.unauthorized()) { forget(); activity.signInThen(MainActivity.Screen.PLANS, true); return; }
					// A 404 means the server no longer knows this payment, so the card is removed.
					// Other errors stay silent on automatic checks and become a note only on
					// manual ones.
					if (checkFailure.status == 404) forget();
					else if (manual) note = Checkout.errorText(checkFailure.code, checkFailure.getMessage());
				} else if (outcome.paid()) {
					// forget runs first so the render below removes the card. Then the account is
					// refreshed and the success dialog shows.
					forget(); Log.w("خرید اشتراک: پرداخت موفق بود"); activity.refreshAccount(); paidDialog(outcome);
				} else if (outcome.failed()) {
					// failed stays set until stateFor changes or forget runs, so later renders
					// keep the failure card.
					failed = true;
				} else {
					failed = false;
					if (manual) note = L.t("هنوز جواب بانک نرسیده؛ چند ثانیه‌ی دیگر دوباره بزن");
				}
				render();
			});
		});
	}

	private void paidDialog(Checkout.Payment payment) {
		// Showing a dialog on a finishing activity is skipped.
		if (activity.isFinishing()) return;
		String ref = payment.refNumber == null ? null : L.f("کد پیگیری: {0}", AuthForms.ltr(payment.refNumber));
		// A RuntimeException from building or showing the dialog is swallowed, so a dialog that
		// cannot attach does not crash the result handler.
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity, Ui.dialogTheme())
				.setTitle(L.t("پرداخت موفق بود؛ اشتراکت فعال شد"))
				.setPositiveButton(L.t("متوجه شدم"), null);
			if (ref != null) dialog.setMessage(ref);
			dialog.show();
		} catch (RuntimeException ignored) { }
	}

	/** Opens the invoice for {@code plan}. {@code buyButton}'s
	 *  label is swapped for the short "preparing" wait; {@code errorView} surfaces failures. */
	void buy(Models.Plan plan, TextView buyButton, TextView errorView) {
		if (busy) return;
		// Hides an error left over from an earlier attempt before anything else runs.
		errorView.setVisibility(View.GONE);
		if (!signedIn()) {
			activity.toast(L.t("برای خرید اول وارد حسابت شو"));
			activity.signInThen(MainActivity.Screen.PLANS, false);
			return;
		}
		// A plan id that fails safeId is never sent; the user sees the not_found text instead.
		if (!Models.safeId(plan.id)) { showError(errorView, Checkout.errorText("not_found", null)); return; }
		busy = true;
		// Saves the current label so it can be put back when the quote reply arrives.
		CharSequence idle = buyButton.getText();
		buyButton.setEnabled(false); buyButton.setText(L.t("در حال گرفتن پیش‌فاکتور…"));
		String token = activity.store.token();
		// Starts the Terms fetch now, so the dialog usually has the text by the time the quote
		// returns.
		TermsLoad terms = loadTerms(); // fetched alongside the quote
		activity.bg.execute(() -> {
			Api.Error failure = null; Checkout.Quote quote = null;
			try {
				quote = Checkout.Quote.parse(Api.call(activity.store, "GET",
					"/api/v1/client/pay/quote?planId=" + enc(plan.id), null, token));
				if (quote == null) failure = new Api.Error(0, "bad_response",
					L.t("پاسخ نامعتبر از سایت؛ دوباره امتحان کن"), 0);
			} catch (Api.Error error) {
				failure = error;
			}
			final Api.Error serverError = failure; final Checkout.Quote fetched = quote;
			activity.main.post(() -> {
				// Restores the button before the finishing check, so it is re-enabled even when
				// nothing else runs.
				busy = false; buyButton.setEnabled(true); buyButton.setText(idle);
				if (activity.isFinishing()) return;
				if (fetched != null) invoice(fetched, plan, errorView, terms);
				else failed(serverError, plan, errorView);
			});
		});
	}

	/**
	 * Returns the holder at once. Its post sets done and terms, then runs then if invoice already
	 * installed it, and invoice runs then itself if done is already set. Both sides run on the
	 * main thread, so the callback runs once whichever finishes first.
	 */
	private TermsLoad loadTerms() {
		TermsLoad load = new TermsLoad();
		activity.bg.execute(() -> {
			Checkout.Terms fetched = null;
			// The Terms request is sent without a token. Any Api.Error leaves terms null, which
			// fillTerms turns into the link fallback.
			try { fetched = Checkout.Terms.parse(Api.call(activity.store, "GET", "/api/v1/terms", null, null)); }
			catch (Api.Error ignored) { } // null => the in-dialog page fallback
			final Checkout.Terms loaded = fetched;
			activity.main.post(() -> {
				load.done = true; load.terms = loaded;
				if (load.then != null) load.then.run();
			});
		});
		return load;
	}

	/**
	 * Uses the termsUrl from cached plans when it passes safeMediaUrl, and otherwise the site's
	 * subscription-terms anchor.
	 */
	private String termsUrl() {
		String page = null;
		try {
			String cached = activity.store.cachedPlans();
			if (cached != null) page = Models.Plans.parse(new JSONObject(cached)).termsUrl;
		} catch (JSONException ignored) { }
		return (page == null || !Models.safeMediaUrl(page, false)) ? activity.site("/terms#subscription") : page;
	}

	/**
	 * Routes request failures. Unauthorized goes to sign-in. A response olderSite accepts opens
	 * the plan's web buy page. Anything else becomes text under the buy button.
	 */
	private void failed(Api.Error failure, Models.Plan plan, TextView errorView) {
		if (failure.unauthorized()) { activity.signInThen(MainActivity.Screen.PLANS, true); return; }
		if (Checkout.olderSite(failure.status, failure.body != null)) {
			activity.open(activity.site(plan.buyPath()));
			return;
		}
		showError(errorView, Checkout.errorText(failure.code, failure.getMessage()));
	}

	private void showError(TextView errorView, String message) {
		errorView.setText(message); errorView.setVisibility(View.VISIBLE);
		activity.reveal(errorView);
	}

	// -------- The purchase dialog --------

	/** Opens the invoice/promo/terms/pay dialog on a fetched quote. */
	private void invoice(Checkout.Quote quote, Models.Plan plan, TextView errorView, TermsLoad terms) {
		// Builds the whole dialog in code: a card inside a ScrollView, shown with a transparent
		// inset window.
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final LinearLayout body = ui.card();
		body.setLayoutDirection(Ui.dir());
		body.setBackground(ui.rounded(Ui.SURFACE, Ui.LINE_STRONG, 18));
		body.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(16));

		// Current quote + the invoice lines are rebuilt in place as promo lookups replace the quote.
		final Checkout.Quote[] current = {quote};
		final boolean unlimitedPlan = plan.unlimited;
		final LinearLayout invoiceLines;

		body.addView(ui.text(L.t("پیش‌فاکتور خرید"), 18, Ui.TEXT, 2), Ui.match());
		// The plan's unlimited flag is copied onto this quote; codeBox does the same for each
		// replacement quote.
		if (unlimitedPlan) quote.unlimited = true; // the plan's unlimited flag carries over to the quote
		// Falls back to the plan name when the quote names nothing.
		String what = quote.what().isEmpty() ? plan.name : quote.what();
		body.addView(line(L.t("اشتراک"), what, Ui.TEXT, false, true), ui.marginTop(12));

		invoiceLines = ui.vbox();
		body.addView(invoiceLines, ui.marginTop(8));
		fillLines(invoiceLines, quote);

		body.addView(codeBox(plan, current, invoiceLines), ui.marginTop(14));

		// Explains what the payment button does.
		body.addView(ui.text(quote.upgradeFrom != null
				? L.f("با «پرداخت با درگاه بانکی» صفحه‌ی امن بانک در مرورگر باز می‌شود و همین مبلغ کسر می‌شود. پلن تازه بلافاصله بعد از پرداخت موفق شروع می‌شود و جای پلن «{0}» را می‌گیرد؛ ارزش باقی‌مانده‌ی آن از همین مبلغ کم شده است.", quote.upgradeFrom)
				: L.t("با «پرداخت با درگاه بانکی» صفحه‌ی درگاه امن بانکی در مرورگر باز می‌شود و همین مبلغ کسر می‌شود. اشتراک بلافاصله بعد از پرداخت موفق فعال می‌شود؛ اگر اشتراک فعالی داری، حجم و روزهای این اشتراک به آن اضافه می‌شود."), 12.5f, Ui.MUTED, 0), ui.marginTop(14));

		// Terms acknowledgement: scrollable text + an explicit tickbox; payment stays locked until ticked.
		LinearLayout termsHead = ui.hbox();
		termsHead.addView(ui.text(L.t("قوانین و مقررات"), 14.5f, Ui.TEXT, 1), Ui.weight1());
		final TextView termsUpdated = ui.text("", 12, Ui.FAINT, 0);
		termsUpdated.setVisibility(View.GONE);
		LinearLayout.LayoutParams updatedLp = Ui.wrap(); updatedLp.setMarginStart(ui.dp(10));
		termsHead.addView(termsUpdated, updatedLp);
		body.addView(termsHead, ui.marginTop(16));

		// The Terms text sits in its own height-capped scroll box inside the dialog's scroll.
		ScrollView termsBox = termsBox();
		final LinearLayout termsInner = ui.vbox();
		termsInner.setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4));
		termsBox.addView(termsInner, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		body.addView(termsBox, ui.marginTop(8));

		final CheckBox termsCheck = new CheckBox(activity);
		termsCheck.setText(L.t("قوانین و مقررات را خواندم و می‌پذیرم"));
		termsCheck.setTextColor(Ui.TEXT); termsCheck.setTextSize(14); termsCheck.setTypeface(ui.regular);
		termsCheck.setButtonTintList(ColorStateList.valueOf(Ui.TEAL));
		termsCheck.setLayoutDirection(Ui.dir());
		termsCheck.setMinHeight(ui.dp(44));
		body.addView(termsCheck, ui.marginTop(6));

		final TextView pay = ui.button(L.t("پرداخت با درگاه بانکی"), R.drawable.ic_lock, true);
		body.addView(pay, ui.marginTop(10));
		final TextView cancel = ui.button(L.t("انصراف"), 0, false);
		cancel.setOnClickListener(tap -> dialog.dismiss());
		body.addView(cancel, ui.marginTop(8));
		// Pay starts disabled, and only the checkbox listener turns it on or off.
		payable(pay, false);
		termsCheck.setOnCheckedChangeListener((checkbox, checked) -> payable(pay, checked));
		// The box cannot be ticked until the text or its fallback link has been rendered.
		termsCheck.setEnabled(false); // enabled once the pre-fetched document renders

		// Renders the terms once loaded; until then a loading line shows.
		TermsLoad termsLoad = terms;
		// When run, this replaces the loading line with the text and unlocks the checkbox.
		termsLoad.then = () -> {
			fillTerms(termsInner, termsUpdated, termsLoad.terms);
			termsCheck.setEnabled(true);
		};
		// If the Terms already arrived, the text renders now; otherwise loadTerms' post runs the
		// callback later.
		if (termsLoad.done) termsLoad.then.run();
		else termsInner.addView(ui.text(L.t("در حال باز کردن متن قوانین…"), 13, Ui.MUTED, 0), Ui.match());

		pay.setOnClickListener(tap -> {
			// Repeats the lock in code so a tap that gets through with the box unticked still does
			// nothing.
			if (!termsCheck.isChecked()) return;
			// Sends terms version 0 when the document could not be loaded and only the link
			// fallback was shown.
			start(current[0], plan, dialog, pay, cancel, termsCheck, errorView, termsLoad.terms == null ? 0 : termsLoad.terms.version);
		});

		final ScrollView scroll = new ScrollView(activity);
		scroll.addView(body, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(scroll);
		Window window = dialog.getWindow();
		if (window != null) {
			// The transparent inset leaves a 16dp margin between the dialog card and the screen
			// edges.
			window.setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), ui.dp(16)));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A failure to show is swallowed, and the user stays on the plans screen.
		try { dialog.show(); } catch (RuntimeException ignored) { }
	}

	/**
	 * Redraws the invoice lines from Checkout.lines. Kind 3 is the total, drawn in the ON colour
	 * and bold; kind 1 is drawn in teal. A line that starts a new part gets a divider and no top
	 * margin.
	 */
	private void fillLines(LinearLayout invoice, Checkout.Quote quote) {
		invoice.removeAllViews();
		for (Checkout.Line entry : Checkout.lines(quote)) {
			if (entry.newPart) invoice.addView(ui.divider());
			boolean totalLine = entry.kind == 3;
			int color = totalLine ? Ui.ON : entry.kind == 1 ? Ui.TEAL : Ui.TEXT;
			invoice.addView(line(entry.label, entry.amount, color, totalLine, totalLine), entry.newPart ? Ui.match() : ui.marginTop(8));
		}
	}

	private View codeBox(Models.Plan plan, Checkout.Quote[] current, LinearLayout invoiceLines) {
		LinearLayout box = ui.vbox();
		LinearLayout row = ui.hbox();
		EditText input = ui.input(L.t("کد تخفیف"), true, false, false);
		// Caps the code at 24 characters.
		input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(24) });
		input.setContentDescription(L.t("کد تخفیف"));
		row.addView(input, Ui.weight1());
		TextView apply = ui.button(L.t("اعمال"), 0, false);
		LinearLayout.LayoutParams applyLp = Ui.wrap(); applyLp.setMarginStart(ui.dp(8));
		row.addView(apply, applyLp);
		box.addView(row, Ui.match());
		final TextView status = ui.text("", 12.5f, Ui.MUTED, 0);
		status.setVisibility(View.GONE);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		box.addView(status, ui.marginTop(6));

		apply.setOnClickListener(tap -> {
			String code = input.getText().toString().trim();
			// A blank code is only sent to clear an applied one.
			if (busy || (code.isEmpty() && current[0].code == null)) return;
			// Takes the shared busy flag, so applying a code is refused while a quote or payment
			// start is running.
			busy = true; apply.setEnabled(false); status.setVisibility(View.GONE);
			String token = activity.store.token();
			activity.bg.execute(() -> {
				Checkout.Quote updated = null; String error = null;
				try {
					updated = Checkout.Quote.parse(Api.call(activity.store, "GET",
						"/api/v1/client/pay/quote?planId=" + enc(plan.id) + "&code=" + enc(code), null, token));
				} catch (Api.Error failure) {
					// The failure's text is shown. A reply that parses to null without an error
					// gets the generic invalid-reply message instead.
					error = Checkout.errorText(failure.code, failure.getMessage());
				}
				final Checkout.Quote done = updated; final String message = error;
				activity.main.post(() -> {
					busy = false; apply.setEnabled(true);
					if (done == null) { say(status, message != null ? message : L.t("پاسخ نامعتبر از سایت؛ دوباره امتحان کن"), Ui.ERR); return; }
					// Each new quote inherits the plan's unlimited flag, as the first one did.
					if (plan.unlimited) done.unlimited = true;
					// Storing the new quote makes pay use it, and the lines are redrawn from it.
					current[0] = done;
					fillLines(invoiceLines, done);
					// An applied code shows in teal and a server note in muted text. If both are
					// null the status stays hidden.
					if (done.code != null) say(status, L.f("کد {0} اعمال شد.", done.code), Ui.TEAL);
					else if (done.codeNote != null) say(status, done.codeNote, Ui.MUTED);
				});
			});
		});
		return box;
	}

	private static void say(TextView status, String text, int color) {
		status.setText(text); status.setTextColor(color); status.setVisibility(View.VISIBLE);
	}

	/**
	 * Disabled pay is drawn at 45% opacity.
	 */
	private static void payable(TextView pay, boolean ready) { pay.setEnabled(ready); pay.setAlpha(ready ? 1f : 0.45f); }

	/**
	 * Caps the Terms box at 240dp. When the height spec is UNSPECIFIED, as inside the dialog's
	 * outer ScrollView, or larger than the cap, it is replaced by AT_MOST 240dp. For example, an
	 * offer of 600dp measures at most 240dp, while an offer of 180dp passes through unchanged.
	 */
	private ScrollView termsBox() {
		final int capPx = ui.dp(240);
		ScrollView scroll = new ScrollView(activity) {
			@Override protected void onMeasure(int widthSpec, int heightSpec) {
				int mode = MeasureSpec.getMode(heightSpec);
				boolean capped = mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightSpec) > capPx;
				super.onMeasure(widthSpec, capped ? MeasureSpec.makeMeasureSpec(capPx, MeasureSpec.AT_MOST) : heightSpec);
			}
		};
		scroll.setBackground(ui.rounded(Ui.SURFACE2, Ui.LINE, 12));
		scroll.setPadding(ui.dp(4), ui.dp(8), ui.dp(4), ui.dp(8));
		// Nested scrolling lets the inner box scroll inside the outer dialog scroll.
		scroll.setNestedScrollingEnabled(true);
		scroll.setScrollbarFadingEnabled(false);
		scroll.setVerticalScrollBarEnabled(true);
		return scroll;
	}

	/** Paints the full Terms document (or a fallback link when it couldn't be fetched). */
	private void fillTerms(LinearLayout inner, TextView updated, Checkout.Terms terms) {
		inner.removeAllViews();
		// With no document, a short notice and a link to termsUrl() replace the text.
		if (terms == null) {
			inner.addView(ui.text(L.t("متن قوانین الان باز نشد."), 13.5f, Ui.MUTED, 0), Ui.match());
			TextView open = ui.link(L.t("خواندن در سایت"));
			String targetPage = termsUrl();
			open.setOnClickListener(tap -> activity.open(targetPage));
			inner.addView(open, Ui.wrap());
			return;
		}
		if (terms.updated != null) {
			updated.setText(L.f("به‌روزرسانی: {0}", terms.updated));
			updated.setVisibility(View.VISIBLE);
		}
		// Only the first section title skips the top margin.
		boolean firstSection = true;
		for (Checkout.Terms.Section section : terms.sections) {
			inner.addView(ui.text(section.title, 14, Ui.TEXT, 1), firstSection ? Ui.match() : ui.marginTop(14)); firstSection = false;
			for (String paragraph : section.paragraphs) {
				TextView para = ui.text(paragraph, 13, Ui.MUTED, 0);
				para.setLineSpacing(ui.dp(2), 1.15f);
				inner.addView(para, ui.marginTop(6));
			}
		}
	}

	/**
	 * Draws one label and amount row. headline enlarges and bolds both sides; total alone only
	 * bolds the amount. The subscription row passes total only, and total invoice lines pass both.
	 */
	private View line(String title, String value, int color, boolean headline, boolean total) {
		LinearLayout row = ui.hbox();
		row.setGravity(Gravity.TOP); // label and amount align at the top
		row.addView(ui.text(title, headline ? 14.5f : 13.5f, headline ? Ui.TEXT : Ui.MUTED, headline ? 1 : 0), Ui.weight1());
		TextView amount = ui.text(value, headline ? 16 : 13.5f, color, headline ? 2 : total ? 1 : 0);
		amount.setGravity(Gravity.END);
		LinearLayout.LayoutParams lp = Ui.wrap(); lp.setMarginStart(ui.dp(12));
		row.addView(amount, lp);
		return row;
	}

	/**
	 * Sends the payment start, then stores the pending record and opens the gateway.
	 */
	private void start(Checkout.Quote quote, Models.Plan plan, Dialog dialog, TextView pay, TextView cancel, CheckBox termsCheck, TextView errorView, int termsVersion) {
		if (busy) return;
		busy = true;
		pay.setEnabled(false); pay.setText(L.t("در حال انتقال به درگاه…"));
		cancel.setEnabled(false); termsCheck.setEnabled(false);
		// The dialog cannot be cancelled while the request runs, and cancel, pay and the checkbox
		// are disabled with it.
		dialog.setCancelable(false); // no dismissing mid-flight
		String token = activity.store.token();
		// The body carries the plan id, the accepted Terms version and the quote's applied code,
		// if any.
		JSONObject requestBody = Checkout.startBody(plan.id, termsVersion, quote.code);
		activity.bg.execute(() -> {
			Api.Error failure = null; String paymentId = null, gatewayUrl = null;
			try {
				JSONObject response = Api.call(activity.store, "POST", "/api/v1/client/pay/start", requestBody, token);
				paymentId = Models.str(response, "paymentId");
				gatewayUrl = Models.str(response, "url");
				// A reply whose id fails safeId or whose URL fails gatewayUrl is treated as a
				// bad_response error, so nothing is stored or opened.
				if (!Models.safeId(paymentId) || !Checkout.gatewayUrl(gatewayUrl))
					failure = new Api.Error(0, "bad_response", L.t("درگاه پرداخت جواب درستی نداد؛ دوباره امتحان کن"), 0);
			} catch (Api.Error error) {
				failure = error;
			}
			final Api.Error startFailure = failure; final String createdId = paymentId; final String url = gatewayUrl;
			activity.main.post(() -> {
				busy = false;
				// The dialog closes before the outcome is handled, and a dismiss error is ignored.
				try { dialog.dismiss(); } catch (RuntimeException ignored) { }
				// Errors go through failed and appear under the original buy button's error view.
				if (startFailure != null) { failed(startFailure, plan, errorView); return; }
				// Persist the hand-off so it can be verified later, then open the gateway.
				String name = quote.planName.isEmpty() ? plan.name : quote.planName;
				try {
					// The record is stored before the browser opens, so onResume finds it on
					// return. Its start time comes from the current clock.
					activity.store.setPendingPayment(new Checkout.Pending(createdId, plan.id, plan.slug, name, url, System.currentTimeMillis()).toJson());
				} catch (JSONException ignored) { /* keep the purchase going even if the card can't be persisted */ }
				Log.w("خرید اشتراک: صفحه‌ی درگاه باز شد");
				// Draws the new pending card and scrolls it into view when its screen is still
				// shown.
				render();
				if (box != null && activity.screen == boxScreen) activity.reveal(box);
				activity.open(url);
			});
		});
	}

	/**
	 * URL-encodes as UTF-8 and returns the raw value if the encoding is refused.
	 */
	private static String enc(String value) {
		try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException ignored) { return value; }
	}

	/** Terms document + the render-time closure, fetched in parallel with the quote. */
	static final class TermsLoad { boolean done; Checkout.Terms terms; Runnable then; private TermsLoad() { } }
}
