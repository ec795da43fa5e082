package com.taldavel.volumerecorder;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The job that MemorySyncManager schedules: uploads the queue off the main thread and asks
 * JobScheduler to retry with its backoff when an upload failed.
 */
public class MemorySyncJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            boolean allSent = MemorySyncManager.uploadQueue(this);
            RecordingService.refreshSyncStatus(this);
            jobFinished(params, !allSent);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
