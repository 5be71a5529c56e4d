/*
 * The periodic job that Push.sync schedules. Job callbacks run on the main thread, so the inbox
 * check, which reads from the network, runs on its own thread and reports the job finished when it
 * ends. A stopped job is not rescheduled early; the next period runs it again.
 */
package com.evvizo.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Reads the server's inbox in the background. */
public final class InboxJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Thread thread = new Thread(() -> {
            try {
                Push.check(getApplicationContext());
            } finally {
                jobFinished(params, false);
            }
        }, "inbox-job");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
