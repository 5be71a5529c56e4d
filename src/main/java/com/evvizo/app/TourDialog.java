/*
 * Builds and runs a modal, paged walkthrough dialog whose pages come from Tour.PAGES. maybe()
 * decides whether the tour is due and opens it. show() builds a fresh view tree, sets the checkbox
 * from the store and renders page 0. The back and next clicks change page and re-render the same
 * views. The view fields and open are shared by build, render and the listeners, so build must run
 * before render. Dismissal clears open, drops the image and schedules the activity's next dialog.
 */
package com.evvizo.app;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Paged feature tour dialog. */
final class TourDialog {
    private final MainActivity activity;
    private final Ui ui;
    /**
     * Non-null only after dialog.show() succeeded, and set back to null by the dismiss listener.
     */
    private Dialog open;
    /**
     * Set on every show attempt by this instance and passed to Tour.due.
     */
    private boolean shown;
    /**
     * Zero-based index into Tour.PAGES; render reads it directly, so it must stay within
     * 0..size-1.
     */
    private int page;
    private ImageView image;
    private TextView step;
    private TextView title;
    private TextView text;
    private LinearLayout dots;
    private TextView skip;
    private TextView back;
    private TextView next;
    private CheckBox dontShow;

    TourDialog(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    boolean isOpen() {
        return open != null;
    }

    /**
     * Returns true when a tour is already open or was just opened. Returns false when Tour.due
     * declines, another dialog is open, or Blocked.current() is non-null.
     */
    boolean maybe() {
        if (open != null) return true;
        if (!Tour.due(activity.store.tourDone(), shown,
                activity.screen == MainActivity.Screen.HOME,
                "account".equals(activity.store.mode()))
                || activity.dialogOpen() || Blocked.current() != null) return false;
        show();
        // show() can still fail to open the dialog, when the activity is finishing or dialog.show
        // throws, so the result is read from open rather than assumed.
        return open != null;
    }

    void show() {
        if (open != null || activity.isFinishing() || activity.isDestroyed()) return;
        shown = true;
        page = 0;
        Dialog dialog = build();
        // Must follow build(), which creates dontShow; it reflects the stored flag, so a reopened
        // tour shows the saved choice.
        dontShow.setChecked(activity.store.tourDone());
        render();
        // If dialog.show throws, the exception is swallowed and open stays null, so a later
        // maybe() call can try again.
        try {
            dialog.show();
            open = dialog;
        } catch (RuntimeException ignored) {
        }
    }

    private void close(boolean applyCheckbox) {
        // Skip passes false and leaves the stored flag untouched; only finishing the last page
        // writes the checkbox state.
        if (applyCheckbox) activity.store.setTourDone(dontShow.isChecked());
        if (open != null) open.dismiss();
    }

    private void render() {
        int total = Tour.PAGES.size();
        Tour.Page current = Tour.PAGES.get(page);
        // With seven pages, page 6 is last: skip is hidden, the checkbox appears and next shows
        // the finishing label.
        boolean last = page == total - 1;
        image.setImageResource(picture(current.image));
        image.setContentDescription(L.t(current.title));
        step.setText(Tour.step(page, total));
        title.setText(L.t(current.title));
        text.setText(L.t(current.text));
        // The dots are rebuilt on every render; the current one is 18dp wide and the others are
        // 7dp.
        dots.removeAllViews();
        for (int i = 0; i < total; i++) {
            View dot = new View(activity);
            dot.setBackground(ui.rounded(i == page ? Ui.TEAL : Ui.LINE_STRONG, 0, 4));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    ui.dp(i == page ? 18 : 7), ui.dp(7));
            param.setMarginStart(ui.dp(3));
            param.setMarginEnd(ui.dp(3));
            dots.addView(dot, param);
        }
        // INVISIBLE keeps the link's space, so the header row does not collapse on the last page.
        skip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        back.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
        // Back is GONE on page 0, so next's start margin is dropped there and set to 10dp once
        // back appears.
        LinearLayout.LayoutParams nextParam = (LinearLayout.LayoutParams) next.getLayoutParams();
        if (nextParam != null) {
            nextParam.setMarginStart(page > 0 ? ui.dp(10) : 0);
            next.setLayoutParams(nextParam);
        }
        dontShow.setVisibility(last ? View.VISIBLE : View.GONE);
        next.setText(L.t(last ? "تمام" : "بعدی"));
    }

