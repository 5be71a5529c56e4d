/*
 * Keeps the background inbox job scheduled and runs the inbox checks. sync registers or cancels a
 * persisted JobScheduler job at the clamped cadence, and maybeCheck starts a throttled check on a
 * daemon thread. check reads the inbox, lets PushPlan.decide pick the items, records them in the
 * store, and then either posts notifications or passes the item types to the listening screen on
 * the main thread. The app-open path and check share lastAt and busy, while listener is read once
 * per check. check stores the server's cadence, and that cadence takes effect on the next sync
 * call.
 */
package com.evvizo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

/**
 * Inbox notifications. A periodic job reads the server's inbox at the cadence the server asks for
 * (15 to 1440 minutes) and posts the items the user has not been told about yet. Opening the app
 * also triggers a check when the last one was at least three minutes ago.
 * While a screen listens, new items are handed to it instead of being posted; long bodies are
 * cut to 600 characters.
 */
final class Push {

    static final String CHANNEL = "news";
    /**
     * Serves as the thread name and as the notification tag, so notify calls are keyed by this tag
     * plus the per-item request code.
     */
    private static final String TAG = "inbox";
    static final int JOB_ID = 7101;
    /**
     * Intent extra that carries the tapped item's type to MainActivity.
     */
    static final String EXTRA_OPEN = "com.evvizo.app.open";

    /**
     * Start time of the latest check, set both by maybeCheck and by check, and compared against
     * PushPlan.ALIVE_EVERY_MS.
     */
    private static volatile long lastAt;
    /**
     * True while a maybeCheck thread runs; its finally block clears it even when check throws.
     */
    private static volatile boolean busy;
    /**
     * Volatile so the check thread and the main-thread callback both see the latest registration.
     */
    private static volatile Listener listener;

    interface Listener {
        /** New items arrived while the screen was listening. */
        void onNews(Set<String> types);
    }

    private Push() {
    }

    /** The visible screen registers (or clears) itself to receive new items. */
    static void screen(Listener to) {
        listener = to;
    }

