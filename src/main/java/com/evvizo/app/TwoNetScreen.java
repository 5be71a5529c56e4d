/*
 * Builds a screen that explains ways to have two internet connections, lists tips, and keeps a
 * live box showing which networks are visible and whether the dual connection is running. build()
 * adds every card through the activity once and then calls tick(). tick() can be called again and
 * again, but it rebuilds only the live box, and only when a signature of the current readings has
 * changed. seenBox and seenSig are the state the two methods share.
 */
package com.evvizo.app;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * صفحهٔ «بازی با دو اینترنت»: راهنمای راه‌های داشتن دو اینترنت، چند نکته،
 * و نمایش زندهٔ اینترنت‌هایی که الان دیده می‌شوند و وضعیت دو اینترنت.
 */
final class TwoNetScreen {
    static final String TITLE = "بازی با دو اینترنت";
    private final MainActivity activity;
    private final Ui ui;
    private LinearLayout seenBox;
    /**
     * Signature of what the live box last showed; the empty value means nothing has been drawn
     * yet, so the next tick always redraws.
     */
    private String seenSig = "";

    TwoNetScreen(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    void build() {
        // build() creates a fresh seenBox, so the old signature must be cleared; otherwise tick()
        // could match it and leave the new box empty.
        seenSig = "";
        LinearLayout hero = ui.card();
        hero.addView(ui.title(L.t("بازی با دو اینترنت")));
        TextView intro = ui.sub(L.t(
                "بسته‌های کوچک بازی هم از اینترنت اصلی و هم از اینترنت دوم می‌روند؛ "
                        + "هر کدام زودتر برسد می‌ماند. اگر یکی لحظه‌ای کند یا قطع شود، دیگری جایش را "
                        + "می‌گیرد. بسته‌های سنگین (دانلود) هیچ‌وقت از اینترنت دوم نمی‌روند؛ اینترنت "
                        + "دوم فقط حدود ۸۰ مگابایت در هر ساعت بازی خرج می‌کند. بهترین نتیجه وقتی است "
                        + "که دو اینترنت از دو اپراتور مختلف باشند."));
        intro.setLineSpacing(ui.dp(3), 1);
        hero.addView(intro, ui.marginTop(6));
        activity.add(hero);

        activity.add(ui.section(L.t("الان این اینترنت‌ها را می‌بینم")));
        seenBox = ui.card();
        activity.add(seenBox);

        activity.add(ui.section(L.t("راه‌های داشتن دو اینترنت")));
        int n = 1;
        // Each way becomes one card. Its title is numbered from 1 with Fmt.fa, and its steps are
        // numbered separately from 1 inside the card.
        for (TwoNetGuide.Way w : TwoNetGuide.WAYS) {
            LinearLayout card = ui.card();
            card.addView(ui.title(Fmt.fa(n++) + ". " + L.t(w.title)));
            TextView lead = ui.sub(L.t(w.lead));
            lead.setLineSpacing(ui.dp(3), 1);
            card.addView(lead, ui.marginTop(4));
            int s = 1;
            for (String step : w.steps) {
                card.addView(step(s++, L.t(step)), ui.marginTop(10));
            }
            activity.add(card, 10);
        }

        activity.add(ui.section(L.t("چند نکته")));
        LinearLayout tips = ui.card();
        boolean first = true;
        for (String tip : TwoNetGuide.TIPS) {
            TextView tipView = ui.text("• " + L.t(tip), 13.5f, Ui.TEXT, 0);
            tipView.setLineSpacing(ui.dp(3), 1);
            // Only the first tip gets no top margin; later ones are spaced 8 apart.
            tips.addView(tipView, first ? Ui.match() : ui.marginTop(8));
            first = false;
        }
        activity.add(tips);
        tick();
    }

    void tick() {
        // tick() before build() has no box to fill, so it returns quietly.
        if (seenBox == null) {
            return;
        }
        String network = null;
        try {
            network = ProblemReporter.network(activity);
        } catch (RuntimeException ignored) {
            // خواندن وضعیت شبکه شکست خورد؛ با مقدار null ادامه می‌دهیم
        }
        boolean mobile = MultiNet.hasCellular(activity);
        boolean dataSaver = MultiNet.dataSaverOn(activity);
        // The link counts as connected only when the phase is ON and the gate is false. Otherwise
        // the state is forced to OFF, usage to 0 and the last match to -1, so the extra lines
        // below stay hidden.
        boolean on = TunnelState.phase == TunnelState.Phase.ON && !TunnelState.gate;
        MultiState multi = on ? MultiLink.state : MultiState.OFF;
        long usedBytes = on ? MultiLink.usage.total() : 0;
        long matchBytes = on ? MultiLink.lastMatchBytes : -1;
        // امضای وضعیت فعلی؛ اگر تغییری نکرده باشد چیزی دوباره ساخته نمی‌شود
        String sig = network + "|" + mobile + "|" + dataSaver + "|" + multi.kind + "|"
                + multi.line() + "|" + on + "|" + MultiLink.megabytes(usedBytes) + "|"
                + MultiLink.megabytes(Math.max(0, matchBytes)) + "|" + (matchBytes > 0);
        // The signature uses the formatted megabyte text, so byte changes that round to the same
        // shown value cause no redraw. The -1 of matchBytes is clamped to 0 there, and the trailing
        // boolean still tells "none" apart from a real zero.
        if (sig.equals(seenSig)) {
            return;
        }
        seenSig = sig;
        seenBox.removeAllViews();
        boolean first = true;
        for (String line : TwoNetGuide.seen(network, mobile, dataSaver)) {
            // Lines that start with the localized word for main or second count as a found network
            // and use normal text color; any other line is shown as a warning.
            boolean good = line.startsWith(L.t("اصلی"))
                    || line.startsWith(L.t("دوم"));
            TextView tv = ui.text(line, 14, good ? Ui.TEXT : Ui.WARN, 0);
            tv.setLineSpacing(ui.dp(3), 1);
            seenBox.addView(tv, first ? Ui.match() : ui.marginTop(6));
            first = false;
        }
        TextView multiView = ui.text(on ? stateText(multi)
                        : L.t("وقتی وصل شوی، همین‌جا می‌گویم دو اینترنت روشن است یا نه."),
                13.5f, on ? color(multi) : Ui.MUTED, on ? 1 : 0);
        multiView.setGravity(Gravity.START);
        seenBox.addView(multiView, ui.marginTop(10));
        // Both usage lines appear only for positive values, which happens only while connected.
        if (usedBytes > 0) {
            seenBox.addView(ui.text(TwoNetGuide.usedLine(usedBytes), 13, Ui.TEXT, 0),
                    ui.marginTop(6));
        }
        if (matchBytes > 0) {
            seenBox.addView(ui.text(MultiLink.lastMatchLine(matchBytes), 13, Ui.MUTED, 0),
                    ui.marginTop(4));
        }
    }

    private static String stateText(MultiState state) {
        // OFF gets its own wording; every other state shows its own line() text.
        if (state.kind == MultiState.Kind.OFF) {
            return L.t("دو اینترنت: خاموش");
        }
        return state.line();
    }

    private static int color(MultiState state) {
        // ON is a fixed green, READY is teal, OFF is muted, and any other kind falls through to
        // the warning color.
        if (state.kind == MultiState.Kind.ON) {
            return Ui.GREEN;
        }
        if (state.kind == MultiState.Kind.READY) {
            return Ui.TEAL;
        }
        return state.kind == MultiState.Kind.OFF ? Ui.MUTED : Ui.WARN;
    }

    private View step(int number, String text) {
        // One step row: a 24dp rounded number badge with a 10dp end margin, then the body text,
        // which takes the remaining width through weight.
        LinearLayout step = ui.hbox();
        TextView badge = ui.text(Fmt.fa(number), 12, Ui.TEAL, 2);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(ui.rounded(0x2442DABC, 0, 12));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24));
        badgeLp.setMarginEnd(ui.dp(10));
        step.addView(badge, badgeLp);
        TextView body = ui.text(text, 14, Ui.TEXT, 0);
        body.setLineSpacing(ui.dp(3), 1);
        step.addView(body, Ui.weight1());
        return step;
    }
}