    /**
     * Unknown keys map to 0.
     */
    private static int picture(String key) {
        switch (key) {
            case "report": return R.drawable.tour_report;
            case "power": return R.drawable.tour_power;
            case "quality": return R.drawable.tour_quality;
            case "twonet": return R.drawable.tour_twonet;
            case "mode": return R.drawable.tour_mode;
            case "menu": return R.drawable.tour_menu;
            case "share": return R.drawable.tour_share;
            default: return 0;
        }
    }

    /**
     * Creates every view and assigns the fields. It runs once per show(), so the fields always
     * refer to the latest dialog.
     */
    private Dialog build() {
        LinearLayout content = ui.card();
        content.setLayoutDirection(Ui.dir());
        content.setBackground(ui.rounded(Ui.SURFACE, Ui.LINE_STRONG, 18));
        content.setPadding(ui.dp(18), ui.dp(14), ui.dp(18), ui.dp(16));

        LinearLayout header = ui.hbox();
        header.setGravity(Gravity.CENTER_VERTICAL);
        step = ui.text("", 13, Ui.FAINT, 0);
        header.addView(step, Ui.weight1());
        skip = ui.link(L.t("رد کردن همه"));
        skip.setOnClickListener(v -> close(false));
        header.addView(skip, Ui.wrap());
        content.addView(header, Ui.match());

        // The image keeps left-to-right layout whatever the dialog's direction.
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(ui.rounded(Ui.SURFACE2, Ui.LINE, 12));
        frame.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        frame.setClipToOutline(true);
        image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        frame.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(250));
        frameParam.topMargin = ui.dp(8);
        content.addView(frame, frameParam);
        // In English the whole image frame is hidden, not just the picture.
        if (L.english) frame.setVisibility(View.GONE);

        title = ui.text("", 17, Ui.TEXT, 2);
        content.addView(title, ui.marginTop(14));
        text = ui.text("", 14, Ui.MUTED, 0);
        text.setLineSpacing(ui.dp(4), 1f);
        text.setMinLines(3);
        content.addView(text, ui.marginTop(6));

        dots = ui.hbox();
        dots.setGravity(Gravity.CENTER);
        content.addView(dots, ui.marginTop(12));

        dontShow = new CheckBox(activity);
        dontShow.setText(L.t("دیگر نمایش نده"));
        dontShow.setTextColor(Ui.TEXT);
        dontShow.setTextSize(14);
        dontShow.setTypeface(ui.regular);
        dontShow.setButtonTintList(ColorStateList.valueOf(Ui.TEAL));
        dontShow.setLayoutDirection(Ui.dir());
        content.addView(dontShow, ui.marginTop(10));

        LinearLayout actions = ui.hbox();
        back = ui.oneLine(ui.button(L.t("قبلی"), 0, false));
        back.setOnClickListener(v -> {
            if (page == 0) return;
            page--;
            render();
        });
        next = ui.oneLine(ui.button(L.t("بعدی"), 0, true));
        next.setOnClickListener(v -> {
            // On the last page, next closes the dialog and applies the checkbox instead of
            // advancing.
            if (page == Tour.PAGES.size() - 1) {
                close(true);
                return;
            }
            page++;
            render();
        });
        actions.addView(back, Ui.weight1());
        LinearLayout.LayoutParams nextParam = Ui.weight1();
        nextParam.setMarginStart(ui.dp(10));
        actions.addView(next, nextParam);
        content.addView(actions, ui.marginTop(14));

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches do not close the tour. A cancel still dismisses it, so the listener
        // runs, but the checkbox is not saved.
        dialog.setCanceledOnTouchOutside(false);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background inset by 14dp leaves a margin around the card while the
            // window spans the width and wraps its height.
            window.setBackgroundDrawable(new InsetDrawable(
                    new ColorDrawable(Color.TRANSPARENT), ui.dp(14)));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setOnDismissListener(done -> {
            // Clears open only if it still points at this dialog.
            if (open == dialog) open = null;
            image.setImageDrawable(null);
            // After a 350 ms delay, the activity's nextDialog is called on activity.main.
            activity.main.postDelayed(activity::nextDialog, 350);
        });
        return dialog;
    }
}