    /** Schedules the background job at the requested cadence, or cancels it. */
    static void sync(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Without a scheduler service there is nothing to schedule or cancel.
            if (scheduler == null) return;
            Store store = App.store(context);
            if (!store.pushEnabled()) {
                scheduler.cancel(JOB_ID);
                return;
            }
            // Example: a stored 10 is clamped to 15 and becomes 900,000 ms; a stored 2000 becomes
            // 1440 minutes, or 86,400,000 ms.
            long period = PushPlan.minutes(store.pushMinutes()) * 60_000L;
            JobInfo scheduled = scheduler.getPendingJob(JOB_ID);
            // Reschedules only when no job is pending or its interval differs, so repeated sync
            // calls don't restart the period.
            if (scheduled != null && scheduled.getIntervalMillis() == period) return;
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, InboxJob.class))
                    .setPeriodic(period)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException ignored) {
        }
    }

    /** Starts a check in the background unless one is running or the last one was recent. */
    static void maybeCheck(Context context) {
        long now = System.currentTimeMillis();
        // Example: after a check at 10:00:00, an opening at 10:02:00 is skipped and one at
        // 10:03:00 runs, since the gap is 180,000 ms.
        if (busy || now - lastAt < PushPlan.ALIVE_EVERY_MS) return;
        // Set before the thread starts, so rapid repeated openings inside the window return early.
        lastAt = now;
        busy = true;
        // The thread keeps only the application context, not the caller's.
        Context app = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            try {
                check(app);
            } finally {
                busy = false;
            }
        }, TAG);
        // A daemon thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /** Synchronized because the job and the app opening can run a check at the same time. */
    static synchronized void check(Context context) {
        try {
            Context app = context.getApplicationContext();
            Store store = App.store(app);
            // Returns before updating lastAt when push is off or Blocked.current() is non-null.
            if (!store.pushEnabled() || Blocked.current() != null) return;
            // Also refreshed here, so a check started by the job postpones checks started by app
            // openings.
            lastAt = System.currentTimeMillis();

            String mode = store.mode();
            // Only "account" mode needs a token; other modes read the inbox with a null token.
            boolean needSession = "account".equals(mode);
            String token = needSession ? store.peekToken() : null;
            if (needSession && token == null) return; // Signed-out session.

            // If the sign-in changes while the inbox is being read, the result is dropped.
            int sessionAt = store.signInCount();

            PushPlan.Reply reply = PushPlan.parse(Api.peek(store, PushPlan.path(BuildConfig.VERSION_NAME), token));
            // Returning here skips marking, so the same items are considered again on the next
            // check.
            if (sessionAt != store.signInCount()) return;

            // Collects what the user already saw inside the app, so decide can avoid posting those
            // items.
            PushPlan.Shown shown = new PushPlan.Shown();
            shown.announcements = store.seenAnnouncements();
            shown.notices = store.seenNotices();
            shown.packages = store.seenPackageAlerts();
            shown.answers = store.seenAnswers();
            shown.updateTold = store.updateTold();
            shown.version = BuildConfig.VERSION_NAME;

            // With a screen listening, new items go to the screen instead of notifications.
            Listener listener = Push.listener;
            // The seed is stored per version: the first check after a version change only marks
            // the current items instead of posting a backlog.
            boolean seeded = BuildConfig.VERSION_NAME.equals(store.pushSeed());
            PushPlan.Plan plan = PushPlan.decide(reply.items, store.pushNotified(), shown, seeded, listener != null,
                    TunnelState.inMatch);
            // Items are marked before they are posted, so an item whose post fails is not offered
            // again.
            store.markPushed(plan.mark);
            if (!seeded) store.setPushSeed(BuildConfig.VERSION_NAME);
            // Only stored here; the job's interval changes when sync next runs.
            store.setPushMinutes(reply.everyMinutes);

            // Post the notifications first, then tell the screen.
            for (int i = plan.show.size() - 1; i >= 0; i--) post(app, plan.show.get(i));
            if (plan.refresh && listener != null) {
                Set<String> types = plan.types;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Runs only if the same listener is still registered when the main thread gets
                    // to it, so a screen that left or was replaced is not called.
                    if (Push.listener == listener) listener.onNews(types);
                });
            }
        } catch (Api.Error ignored) {
            // Network or server error; the next check tries again.
        } catch (RuntimeException e) {
            // Other runtime failures are logged by exception class only.
            Log.w("خبرهای تازه خوانده نشد: " + e.getClass().getSimpleName());
        }
    }

    private static void post(Context context, PushPlan.Item item) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // The channel is created only when missing, so an existing channel keeps its settings.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    L.t("اطلاعیه‌ها"), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(L.t("اطلاعیه‌ها، جواب گزارش‌ها، تمام شدن بسته و نسخه‌ی تازه"));
            manager.createNotificationChannel(channel);
        }

        Intent open = new Intent(context, MainActivity.class)
                .putExtra(EXTRA_OPEN, item.type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A separate request code for each item: with a fixed code, a new push would
        // overwrite the pending extra and an older notification would open the newer type.
        int requestCode = item.id.hashCode();
        // FLAG_UPDATE_CURRENT refreshes the extra when two items hash to the same request code.
        PendingIntent intent = PendingIntent.getActivity(context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder build = new Notification.Builder(context, CHANNEL);
        build.setSmallIcon(R.drawable.ic_stat_e)
                .setLargeIcon(Icon.createWithResource(context, R.drawable.emblem))
                .setContentTitle(item.title)
                .setContentIntent(intent)
                .setAutoCancel(true);
        if (!item.body.isEmpty()) {
            // Example: a 700-character body becomes its first 600 characters plus an ellipsis; a
            // body of exactly 600 stays as is.
            String body = item.body.length() > 600 ? item.body.substring(0, 600) + "…" : item.body;
            build.setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));
        }
        try {
            // With the same tag and request code, an item whose ID hashes alike replaces the
            // earlier notification instead of adding one.
            manager.notify(TAG, requestCode, build.build());
        } catch (RuntimeException ignored) {
        }
    }
}
