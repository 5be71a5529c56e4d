/*
 * Drives a signal-finding screen that rebuilds its text from a fresh radio sample on every tick()
 * and tracks the best quality seen since build(). Each tick() also starts a background ping,
 * throttled to one every two seconds, and the result is posted back to the main thread. The beep
 * chain re-posts itself on the main handler while the sound switch is on. build() must run before
 * tick() has any effect, and leave() ends both chains, drops the keep-screen-on flag and releases
 * the tone generator.
 */
package com.evvizo.app;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Signal finder: a big quality number with its grade, the raw radio numbers,
 * the best reading seen so far, a ping line, an optional beep that follows the
 * quality, an optional keep-screen-on switch and the location permission prompt
 * needed to see cell changes.
 */
final class AntennaScreen {
    private final MainActivity activity;
    private final Ui ui;

    /**
     * Every main-thread callback goes through this handler; leave() cancels the beep chain, and a
     * ping result still runs to free the next ping.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // Ping runs off the main thread on a single daemon thread.
    private final ExecutorService pinger = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "antenna-ping");
        t.setDaemon(true);
        return t;
    });

    /**
     * These views stay null until build() runs; tick() and the ping callback check big or ping
     * before touching them.
     */
    private TextView rat, big, grade, numbers, best, warn, flap, ping, cellNote;
    private Switch sound, keepOn;

    // True between build() and leave(); every callback this screen owns checks it.
    private boolean open;
    private int q  = -1;   // current signal quality, -1 unknown
    private int bestQ = -1;  // best quality seen since build()
    /**
     * Start time of the last ping in milliseconds. It begins at 0, so the first tick() always
     * passes the two-second gap.
     */
    private long pingAt;

    /**
     * Set in tick() and cleared inside the posted result callback, so a second ping cannot start
     * while one is still running.
     */
    private volatile boolean pinging;
    /**
     * Created on the first beep and released and nulled in leave().
     */
    private ToneGenerator tone;
    /** The beep chain's one callback, so a switch turned off and on again replaces it. */
    private final Runnable beeper = this::beep;

    static final String TITLE = "آنتن‌یاب";

    AntennaScreen(MainActivity activity) { this.activity = activity; this.ui = activity.ui; }

