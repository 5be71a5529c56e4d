/*
 * Builds and runs the video list and the single-video screen on the main thread. Network work goes
 * to background executors, and results are posted back. The list draws cards from a video list,
 * skips rebuilding when a signature of the shown fields is unchanged, and marks everything listed
 * as seen. Opening a card stores the video and navigates. buildVideo then creates the player, info
 * card, composer and comments, and leave nulls the views so late callbacks return early. Likes
 * change the model first, then take the server's answer or revert on error. Thumbnails are decoded
 * off-thread into a shared cache bounded in bytes, with requests for the same path merged and a
 * one-minute backoff after a failure.
 */
package com.evvizo.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The videos section: the list ({@code videos}) and the detail view
 * ({@code video}) with the player, likes, threaded comments and replies.
 */
final class VideoScreens {

    /** Decoded thumbnails, up to 10 MB. */
    private static final LruCache<String, Bitmap> THUMBS =
            new LruCache<String, Bitmap>(10 << 20) {
                // The limit 10 << 20 is 10,485,760. Sizing each entry by its byte count makes that
                // limit bytes rather than an entry count, so a few large bitmaps can evict many
                // older ones.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    /**
     * Two daemon threads decode thumbnails in parallel, in a pool separate from activity.bg, so
     * image downloads never queue behind API calls or delay them.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "video-thumbs");
        thread.setDaemon(true);
        return thread;
    });

    /** Waiters by URL, consumed on the main thread with or without a bitmap. */
    private static final Map<String, List<Consumer<Bitmap>>> WAITING = new HashMap<>();
    /** When a URL last failed, so a dead URL is not re-fetched for a minute. */
    private static final Map<String, Long> FAILED = new HashMap<>();

    /**
     * The hosting activity, used here for navigation, the store, the bg executor, toasts, the main
     * handler activity.main and the current screen.
     */
    private final MainActivity activity;
    private final Ui ui;

    // ── the list screen ───────────────────────────────────────────────────
    private LinearLayout listBox;
    /** What the list currently shows — rebuilt only when it actually changed. */
    private String listSig = "";

    // ── the player screen ──────────────────────────────────────────────────
    private Videos.Video video;
    /**
     * Recreated by each buildVideo and nulled by leave. The progress loop and renderControls check
     * it for null, so they stop once the screen is left.
     */
    private VideoView player;
    private LinearLayout playerCard, controls;
    private AspectFrame frame;
    private ImageView playBtn, bigPlay, coverImg;
    /**
     * Its progress is in thousandths of the duration (max 1000), not in milliseconds.
     */
    private SeekBar seek;
    private TextView timeNow, timeAll, speedBtn, failed, commentsTitle;
    /** Everything visible except the player card, parked while fullscreen. */
    private final List<View> hidden = new ArrayList<>();

    /**
     * Handed over in onPrepared and null until the stream is prepared. While it is null,
     * applySpeed does nothing and duration falls back to the catalogue length.
     */
    private MediaPlayer mp;
    /**
     * The chosen playback speed, kept across speed-button taps. It can only be applied once a
     * MediaPlayer exists, so onPrepared applies it again.
     */
    private float speed = 1f;
    /**
     * Whether fullscreen is on. setFull compares against it, so a call with the current value does
     * nothing.
     */
    private boolean full;
    /** A stream was asked for — set on the first tap, unlike {@code mp}. */
    private boolean started;
    /**
     * True while the user drags the slider, so renderControls does not move the thumb or the time
     * text under the finger.
     */
    private boolean seeking;
    /**
     * A handler owned by this screen, so removeCallbacks(progress) only cancels posts made through
     * it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // ── comments ──────────────────────────────────────────────────────────
    private List<Videos.Comment> comments = new ArrayList<>();
    private LinearLayout commentsBox, replyBar;
    private TextView replyLine, commentErr, sendBtn;
    private TextView likeBtn;
    private EditText input;
    /**
     * Id of the comment being replied to, or null for a top-level comment. It is sent as parentId.
     */
    private String replyTo;
    /**
     * commentsBusy stops tick from stacking loads. sending stops double submits and also pauses
     * tick refreshes.
     */
    private boolean commentsBusy, sending;
    /**
     * Start time of the last comments request, not its completion. tick measures its 30 second
     * interval from it.
     */
    private long commentsAt;

    VideoScreens(MainActivity activity) {
        // ui is copied from the activity once, so the activity's ui must already exist when this
        // object is built.
        this.activity = activity;
        this.ui = activity.ui;
    }

    // ── list ───────────────────────────────────────────────────────────────

    void buildList() {
        // listBox is what renderList and listLoaded draw into. It stays set after the screen is
        // left, which is why listLoaded also checks the current screen.
        listBox = ui.vbox();
        activity.add(listBox);
        // A list already held in MainActivity.videoList shows at once. Otherwise a loading line
        // stays until the fetch answers.
        if (MainActivity.videoList != null) renderList(MainActivity.videoList);
        else listBox.addView(center(L.t("در حال گرفتن ویدئوها…")), Ui.match());
        // A fetch always runs, even when a cached list is shown, so new videos and changed counts
        // can replace what is on screen.
        activity.fetchVideos(true);
    }

    /** The fetch has finished (or gave up) — show the result, unless the list is no longer on screen. */
    void listLoaded(List<Videos.Video> fresh, String error) {
        // Late results for a list that is no longer shown are dropped. The next buildList starts
        // from the shared list instead.
        if (activity.screen != MainActivity.Screen.VIDEOS || listBox == null) return;
        // There are three outcomes. Fresh data is rendered. A failure with nothing cached shows
        // the message and a retry link. A failure while a cached list is shown leaves that list
        // untouched.
        if (fresh != null) {
            renderList(fresh);
        } else if (MainActivity.videoList == null) {
            listBox.removeAllViews();
            // With no message from the fetch, Videos.error(0, null, null) supplies the generic
            // text.
            listBox.addView(center(error == null ? Videos.error(0, null, null) : error), Ui.match());
            TextView retry = ui.link(L.t("دوباره امتحان کن"));
            retry.setGravity(Gravity.CENTER);
            // Retry puts the loading line back before fetching, so a second failure or a success
            // replaces it through this same method.
            retry.setOnClickListener(v -> {
                listBox.removeAllViews();
                listBox.addView(center(L.t("در حال گرفتن ویدئوها…")), Ui.match());
                activity.fetchVideos(true);
            });
            listBox.addView(retry, Ui.match());
        }
    }

    private void renderList(List<Videos.Video> videos) {
        // The seen set is read before markVideosSeen runs below, so videos unseen until now still
        // get the fresh tag on this render.
        Set<String> seen = activity.store.seenVideos();
        long now = System.currentTimeMillis();
        StringBuilder sig = new StringBuilder();
        for (Videos.Video v : videos) {
            // For each video, the signature joins id, like count, comment count, liked flag and
            // thumb path, ending with '|'. A change in any of these rebuilds every card; one extra
            // like on one video, for example, changes its digits and forces a rebuild.
            sig.append(v.id).append(v.likes).append(v.comments)
                    .append(v.liked).append(v.thumb).append('|');
        }
        // Nothing shown has changed: keep the cards (and their thumbnails) as they are.
        if (sig.toString().equals(listSig) && listBox.getChildCount() > 0) {
            // Even when nothing is rebuilt, the listed videos still count as seen and the menu
            // badges refresh.
            activity.store.markVideosSeen(Videos.ids(videos));
            activity.updateMenuBadges();
            return;
        }
        // The child-count check means a brand-new, empty listBox always gets its cards, even when
        // listSig still holds the previous visit's value.
        listSig = sig.toString();
        listBox.removeAllViews();
        // An empty list shows a placeholder and returns before anything is marked seen.
        if (videos.isEmpty()) {
            listBox.addView(center(L.t("هنوز ویدئویی منتشر نشده.")), Ui.match());
            return;
        }
        for (Videos.Video video : videos) {
            // The first card gets no top margin and later ones get 14dp, judged by the children
            // already added.
            listBox.addView(videoCard(video, Videos.isNew(video, seen, now)),
                    ui.marginTop(listBox.getChildCount() == 0 ? 0 : 14));
        }
        // Everything listed counts as seen once the list has been shown.
        activity.store.markVideosSeen(Videos.ids(videos));
        activity.updateMenuBadges();
    }

    /**
     * A card is a 9:16-ratio thumbnail frame holding the preview, a centred play mark and optional
     * duration and fresh badges, then the title, meta, a live like control and the comment count.
     * A tap anywhere except the clickable like row opens the video.
     */
    private View videoCard(Videos.Video v, boolean fresh) {
        LinearLayout card = ui.vbox();
        // The ripple is drawn over the rounded surface. Clipping to the outline keeps the
        // thumbnail inside the rounded corners.
        card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF),
                ui.rounded(Ui.SURFACE, Ui.LINE, 16), null));
        card.setClipToOutline(true);

        AspectFrame thumb = new AspectFrame(activity);
        // ratio is height over width, so a card 360 px wide gets a thumbnail 360 × 0.5625 = 202.5,
        // rounded to 203 px tall in onMeasure.
        thumb.ratio = 9f / 16;
        thumb.setBackgroundColor(0xFF050507);

        ImageView preview = new ImageView(activity);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.addView(preview, ui.frameMatch());
        // The preview starts empty and is filled asynchronously. With no thumb path, or a failed
        // fetch, it keeps the dark frame colour.
        load(v, preview);

        ImageView playMark = ui.icon(R.drawable.ic_play, Color.WHITE, 26);
        playMark.setPadding(ui.dp(14), ui.dp(14), ui.dp(12), ui.dp(14));
        playMark.setBackground(ui.rounded(0x99000000, 0x66FFFFFF, 30));
        thumb.addView(playMark, new FrameLayout.LayoutParams(ui.dp(56), ui.dp(56), Gravity.CENTER));

        // The duration badge appears only when a positive length is known. It is forced
        // left-to-right so digits and colons read in order inside a right-to-left layout.
        if (v.durationSec > 0) {
            TextView badge = ui.text(Fmt.duration(v.durationSec), 11.5f, Color.WHITE, Typeface.BOLD);
            badge.setTextDirection(View.TEXT_DIRECTION_LTR);
            badge.setPadding(ui.dp(7), ui.dp(2), ui.dp(7), ui.dp(2));
            badge.setBackground(ui.rounded(0xCC000000, Color.TRANSPARENT, 6));
            FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END);
            pos.setMargins(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
            thumb.addView(badge, pos);
        }
        if (fresh) {
            TextView tag = ui.text(L.t("تازه"), 11.5f, 0xFF02141C, Typeface.BOLD);
            tag.setPadding(ui.dp(9), ui.dp(2), ui.dp(9), ui.dp(2));
            tag.setBackground(ui.rounded(Ui.TEAL, Color.TRANSPARENT, 8));
            FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.START);
            pos.setMargins(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
            thumb.addView(tag, pos);
        }
        card.addView(thumb, Ui.match());

        LinearLayout body = ui.vbox();
        body.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(12));
        body.addView(ui.text(v.title, 15, Ui.TEXT, Typeface.BOLD), Ui.match());
        LinearLayout row = ui.hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(ui.sub(Videos.meta(v)), Ui.weight1());
        row.addView(listLike(v), Ui.wrap());
        row.addView(countWith(R.drawable.ic_message, v.comments, false), Ui.wrap());
        body.addView(row, ui.marginTop(3));
        card.addView(body, Ui.match());

        // One spoken phrase for the whole card: title, then the fresh tag when it applies, then
        // meta and counts.
        card.setContentDescription(L.f("{0}{1}، {2}، {3}",
                v.title, fresh ? L.f("، {0}", L.t("تازه")) : "", Videos.meta(v), Videos.counts(v)));
        card.setOnClickListener(view -> open(v));
        return card;
    }

    /** Likes are live on the list — tapping one there should not have to open the video first. */
    private View listLike(Videos.Video v) {
        LinearLayout row = ui.hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        TextView count = ui.text("", 12.5f, Ui.MUTED, Typeface.NORMAL);
        count.setPaddingRelative(ui.dp(5), 0, 0, 0);
        row.addView(icon, Ui.wrap());
        row.addView(count, Ui.wrap());
        row.setPadding(ui.dp(10), ui.dp(7), ui.dp(10), ui.dp(7));
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, ui.rounded(Color.WHITE, 0, 16)));
        row.setClickable(true);
        row.setFocusable(true);

        // render redraws icon, count, colour and description from v. Every state change below only
        // changes v and then calls it.
        Runnable render = () -> {
            icon.setImageDrawable(ui.tinted(heart(v.liked), v.liked ? 0xFFF43F5E : Ui.MUTED, 16));
            count.setText(Fmt.fa(v.likes));
            count.setTextColor(v.liked ? Ui.ERR : Ui.MUTED);
            row.setContentDescription(v.liked
                    ? L.f("پس گرفتن لایک، {0} لایک", Fmt.fa(v.likes))
                    : L.f("لایک، {0} لایک", Fmt.fa(v.likes)));
        };
        render.run();
        row.setOnClickListener(x -> {
            // Without a session token the tap does nothing. A disabled row means a request is in
            // flight, so further taps are ignored until it answers.
            String token = activity.store.token();
            if (token == null || !row.isEnabled()) return;
            // Optimistic update: flip liked and adjust the count before the request, clamped at
            // zero. For example, 5 likes shows as 6 at once.
            boolean want = !v.liked;
            v.liked = want;
            v.likes = Math.max(0, v.likes + (want ? 1 : -1));
            render.run();
            row.setEnabled(false);
            // want and token are captured, so the answer is applied to this tap's intent even if
            // the user taps again after it returns.
            activity.bg.execute(() -> {
                try {
                    // A POST with an empty JSON body likes; a DELETE with no body unlikes.
                    JSONObject r = Api.call(activity.store, want ? "POST" : "DELETE",
                            "/api/v1/client/videos/" + v.id + "/like", want ? new JSONObject() : null, token);
                    activity.main.post(() -> {
                        // The server's liked and likes values win. A missing field falls back to
                        // the optimistic value.
                        v.liked = r.optBoolean("liked", want);
                        v.likes = Math.max(0, r.optInt("likes", v.likes));
                        row.setEnabled(true);
                        render.run();
                    });
                } catch (Api.Error e) {
                    activity.main.post(() -> {
                        // On failure the optimistic change is undone, moving the count the other
                        // way (6 back to 5). An unauthorized error ends the session instead of
                        // showing a toast.
                        v.liked = !want;
                        v.likes = Math.max(0, v.likes + (want ? -1 : 1));
                        row.setEnabled(true);
                        render.run();
                        if (e.unauthorized()) activity.sessionGone();
                        else activity.toast(Videos.error(e.status, e.code, e.getMessage()));
                    });
                }
            });
        });
        return row;
    }

    /**
     * A fixed icon and count, set once when built. off picks the Ui.OFF tint instead of Ui.MUTED.
     */
    private View countWith(int icon, int count, boolean off) {
        LinearLayout row = ui.hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView img = new ImageView(activity);
        img.setImageDrawable(ui.tinted(icon, off ? Ui.OFF : Ui.MUTED, 15));
        row.addView(img, Ui.wrap());
        TextView text = ui.text(Fmt.fa(count), 12.5f, Ui.MUTED, Typeface.NORMAL);
        text.setPaddingRelative(ui.dp(4), 0, 0, 0);
        row.addView(text, Ui.wrap());
        row.setPaddingRelative(ui.dp(12), 0, 0, 0);
        return row;
    }

    /**
     * Centred secondary text with 28dp above and below, used for loading, empty and error states.
     */
    private TextView center(String text) {
        TextView t = ui.sub(text);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, ui.dp(28), 0, ui.dp(28));
        return t;
    }

    // ── player ─────────────────────────────────────────────────────────────

    void open(Videos.Video v) {
        // The video must be stored before navigating, because buildVideo reads this field when the
        // screen is built.
        video = v;
        activity.go(MainActivity.Screen.VIDEO);
    }

    String title() {
        // The open video's title, or the section name when no video is set.
        return video == null ? L.t("ویدئوها") : video.title;
    }

    void buildVideo() {
        Videos.Video v = video;
        // Per-screen state is reset so a previous video's stream, speed, reply target and comments
        // do not carry over into this one.
        started = false;
        full = false;
        speed = 1f;
        mp = null;
        replyTo = null;
        comments = new ArrayList<>();
        commentsAt = 0;
        // With no video only a placeholder is added. Later methods check their view fields for
        // null before touching them.
        if (v == null) {
            activity.add(center(L.t("هنوز ویدئویی منتشر نشده.")));
            return;
        }

        // ── player ────────────────────────────────────────────────────────
        playerCard = ui.vbox();
        playerCard.setBackground(ui.rounded(Color.BLACK, Ui.LINE, 14));
        playerCard.setClipToOutline(true);

        frame = new AspectFrame(activity);
        // Portrait clips stay portrait; an unlabelled stream is played 16:9 and
        // corrected the moment the decoder reports its real size.
        frame.ratio = v.width > 0 && v.height > 0 ? (float) v.height / v.width : 9f / 16;
        // Never taller than most of the screen.
        frame.maxH = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62f);
        frame.setBackgroundColor(Color.BLACK);

        player = new VideoView(activity);
        // The VideoView fills the frame. The cover, play button, spinner and error text are
        // stacked above it in the order they are added.
        frame.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The poster frame stands in for the picture until playback starts.
        coverImg = new ImageView(activity);
        coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(coverImg, ui.frameMatch());
        load(v, coverImg);

        bigPlay = ui.icon(R.drawable.ic_play, Color.WHITE, 30);
        bigPlay.setPadding(ui.dp(18), ui.dp(16), ui.dp(14), ui.dp(16));
        bigPlay.setBackground(ui.rounded(0xAA000000, 0x77FFFFFF, 36));
        bigPlay.setContentDescription(L.t("پخش ویدئو"));
        frame.addView(bigPlay, new FrameLayout.LayoutParams(ui.dp(68), ui.dp(68), Gravity.CENTER));

        spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.TEAL));
        spinner.setVisibility(View.GONE);
        frame.addView(spinner, new FrameLayout.LayoutParams(ui.dp(44), ui.dp(44), Gravity.CENTER));

        failed = ui.text(L.t("پخش ویدئو ممکن نشد؛ اینترنت را بررسی کن و دوباره امتحان کن."),
                13.5f, Ui.ERR, Typeface.NORMAL);
        failed.setGravity(Gravity.CENTER);
        failed.setPadding(ui.dp(20), 0, ui.dp(20), 0);
        failed.setVisibility(View.GONE);
        frame.addView(failed, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // A tap anywhere on the picture starts, pauses or resumes playback.
        frame.setOnClickListener(view -> togglePlay());
        playerCard.addView(frame, Ui.match());

        controls = buildControls();
        playerCard.addView(controls, Ui.match());
        activity.add(playerCard);

        player.setOnPreparedListener(p -> {
            // Prepared is the first point where mp exists. The spinner hides because the stream is
            // ready.
            mp = p;
            spinner.setVisibility(View.GONE);
            // Buffering start shows the spinner; buffering end or the first rendered frame hides
            // it. Returning false leaves the event unconsumed.
            p.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) spinner.setVisibility(View.VISIBLE);
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                        || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) spinner.setVisibility(View.GONE);
                return false;
            });
            // The ratio is corrected only when the catalogue gave no width. A 1280×720 stream, for
            // example, sets it to 0.5625.
            if (v.width == 0 && p.getVideoWidth() > 0) {
                frame.ratio = (float) p.getVideoHeight() / p.getVideoWidth();
                frame.requestLayout();
            }
            // A speed chosen before preparation takes effect now. renderControls then picks up the
            // stream's real duration.
            applySpeed();
            renderControls();
        });
        player.setOnCompletionListener(p -> {
            // On completion the screen may sleep again and the big play button returns. started
            // stays true, so the next tap goes through the resume branch of togglePlay, not
            // setVideoURI.
            player.setKeepScreenOn(false);
            bigPlay.setVisibility(View.VISIBLE);
            renderControls();
        });
        player.setOnErrorListener((p, what, extra) -> {
            Log.w("پخش ویدئو ناموفق بود (" + what + "/" + extra + ")");
            spinner.setVisibility(View.GONE);
            bigPlay.setVisibility(View.GONE);
            coverImg.setVisibility(View.GONE);
            failed.setVisibility(View.VISIBLE);
            player.setKeepScreenOn(false);
            // Clearing started makes the next tap call setVideoURI again, retrying the stream from
            // the start.
            started = false;
            renderControls();
            return true;                              // handled — no system dialog
        });

        // ── title, like, caption — readable whether or not it plays ────────
        LinearLayout info = ui.card();
        info.addView(ui.text(v.title, 17, Ui.TEXT, 2), Ui.match());
        // A parsed time of 0 or less means unknown, so the relative age is left off.
        long at = Fmt.parseIso(v.publishedAt);
        info.addView(ui.sub(Videos.meta(v) + (at > 0
                ? L.t("، ") + Fmt.ago(at, System.currentTimeMillis(), TimeZone.getDefault()) : "")),
                ui.marginTop(4));

        LinearLayout action = ui.hbox();
        action.setGravity(Gravity.CENTER_VERTICAL);
        likeBtn = pill("", R.drawable.ic_heart);
        likeBtn.setOnClickListener(x -> toggleVideoLike());
        action.addView(likeBtn, Ui.wrap());
        // The like pill is drawn from the model before it is shown.
        renderLike();
        info.addView(action, ui.marginTop(12));

        // An empty caption adds no view at all, so no blank gap is left.
        if (!v.caption.isEmpty()) {
            TextView caption = ui.text(v.caption, 14, Ui.MUTED, Typeface.NORMAL);
            caption.setTextIsSelectable(true);
            caption.setLineSpacing(0, 1.3f);
            info.addView(caption, ui.marginTop(12));
        }
        activity.add(info, 12);

        // Shows the catalogue comment count. renderComments rewrites it with the server total
        // after each load.
        commentsTitle = ui.section(L.t("نظرها") + " (" + Fmt.fa(v.comments) + ")");
        activity.add(commentsTitle);

        // The reply bar and the composer, then the list fills in from the API.
        LinearLayout composer = ui.card();
        replyBar = ui.hbox();
        replyBar.setGravity(Gravity.CENTER_VERTICAL);
        // Hidden until setReply is given a comment.
        replyBar.setVisibility(View.GONE);
        replyLine = ui.text("", 12.5f, Ui.TEAL, Typeface.BOLD);
        replyBar.addView(replyLine, Ui.weight1());
        ImageView cancel = ui.iconButton(R.drawable.ic_close, L.t("لغو پاسخ"), x -> setReply(null));
        replyBar.addView(cancel);
        composer.addView(replyBar, Ui.match());

        input = ui.input(L.t("نظرت را بنویس…"), false, false, true);
        input.setSingleLine(false);
        input.setMinLines(2);
        input.setMaxLines(6);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Typing stops at 1000 characters. The trimmed text is still checked by
        // Videos.commentError on send.
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1000) });
        composer.addView(input, Ui.match());

        commentErr = ui.text("", 13.5f, Ui.ERR, Typeface.NORMAL);
        commentErr.setVisibility(View.GONE);
        composer.addView(commentErr, ui.marginTop(8));

        sendBtn = ui.button(L.t("ارسال"), R.drawable.ic_send, true);
        sendBtn.setOnClickListener(x -> sendComment());
        composer.addView(sendBtn, ui.marginTop(10));
        activity.add(composer);

        commentsBox = ui.vbox();
        commentsBox.addView(center(L.t("در حال گرفتن نظرها…")), Ui.match());
        activity.add(commentsBox, 12);
        // The first load runs immediately; tick then refreshes the list every 30 s.
        loadComments();
    }

    /**
     * Created by buildVideo and shown or hidden by startPlaying and the player listeners.
     */
    private ProgressBar spinner;

    private LinearLayout buildControls() {
        LinearLayout bar = ui.hbox();
        // Play, time, slider, speed, maximize run left to right whatever the
        // app's direction, with the elapsed time on the left of the slider.
        bar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(ui.dp(4), ui.dp(2), ui.dp(8), ui.dp(4));
        bar.setBackgroundColor(Ui.SURFACE);

        playBtn = ui.iconButton(R.drawable.ic_play, L.t("پخش"), x -> togglePlay());
        bar.addView(playBtn);

        timeNow = time("0:00");
        bar.addView(timeNow, Ui.wrap());

        seek = new SeekBar(activity);
        // The slider is also forced left-to-right, so dragging right always means later in the
        // video.
        seek.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        seek.setProgressTintList(ColorStateList.valueOf(Ui.TEAL));
        seek.setThumbTintList(ColorStateList.valueOf(Ui.TEAL));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3A3A44));
        // Progress runs from 0 to 1000, each step one thousandth of the duration whatever the
        // length.
        seek.setMax(1000);
        seek.setContentDescription(L.t("جای پخش"));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                if (fromUser && duration() > 0) {
                    // Preview while dragging: p thousandths of the duration in ms, then ms to
                    // seconds. For p = 250 of a 120,000 ms clip that is 30,000 ms, shown as 30 s.
                    // The long cast keeps p × duration from overflowing int.
                    timeNow.setText(Fmt.duration((long) p * duration() / 1000 / 1000));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { seeking = true; }
            // The seek happens only on release. If no stream was asked for yet, startPlaying loads
            // one first so the seek has a target.
            @Override public void onStopTrackingTouch(SeekBar sb) {
                seeking = false;
                int total = duration();
                if (total > 0 && player != null) {
                    if (!started) startPlaying();
                    // Back to ms: progress 500 of a 3,600,000 ms clip gives 1,800,000. The product
                    // 500 × 3,600,000 exceeds the int range, hence the long.
                    player.seekTo((int) ((long) sb.getProgress() * total / 1000));
                }
            }
        });
        bar.addView(seek, Ui.weight1());

        // Until the stream reports its length, the catalogue duration is shown, or nothing when it
        // is unknown.
        timeAll = time(video == null || video.durationSec <= 0 ? "" : Fmt.duration(video.durationSec));
        bar.addView(timeAll, Ui.wrap());

        speedBtn = ui.text(Videos.speedText(1), 12, Ui.TEXT, Typeface.BOLD);
        speedBtn.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(6));
        speedBtn.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                ui.rounded(Ui.SURFACE2, Ui.LINE_STRONG, 8), null));
        speedBtn.setOnClickListener(x -> {
            // Videos.nextSpeed gives the next value in its cycle. applySpeed does nothing until mp
            // exists, and onPrepared applies it then.
            speed = Videos.nextSpeed(speed);
            speedBtn.setText(Videos.speedText(speed));
            applySpeed();
        });
        LinearLayout.LayoutParams sp = Ui.wrap();
        sp.setMarginStart(ui.dp(6));
        bar.addView(speedBtn, sp);

        // The same button enters and leaves fullscreen.
        bar.addView(ui.iconButton(R.drawable.ic_maximize, L.t("تمام\u200cصفحه"), x -> setFull(!full)));
        return bar;
    }

    private TextView time(String text) {
        TextView t = ui.text(text, 11.5f, Ui.MUTED, Typeface.NORMAL);
        // Left-to-right so times such as 1:05 are not reordered by a right-to-left layout.
        t.setTextDirection(View.TEXT_DIRECTION_LTR);
        t.setPadding(ui.dp(4), 0, ui.dp(4), 0);
        return t;
    }

    /** Total length in ms, from the prepared stream or — before it exists — the number we were given. */
    private int duration() {
        try {
            // getDuration is trusted only once mp is set. Before that, or if it throws, the
            // catalogue seconds × 1000 are used (95 s gives 95,000 ms). -1 means unknown, and
            // every caller checks for a value above zero.
            int d = player != null && mp != null ? player.getDuration() : -1;
            if (d > 0) return d;
            return video != null && video.durationSec > 0 ? video.durationSec * 1000 : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private void startPlaying() {
        Videos.Video v = video;
        // Videos.url builds the address from the API base and the video's src. If the result is
        // null, nothing on screen changes.
        String u = v == null ? null : Videos.url(Api.base(activity.store), v.src);
        if (u == null || player == null) return;
        failed.setVisibility(View.GONE);
        coverImg.setVisibility(View.GONE);
        bigPlay.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);     // the new stream has not started arriving yet
        // setVideoURI runs only on the first start. Later calls just resume the stream already
        // set.
        if (!started) {
            started = true;
            player.setVideoURI(Uri.parse(u));
        }
        player.start();
        player.setKeepScreenOn(true);
        // Removing before posting keeps a single progress loop however often playback starts.
        main.removeCallbacks(progress);
        main.post(progress);
        renderControls();
    }

    private void togglePlay() {
        // Before any stream exists a tap loads one. After that it toggles between pause and
        // resume.
        if (player == null) return;
        if (!started) {
            startPlaying();
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            player.setKeepScreenOn(false);
            bigPlay.setVisibility(View.VISIBLE);
        } else {
            bigPlay.setVisibility(View.GONE);
            // Resuming also clears an earlier failure message.
            failed.setVisibility(View.GONE);
            player.start();
            player.setKeepScreenOn(true);
            main.removeCallbacks(progress);
            main.post(progress);
        }
        renderControls();
    }

    private void applySpeed() {
        // Without a prepared player there is nothing to set; the speed field holds the value until
        // onPrepared.
        if (mp == null) return;
        try {
            boolean playing = mp.isPlaying();
            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed));
            if (!playing) mp.pause();             // setting speed starts it
        } catch (RuntimeException ignored) {
            // A stream that refuses variable speed stays at 1x.
        }
    }

    private void renderControls() {
        // Returns when the player views were never built or were dropped by leave.
        if (player == null || playBtn == null) return;
        // started keeps isPlaying from being asked of a VideoView that was never given a URI.
        boolean playing = started && player.isPlaying();
        playBtn.setImageDrawable(ui.tinted(playing ? R.drawable.ic_pause : R.drawable.ic_play, Ui.TEXT, 24));
        playBtn.setContentDescription(L.t(playing ? "توقف" : "پخش"));
        int total = duration();
        // Replaces the catalogue length with the stream's own: 185,400 ms shows as 185 s.
        if (total > 0) timeAll.setText(Fmt.duration(total / 1000));
        if (!seeking && started && total > 0) {
            int pos = player.getCurrentPosition();
            // Position as thousandths: 45,000 ms of 180,000 ms gives 250. The buffer percentage
            // (0–100) is multiplied by 10 to match the same 0–1000 range.
            seek.setProgress((int) ((long) pos * 1000 / total));
            seek.setSecondaryProgress(player.getBufferPercentage() * 10);
            timeNow.setText(Fmt.duration(pos / 1000));
        }
    }

    /**
     * Refreshes the controls twice a second. It ends when the player is gone or another screen is
     * shown. It keeps running while paused, because only started ends it.
     */
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (player == null || activity.screen != MainActivity.Screen.VIDEO) return;
            renderControls();
            if (started) main.postDelayed(this, 500);
        }
    };

    // ── fullscreen ─────────────────────────────────────────────────────────

    private void setFull(boolean on) {
        // Asking for the current state, or calling before the player card exists, does nothing.
        if (on == full || playerCard == null) return;
        full = on;
        if (on) {
            ViewGroup parent = (ViewGroup) playerCard.getParent();
            hidden.clear();
            // Parks every other visible sibling of the player card. Views that were already hidden
            // are not recorded, so leaving fullscreen does not reveal them.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View c = parent.getChildAt(i);
                if (c != playerCard && c.getVisibility() == View.VISIBLE) {
                    hidden.add(c);
                    c.setVisibility(View.GONE);
                }
            }
            // activity.setFullScreen handles the window. The card swaps its rounded border for a
            // flat black background.
            activity.setFullScreen(true);
            playerCard.setBackgroundColor(Color.BLACK);
            // Portrait videos keep the current orientation.
            if (video != null && !video.portrait()) {
                // A landscape video turns the screen to landscape.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            for (View c : hidden) c.setVisibility(View.VISIBLE);
            hidden.clear();
            activity.setFullScreen(false);
            playerCard.setBackground(ui.rounded(Color.BLACK, Ui.LINE, 14));
            // Unspecified hands orientation back to the system default.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // Resizing comes after the state change, so fitFrame sees the new value of full.
        fitFrame();
    }

    /** Sizes the frame to the space it has: the whole scroll area when fullscreen, else capped. */
    void fitFrame() {
        if (frame == null) return;
        if (full) {
            // Posted so it runs after the layout pass caused by hiding the siblings, when
            // scrollHeight and the controls' measured height are current.
            activity.content().post(() -> {
                // Checked again, because fullscreen or the screen itself may have been left before
                // the post ran.
                if (!full || frame == null) return;
                int h = activity.scrollHeight() - (controls == null ? 0 : controls.getHeight());
                // The frame gets the scroll area minus the control bar, never less than 120dp. For
                // example, 1080 − 144 = 936 px.
                frame.fixedH = Math.max(ui.dp(120), h);
                frame.requestLayout();
            });
        } else {
            // A fixedH of zero hands sizing back to ratio and maxH.
            frame.fixedH = 0;
            // Restore the cap on the frame's height.
            frame.maxH = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62f);
            frame.requestLayout();
        }
    }

    boolean back() {
        // Returns true when the back press was used to leave fullscreen, so the caller should not
        // also navigate away.
        if (full) { setFull(false); return true; }
        return false;
    }

    void pause() {
        // Acts only when a stream is actually playing. started keeps isPlaying from being asked of
        // an empty view.
        if (player != null && started && player.isPlaying()) {
            player.pause();
            player.setKeepScreenOn(false);
            if (bigPlay != null) bigPlay.setVisibility(View.VISIBLE);
            renderControls();
        }
    }

    void leave() {
        // Leaving fullscreen first restores the parked views and the orientation.
        if (full) setFull(false);
        // Stops the progress loop now rather than at its next run.
        main.removeCallbacks(progress);
        if (player != null) {
            try {
                player.stopPlayback();
            } catch (RuntimeException ignored) {
                // The view is dropped below anyway.
            }
        }
        // With these nulled, callbacks still queued, such as comment loads and fitFrame posts, see
        // null and return early.
        player = null;
        mp = null;
        frame = null;
        playerCard = null;
        commentsBox = null;
    }

    // ── reactions & comments ──────────────────────────────────────────────

    private TextView pill(String text, int icon) {
        // Bold, padded, clickable text. Callers set the compound icon and the text afterwards.
        TextView t = ui.text(text, 13.5f, Ui.TEXT, Typeface.BOLD);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8));
        t.setCompoundDrawablePadding(ui.dp(8));
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    private void renderLike() {
        if (video == null || likeBtn == null) return;
        // The liked state changes the heart shape, tint, text colour and pill colours together.
        int tint = video.liked ? 0xFFF43F5E : Ui.MUTED;
        Drawable d = ui.tinted(heart(video.liked), tint, 18);
        likeBtn.setCompoundDrawablesRelative(d, null, null, null);
        likeBtn.setText(L.f("{0} لایک", Fmt.fa(video.likes)));
        likeBtn.setTextColor(video.liked ? Ui.ERR : Ui.TEXT);
        likeBtn.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                ui.rounded(video.liked ? 0x26F43F5E : Ui.SURFACE2,
                        video.liked ? 0x66F43F5E : Ui.LINE_STRONG, 20), null));
        likeBtn.setContentDescription(video.liked
                ? L.f("لایک کرده\u200cای، {0} لایک", Fmt.fa(video.likes))
                : L.f("لایک، {0} لایک", Fmt.fa(video.likes)));
    }

    private void toggleVideoLike() {
        // Same optimistic pattern as listLike, for this screen's pill. The disabled pill blocks
        // repeat taps until the answer arrives.
        Videos.Video v = video;
        String token = activity.store.token();
        if (v == null || token == null) return;
        boolean want = !v.liked;
        v.liked = want;
        v.likes = Math.max(0, v.likes + (want ? 1 : -1));
        renderLike();
        likeBtn.setEnabled(false);
        activity.bg.execute(() -> {
            try {
                JSONObject r = Api.call(activity.store, want ? "POST" : "DELETE",
                        "/api/v1/client/videos/" + v.id + "/like", want ? new JSONObject() : null, token);
                activity.main.post(() -> {
                    v.liked = r.optBoolean("liked", want);
                    v.likes = Math.max(0, r.optInt("likes", v.likes));
                    if (likeBtn != null) likeBtn.setEnabled(true);
                    renderLike();
                });
            } catch (Api.Error e) {
                activity.main.post(() -> {
                    // Undoes the optimistic change, then ends the session on unauthorized or shows
                    // a toast for other errors.
                    v.liked = !want;
                    v.likes = Math.max(0, v.likes + (want ? -1 : 1));
                    if (likeBtn != null) likeBtn.setEnabled(true);
                    renderLike();
                    if (e.unauthorized()) activity.sessionGone();
                    else activity.toast(Videos.error(e.status, e.code, e.getMessage()));
                });
            }
        });
    }

    /** Refresh comments while the screen is open — someone else might be typing. */
    void tick() {
        // Skips when no comment list is on screen, when a load is already running, or while a send
        // is in progress (a successful send reloads anyway).
        if (video == null || commentsBox == null || commentsBusy || sending) return;
        // Refreshes at most once per 30 s, counted from the start of the last request.
        if (System.currentTimeMillis() - commentsAt > 30_000) loadComments();
    }

    private void loadComments() {
        Videos.Video v = video;
        String token = activity.store.token();
        // With no token nothing loads, and the loading line stays.
        if (v == null || token == null) return;
        commentsBusy = true;
        // Stamped at the start, so tick waits 30 s from the request, not from the reply.
        commentsAt = System.currentTimeMillis();
        activity.bg.execute(() -> {
            try {
                JSONObject r = Api.call(activity.store, "GET", "/api/v1/client/videos/" + v.id + "/comments", null, token);
                // Parsed off the main thread. Videos.total gives the count stored in v.comments.
                List<Videos.Comment> fresh = Videos.parseComments(r);
                int total = Videos.total(r, fresh);
                activity.main.post(() -> {
                    // Busy is cleared before the staleness check, so this answer never blocks
                    // ticks for a video opened since.
                    commentsBusy = false;
                    // Drops an answer for a video no longer open, or for a screen that was left.
                    if (v != video || commentsBox == null) return;
                    comments = fresh;
                    v.comments = total;
                    // Do not leave a reply line pointing at a comment nobody can see.
                    if (replyTo != null && Videos.find(fresh, replyTo) == null) setReply(null);
                    renderComments();
                });
            } catch (Api.Error e) {
                activity.main.post(() -> {
                    commentsBusy = false;
                    if (v != video || commentsBox == null) return;
                    if (e.unauthorized()) { activity.sessionGone(); return; }
                    // A failed refresh must not wipe a list that is already on screen.
                    if (comments.isEmpty()) {
                        commentsBox.removeAllViews();
                        commentsBox.addView(center(Videos.error(e.status, e.code, e.getMessage())), Ui.match());
                    }
                });
            }
        });
    }

    private void renderComments() {
        // Rebuilt in full each time: the title count, then one card with dividers between
        // top-level comments. Replies nest inside each comment's own view.
        if (commentsBox == null || video == null) return;
        commentsTitle.setText(L.t("نظرها") + " (" + Fmt.fa(video.comments) + ")");
        commentsBox.removeAllViews();
        if (comments.isEmpty()) {
            commentsBox.addView(center(L.t("هنوز نظری نوشته نشده؛ اولین نظر را تو بنویس.")), Ui.match());
            return;
        }
        LinearLayout card = ui.card();
        boolean first = true;
        for (Videos.Comment c : comments) {
            if (!first) card.addView(ui.divider());
            first = false;
            card.addView(commentView(c), Ui.match());
        }
        commentsBox.addView(card, Ui.match());
    }

    /**
     * Recursive: each comment builds its replies with this same method, so the depth of nesting is
     * limited only by the data.
     */
    private View commentView(Videos.Comment c) {
        LinearLayout box = ui.vbox();
        box.setPadding(0, ui.dp(8), 0, ui.dp(8));

        // A deleted comment shows only a placeholder, but its replies still appear below it.
        if (c.deleted) {
            TextView gone = ui.text(L.t("این نظر حذف شد."), 13, Ui.FAINT, Typeface.NORMAL);
            gone.setTypeface(gone.getTypeface(), Typeface.ITALIC);
            box.addView(gone, Ui.match());
        } else {
            LinearLayout head = ui.hbox();
            head.setGravity(Gravity.CENTER_VERTICAL);
            // The user's own comments show the author name in teal.
            head.addView(ui.text(c.author, 13.5f, c.mine ? Ui.TEAL : Ui.TEXT, Typeface.BOLD), Ui.wrap());
            long at = Fmt.parseIso(c.createdAt);
            if (at > 0) {
                TextView when = ui.text(Fmt.ago(at, System.currentTimeMillis(), TimeZone.getDefault()),
                        12, Ui.FAINT, Typeface.NORMAL);
                when.setPaddingRelative(ui.dp(8), 0, 0, 0);
                head.addView(when, Ui.wrap());
            }
            box.addView(head, Ui.match());

            TextView body = ui.text(c.body, 14, Ui.TEXT, Typeface.NORMAL);
            body.setTextIsSelectable(true);
            body.setLineSpacing(0, 1.3f);
            box.addView(body, ui.marginTop(4));

            LinearLayout act = ui.hbox();
            act.setGravity(Gravity.CENTER_VERTICAL);

            // One tap likes, a second tap takes the like back.
            TextView like = small(c.likes > 0 ? Fmt.fa(c.likes) : L.t("لایک"),
                    c.liked ? Ui.ERR : Ui.MUTED);
            // The label is the like count when it is above zero, else a text label. Colour, heart
            // and spoken description all follow c.liked.
            like.setCompoundDrawablesRelative(ui.tinted(heart(c.liked), c.liked ? 0xFFF43F5E : Ui.MUTED, 15), null, null, null);
            like.setCompoundDrawablePadding(ui.dp(5));
            like.setContentDescription(L.f("{0}، {1}",
                    L.t(c.liked ? "لایک کرده\u200cای" : "لایک"), Fmt.fa(c.likes)));
            like.setOnClickListener(x -> toggleCommentLike(c));
            act.addView(like, Ui.wrap());

            TextView reply = small(L.t("پاسخ"), Ui.MUTED);
            reply.setCompoundDrawablesRelative(activity.ui.tinted(R.drawable.ic_reply, Ui.MUTED, 15), null, null, null);
            reply.setCompoundDrawablePadding(activity.ui.dp(5));
            reply.setOnClickListener(x -> setReply(c));
            act.addView(reply, Ui.wrap());

            // Delete appears only on the user's own comments, behind a confirmation dialog.
            if (c.mine) {
                TextView delete = small(L.english ? "Delete" : "حذف", Ui.ERR);
                delete.setOnClickListener(x -> activity.confirm(L.t("این نظر حذف شود؟"), L.t("این کار برگشت ندارد."),
                        L.english ? "Delete" : "حذف", () -> deleteComment(c)));
                act.addView(delete, Ui.wrap());
            }
            box.addView(act, ui.marginTop(4));
        }

        // Replies hang off the comment with a track to show the nesting.
        if (!c.replies.isEmpty()) {
            LinearLayout tree = ui.hbox();
            View line = new View(activity);
            line.setBackgroundColor(Ui.LINE_STRONG);
            // A 2dp-wide, full-height line running beside the replies.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(2),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMarginEnd(ui.dp(10));
            tree.addView(line, lp);
            LinearLayout kids = ui.vbox();
            // Each reply recurses into commentView.
            for (Videos.Comment k : c.replies) kids.addView(commentView(k), Ui.match());
            tree.addView(kids, Ui.weight1());
            LinearLayout.LayoutParams indent = ui.marginTop(4);
            // Deep replies indent less, so the thread does not walk off the screen.
            indent.setMarginStart(ui.dp(c.depth >= 3 ? 4 : 8));
            box.addView(tree, indent);
        }
        return box;
    }

    private TextView small(String text, int color) {
        TextView t = ui.text(text, 12.5f, color, Typeface.BOLD);
        // The 12dp start padding separates the actions in a row.
        t.setPaddingRelative(ui.dp(12), ui.dp(6), ui.dp(4), ui.dp(6));
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    private void setReply(Videos.Comment c) {
        // Only the id is kept, so the target survives a reload that replaces the comment objects.
        // loadComments clears it when that id is gone.
        replyTo = c == null ? null : c.id;
        // Without a composer on screen, only the id is stored.
        if (replyBar == null) return;
        replyBar.setVisibility(c == null ? View.GONE : View.VISIBLE);
        if (c != null) {
            replyLine.setText(Videos.replyingTo(c.author));
            // Focuses the input, scrolls it into view and opens the keyboard, so the reply can be
            // typed at once.
            input.requestFocus();
            activity.reveal(input);
            InputMethodManager im = activity.getSystemService(InputMethodManager.class);
            if (im != null) im.showSoftInput(input, 0);
        }
    }

    private void sendComment() {
        Videos.Video v = video;
        String token = activity.store.token();
        // sending blocks a second submit while one is in flight.
        if (v == null || token == null || sending) return;
        // The trimmed text is what is checked and sent. commentError returns a message, or null
        // when the text passes.
        String body = input.getText().toString().trim();
        String problem = Videos.commentError(body);
        if (problem != null) {
            commentErr.setText(problem);
            commentErr.setVisibility(View.VISIBLE);
            return;
        }
        commentErr.setVisibility(View.GONE);
        sending = true;
        sendBtn.setEnabled(false);
        sendBtn.setText(L.t("در حال ارسال…"));
        // The reply target is captured now, so cancelling or changing it during the send does not
        // change this request.
        String reply = replyTo;
        activity.bg.execute(() -> {
            try {
                JSONObject send = new JSONObject().put("body", body);
                // parentId is added only for replies; top-level comments omit it.
                if (reply != null) send.put("parentId", reply);
                Api.call(activity.store, "POST", "/api/v1/client/videos/" + v.id + "/comments", send, token);
                activity.main.post(() -> {
                    sending = false;
                    // sending is cleared even when the video changed, so a later screen is not
                    // blocked.
                    if (v != video || sendBtn == null) return;
                    sendBtn.setEnabled(true);
                    sendBtn.setText(L.t("ارسال"));
                    // On success the composer empties, the reply bar closes and the list reloads
                    // to show the new comment as the server stored it.
                    input.setText("");
                    setReply(null);
                    activity.hideKeyboard();
                    loadComments();
                });
            } catch (Api.Error e) {
                activity.main.post(() -> {
                    sending = false;
                    if (sendBtn == null) return;
                    sendBtn.setEnabled(true);
                    sendBtn.setText(L.t("ارسال"));
                    if (e.unauthorized()) { activity.sessionGone(); return; }
                    // A rejected name goes to the name-fix flow instead of the error line.
                    NameWarning warning = NameWarning.fromError(e.status, e.code, e.body, e.getMessage());
                    if (warning != null) {
                        activity.nameFix.warn(warning);
                        return;
                    }
                    commentErr.setText(Videos.error(e.status, e.code, e.getMessage()));
                    commentErr.setVisibility(View.VISIBLE);
                });
            } catch (JSONException impossible) {
                activity.main.post(() -> {
                    sending = false;
                    if (sendBtn != null) { sendBtn.setEnabled(true); sendBtn.setText(L.t("ارسال")); }
                });
            }
        });
    }

    private void toggleCommentLike(Videos.Comment c) {
        Videos.Video v = video;
        String token = activity.store.token();
        if (v == null || token == null) return;
        // Same optimistic pattern for one comment. The whole list is redrawn each time, because
        // individual comment views are not kept.
        boolean want = !c.liked;
        c.liked = want;
        c.likes = Math.max(0, c.likes + (want ? 1 : -1));
        renderComments();
        activity.bg.execute(() -> {
            try {
                JSONObject r = Api.call(activity.store, want ? "POST" : "DELETE",
                        "/api/v1/client/videos/" + v.id + "/comments/" + c.id + "/like", want ? new JSONObject() : null, token);
                activity.main.post(() -> {
                    // The server's values win; missing fields keep the optimistic ones.
                    c.liked = r.optBoolean("liked", want);
                    c.likes = Math.max(0, r.optInt("likes", c.likes));
                    renderComments();
                });
            } catch (Api.Error e) {
                activity.main.post(() -> {
                    c.liked = !want;
                    c.likes = Math.max(0, c.likes + (want ? -1 : 1));
                    renderComments();
                    if (e.unauthorized()) activity.sessionGone();
                    else activity.toast(Videos.error(e.status, e.code, e.getMessage()));
                });
            }
        });
    }

    private void deleteComment(Videos.Comment c) {
        Videos.Video v = video;
        String token = activity.store.token();
        if (v == null || token == null) return;
        // Deletion is not optimistic. The list changes only after the server confirms and
        // loadComments runs.
        activity.bg.execute(() -> {
            try {
                Api.call(activity.store, "DELETE", "/api/v1/client/videos/" + v.id + "/comments/" + c.id, null, token);
                activity.main.post(() -> {
                    // Clears a reply that points at the deleted comment.
                    if (c.id.equals(replyTo)) setReply(null);
                    loadComments();
                });
            } catch (Api.Error e) {
                activity.main.post(() -> {
                    if (e.unauthorized()) activity.sessionGone();
                    else activity.toast(Videos.error(e.status, e.code, e.getMessage()));
                });
            }
        });
    }

    // ── thumbnails & icons ────────────────────────────────────────────────

    private void load(Videos.Video v, ImageView target) {
        // With no thumb path, the view keeps its background.
        if (v.thumb == null) return;
        // A null bitmap, meaning failure, leaves the target unchanged.
        thumb(activity, v.thumb, img -> { if (img != null) target.setImageBitmap(img); });
    }

    /** A thumbnail for {@code relative}, decoded once and shared; null on failure. */
    static void thumb(MainActivity activity, String relative, Consumer<Bitmap> into) {
        // Expects the main thread. LruCache is synchronized, but WAITING and FAILED are plain
        // maps, touched here and in the completion posted to the main looper.
        Bitmap hit = THUMBS.get(relative);
        if (hit != null) { into.accept(hit); return; }
        Long failedAt = FAILED.get(relative);
        // Within 60 s of a failure this returns without ever calling into; after that the path is
        // tried again.
        if (failedAt != null && System.currentTimeMillis() - failedAt < 60_000) return;

        List<Consumer<Bitmap>> waiting = WAITING.get(relative);
        // When a fetch for this path is already running, the consumer just joins its waiters, so
        // one download serves every view that asks meanwhile.
        if (waiting != null) { waiting.add(into); return; }
        waiting = new ArrayList<>();
        waiting.add(into);
        WAITING.put(relative, waiting);

        // The decode target is the screen width, but at most 720 px.
        int wanted = Math.min(720, activity.getResources().getDisplayMetrics().widthPixels);
        Store store = activity.store;
        POOL.execute(() -> {
            Bitmap decoded = null;
            try {
                byte[] data = Api.bytes(store, relative, null, 400_000);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // This first pass reads only the image dimensions, without allocating pixels.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                int scale = 1;
                while (bounds.outWidth / (scale * 2) >= wanted) scale *= 2;
                BitmapFactory.Options real = new BitmapFactory.Options();
                real.inSampleSize = scale;
                decoded = BitmapFactory.decodeByteArray(data, 0, data.length, real);
            } catch (Exception | OutOfMemoryError ignored) {
                // A decorative image that failed to load must not be able to
                // close the app. The card keeps its plain background.
            }
            final Bitmap done = decoded;
            // The result goes back to the main looper, so WAITING and FAILED are only changed
            // there.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Waiters are removed before the callbacks run, so a callback asking for the same
                // path again hits the cache or starts fresh.
                List<Consumer<Bitmap>> all = WAITING.remove(relative);
                // Success fills the cache and failure records the time for the backoff. Every
                // waiter receives the result, which is null on failure.
                if (done != null) THUMBS.put(relative, done);
                else FAILED.put(relative, System.currentTimeMillis());
                if (all != null) for (Consumer<Bitmap> each : all) each.accept(done);
            });
        });
    }

    static int heart(boolean liked) {
        // Filled heart when liked, outline heart otherwise. The caller applies the tint.
        return liked ? R.drawable.ic_heart_filled : R.drawable.ic_heart;
    }

    /** A frame that sizes itself from the width it is given. */
    static final class AspectFrame extends FrameLayout {
        /**
         * When positive, overrides both ratio and maxH. fitFrame sets it in fullscreen and clears
         * it to 0 outside.
         */
        int fixedH;
        /** In portrait a tall video must not swallow the whole screen. */
        int maxH;
        /**
         * Height over width.
         */
        float ratio = 9f / 16;

        AspectFrame(Context c) { super(c); }

        @Override
        protected void onMeasure(int w, int h) {
            // Only the width offered by the parent is used. The height spec passed in is ignored.
            int width = MeasureSpec.getSize(w);
            // For example, width 1080 at ratio 1.78 gives 1922, which a maxH of 1488 then caps.
            int height = fixedH > 0 ? fixedH : Math.round(width * ratio);
            if (fixedH <= 0 && maxH > 0 && height > maxH) height = maxH;
            // Both specs are EXACTLY, so children with MATCH_PARENT fill exactly this box.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
