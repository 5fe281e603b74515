/*
 * Runs a scheduled job that calls PushManager.poll once on the shared IO executor, then reports to
 * the scheduler whether to retry.
 */
package ru.veltador.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.Future;

public class NotificationPollJob extends JobService {
    private volatile boolean stopped;
    private Future<?> task;
    @Override public boolean onStartJob(JobParameters params) {
        stopped = false;
        // jobFinished asks for a retry when the poll failed, and is skipped once onStopJob has
        // run.
        task = PushManager.IO.submit(() -> { boolean ok = PushManager.poll(this); if (!stopped) jobFinished(params, !ok); });
        return true;
    }
    /**
     * Reschedules the stopped job only while the "enabled" preference is still on.
     */
    @Override public boolean onStopJob(JobParameters params) { stopped = true; if (task != null) task.cancel(true); return PushManager.prefs(this).getBoolean("enabled", false); }
}