    /**
     * Resets the best reading but not q, so the first tick() after a rebuild sets both from a
     * fresh sample.
     */
    void build() {
        open = true;
        bestQ = -1;

        // ── The grade itself ──────────────────────────────────────────
        LinearLayout card = ui.card();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        rat = ui.text("", 15, Ui.TEAL, 2);
        rat.setGravity(Gravity.CENTER);
        card.addView(rat, Ui.match());

        big = ui.text("…", 64, Ui.TEXT, 2);
        big.setGravity(Gravity.CENTER);
        card.addView(big, Ui.match());

        grade = ui.text("", 15, Ui.MUTED, 1);
        grade.setGravity(Gravity.CENTER);
        card.addView(grade, Ui.match());

        numbers = ui.text("", 13, Ui.FAINT, 0);
        numbers.setGravity(Gravity.CENTER);
        card.addView(numbers, ui.marginTop(6));

        best = ui.text("", 13, Ui.TEAL, 1);
        best.setGravity(Gravity.CENTER);
        card.addView(best, ui.marginTop(6));

        ping = ui.text("", 13, Ui.MUTED, 0);
        ping.setGravity(Gravity.CENTER);
        card.addView(ping, ui.marginTop(4));
        activity.add(card);

        warn = ui.text("", 13.5f, Ui.WARN, 1);
        warn.setVisibility(View.GONE);
        activity.add(warn, 10);

        flap = ui.text("", 13.5f, Ui.WARN, 0);
        flap.setVisibility(View.GONE);
        activity.add(flap, 10);

        // ── Beep ──────────────────────────────────────────────────────
        LinearLayout beep = ui.card();
        beep.addView(ui.title(L.t("بهترین جای گوشی را پیدا کن")));
        beep.addView(ui.sub(L.t(
            "صدا را روشن کن و گوشی را آرام در خانه جابه‌جا کن: کنار پنجره، طبقه‌ی بالاتر، دور از دیوار بتنی. هر جا بوق‌ها تندتر شد و عدد بزرگ‌تر، سیگنال بهتر است. همان‌جا بازی کن؛ اگر با کامپیوتر بازی می‌کنی، گوشی را همان‌جا بگذار و با کابل بلندتر وصلش کن."
        )), ui.marginTop(4));
        sound = ui.toggle();
        // Turning the switch on starts the self-reposting beep chain, and either turn drops the
        // pending beep, so only one chain runs.
        sound.setOnCheckedChangeListener((b, on) -> { main.removeCallbacks(beeper); if (on) beep(); });
        beep.addView(ui.row(0, L.t("صدای آنتن‌یاب"), null, sound), ui.marginTop(6));
        activity.add(beep, 10);

        // ── Second phone as a second antenna ──────────────────────────
        LinearLayout secondPhone = ui.card();
        secondPhone.addView(ui.title(L.t("گوشی دوم = آنتن دوم")));
        secondPhone.addView(ui.sub(L.t(
            "اگر در خانه گوشی دیگری هست (بهتر با سیم‌کارت اپراتور دیگر)، آن را کنار پنجره یا هر جا سیگنالش بهتر است بگذار و «نقطه‌ی اتصال» (هات‌اسپات) آن را روشن کن. این گوشی را به وای‌فای آن وصل کن و داده‌ی همراه همین گوشی را هم روشن بگذار. ای بوستر بسته‌های بازی را هم‌زمان از هر دو اینترنت می‌فرستد و هر کدام زودتر برسد همان حساب می‌شود؛ دو دکل و دو اپراتور با هم کمتر قطع می‌شوند."
        )), ui.marginTop(4));
        secondPhone.addView(ui.sub(L.t(
            "روی گوشی دوم هم ای بوستر را باز کن و همین صفحه را بیاور تا با عدد بزرگ بهترین جا را برایش پیدا کنی. «حالت آنتن» صفحه را روشن نگه می‌دارد."
        )), ui.marginTop(6));
        keepOn = ui.toggle();
        // The window flag is set or cleared straight away; leave() clears it again whatever the
        // switch shows.
        keepOn.setOnCheckedChangeListener((b, on) -> keepScreen(on));
        secondPhone.addView(ui.row(0, L.t("حالت آنتن (صفحه روشن بماند)"), null, keepOn),
            ui.marginTop(6));
        activity.add(secondPhone, 10);

        // ── Location ──────────────────────────────────────────────────
        LinearLayout loc = ui.card();
        loc.addView(ui.title(L.t("دیدن عوض شدن دکل")));
        cellNote = ui.sub("");
        loc.addView(cellNote, ui.marginTop(4));

        TextView grant = ui.button(L.t("اجازه می‌دهم"), 0, false);
        grant.setOnClickListener(v -> activity.askLocation());
        loc.addView(grant, ui.marginTop(8));
        activity.add(loc, 10);

        // Fills every line at once so the screen is not left showing placeholders until the next
        // tick from outside.
        tick();
    }

