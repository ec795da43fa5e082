package com.taldavel.volumerecorder;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

/**
 * Queue of saved recordings waiting for the Memory server. Each entry is kept in SharedPreferences
 * under the file's path as "startedAt,stoppedAt,failed", so the queue survives a restart.
 */
public class MemorySyncManager {
    private static final String PREFS = "memory_sync_queue";
    private static final int JOB_ID = 1;

    public static void queueRecording(Context context, File file, long startedAt, long stoppedAt) {
        queue(context).edit().putString(file.getAbsolutePath(), startedAt + "," + stoppedAt + ",0").commit();
        ensureAutomaticSync(context);
        RecordingService.refreshSyncStatus(context);
    }

    public static int pendingCount(Context context) {
        return queue(context).getAll().size();
    }

    public static int failedCount(Context context) {
        int failed = 0;
        for (Object entry : queue(context).getAll().values()) {
            if (((String) entry).endsWith(",1")) failed++;
        }
        return failed;
    }

    /** Schedules the persisted sync job, which waits for a network, when anything is queued. */
    public static void ensureAutomaticSync(Context context) {
        if (pendingCount(context) == 0) return;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, MemorySyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /**
     * Posts each queued recording to the Memory server once. An upload answered with 2xx leaves
     * the queue; the file stays on the phone. Returns true when everything went up.
     */
    static boolean uploadQueue(Context context) {
        SharedPreferences queue = queue(context);
        String address = context.getString(R.string.memory_sync_url);
        boolean allSent = true;
        for (Map.Entry<String, ?> entry : queue.getAll().entrySet()) {
            String[] times = ((String) entry.getValue()).split(",");
            if (upload(address, new File(entry.getKey()), times[0], times[1])) {
                queue.edit().remove(entry.getKey()).commit();
            } else {
                queue.edit().putString(entry.getKey(), times[0] + "," + times[1] + ",1").commit();
                allSent = false;
            }
        }
        return allSent;
    }

    private static boolean upload(String address, File file, String startedAt, String stoppedAt) {
        try {
            URL url = new URL(address + "?name=" + URLEncoder.encode(file.getName(), "UTF-8")
                    + "&startedAt=" + startedAt + "&stoppedAt=" + stoppedAt);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "audio/mp4");
                try (OutputStream body = connection.getOutputStream()) {
                    Files.copy(file.toPath(), body);
                }
                int status = connection.getResponseCode();
                return status >= 200 && status < 300;
            } finally {
                connection.disconnect();
            }
        } catch (IOException error) {
            return false;
        }
    }

    private static SharedPreferences queue(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