    /** Re-reads the radio and refreshes every line of the screen; starts a ping when none is in flight. */
    void tick() {
        // leave() clears open and big; after that ticks do nothing.
        if (!open || big == null) return;
        RadioWatch rw = RadioWatch.get(activity);
        Radio.Sample s = rw.read();
        // A quality of -1 means unknown. It never raises bestQ, so the best line stays empty until
        // a real reading arrives.
        q = Radio.quality(s);
        if (q > bestQ) bestQ = q;

        String rat = Radio.label(s.rat);
        // The carrier name is optional; a failure here must not break the screen.
        String op = null;
        try { op = ProblemReporter.carrier(activity); } catch (RuntimeException ignored) { }
        this.rat.setText(rat == null
            ? L.t("اینترنت همراه پیدا نشد")
            : rat + ((op == null || op.isEmpty()) ? "" : " · " + op));

        // Colour bands: 72 gets the fixed bright colour, 35 gets WARN, 12 gets OFF, and -1 shows a
        // dash in FAINT.
        big.setText(q < 0 ? "—" : Fmt.fa(q));
        big.setTextColor(q < 0 ? Ui.FAINT
            : q >= 50 ? Ui.GREEN : q >= 30 ? Ui.WARN : Ui.OFF);
        grade.setText(Radio.grade(q));

        String nums = Radio.numbers(s);
        numbers.setText(nums != null ? nums : "");
        // The best line stays blank while bestQ is still -1.
        best.setText(bestQ < 0 ? "" : L.f("بهترین نقطه تا الان: {0}", Fmt.fa(bestQ)));

        String only4g = Radio.only4g(s.rat);
        warn.setText(only4g != null ? only4g : "");
        warn.setVisibility(only4g != null ? View.VISIBLE : View.GONE);

        // 5G↔4G switching seen within the last 24 hours.
        boolean flapping = RadioWatch.flapSeenAt > 0
            && System.currentTimeMillis() - RadioWatch.flapSeenAt < 24 * 3600 * 1000L;
        flap.setText(flapping
            ? L.t("۵G اینجا پایدار نیست") + ": "
                + L.t("گوشی وسط بازی چند بار بین ۵G و ۴G جابه‌جا شد و هر جابه‌جایی چند لحظه لگ می‌سازد. برای بازی، حالت شبکه‌ی گوشی را روی ۴G (LTE) بگذار: تنظیمات ← شبکه‌ی همراه ← حالت شبکه. جابه‌جا شدن بیشتر از سرعت ۵G ضرر دارد.")
            : "");
        flap.setVisibility(flapping ? View.VISIBLE : View.GONE);

        // Re-evaluated on every tick, so the note changes as soon as location access is granted.
        cellNote.setText(rw.canSeeCell()
            ? L.t("روشن است: وقتی گوشی وسط بازی به دکل دیگری برود، ای بوستر همان لحظه بسته‌ها را دوباره با فاصله می‌فرستد.")
            : L.t("برای اینکه ای بوستر بفهمد گوشی وسط بازی به دکل دیگری رفته، اندروید اجازه‌ی «موقعیت» می‌خواهد. ای بوستر مکان تو را نمی‌خواند و شماره‌ی دکل را هیچ‌جا نمی‌فرستد؛ فقط عوض شدنش را می‌بیند."));

        // At most one ping in flight, and at most one every two seconds.
        long now = System.currentTimeMillis();
        // With a ping finished and pingAt at 10,000, a tick at 11,500 skips pinging and one at
        // 12,000 starts the next.
        if (!pinging && now - pingAt >= 2000) {
            pingAt = now;
            pinging = true;
            // Ping the tunnel's server while it is connected, otherwise the API host.
            final String serverHost = TunnelState.serverHost;
            final boolean server = TunnelState.phase == TunnelState.Phase.ON
                && serverHost != null && !serverHost.isEmpty();
            pinger.execute(() -> {
                // The lookup runs on the ping thread. A null host skips the ping, and that case
                // ends with the same no-reply text as a failed ping.
                String host = MatchReports.resolve(server ? serverHost : MatchQueue.hostOf(Api.base(App.store(activity))));
                double[] stats = host == null ? null : Ping.stats(host, 4);
                main.post(() -> {
                    // The flag is cleared before the open check, so a result arriving after
                    // leave() still frees the next ping.
                    pinging = false;
                    if (!open || ping == null) return;
                    // A negative first value counts as no reply. Otherwise the first value is
                    // rounded into the delay line, and the second is appended as a rounded loss
                    // percentage only when above zero.
                    if (stats == null || stats[0] < 0) {
                        ping.setText(L.f("{0}جوابی نیامد",
                            server ? L.t("پینگ سرور: ") : L.t("پینگ تا ایران: ")));
                    } else {
                        ping.setText(L.f("{0}{1} میلی‌ثانیه{2}",
                            server ? L.t("پینگ سرور: ") : L.t("پینگ تا ایران: "),
                            Fmt.fa(Math.round(stats[0])),
                            stats[1] > 0
                                ? L.f(" · {0}٪ گم‌شده", Fmt.fa(Math.round(stats[1]))) : ""));
                    }
                });
            });
        }
    }

    /** Beeps at an interval that follows the current quality while the sound switch is on. */
    private void beep() {
        // The chain stops here once the screen closes or the switch goes off.
        if (!open || sound == null || !sound.isChecked()) return;
        // A positive value is the gap in milliseconds until the next beep. Zero or less means
        // silence for now.
        int every = Radio.beepEvery(q);
        try {
            // A failure to create the generator or play the tone is swallowed, and the chain still
            // re-posts below, so sound can resume if the tone becomes available.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 70);
            if (every > 0) tone.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
        } catch (RuntimeException noTone) { /* tone generator unavailable */ }
        // Without an interval, check again in a second.
        main.postDelayed(beeper, every > 0 ? every : 1000);
    }

    /**
     * Window failures are swallowed because this also runs from leave(), where the window may
     * already be detached.
     */
    private void keepScreen(boolean on) {
        try {
            if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (RuntimeException noWindow) { /* detached */ }
    }

    void leave() {
        open = false;
        // Pending ping results, queued or arriving later, still run and clear pinging, but they
        // return early because open is now false.
        main.removeCallbacks(beeper);
        keepScreen(false);
        if (tone != null) {
            try { tone.release(); } catch (RuntimeException alreadyGone) { /* detached */ }
            tone = null;
        }
        // Clearing big gives tick() a second guard, alongside open, against touching a closed
        // screen.
        big = null;
    }
}
