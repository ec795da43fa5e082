/*
 * Runs microphone recording as a foreground service that toggles on each start request: the first
 * request begins an AAC/MPEG-4 capture into a timestamped file, and the next one stops it. Static
 * helpers reach the running instance through activeInstance and post their work to the main-thread
 * handler, so it runs on the same thread as the lifecycle callbacks. Stopping, the ten-minute
 * limit and destruction all pass through releaseRecorder, which stops the recorder, deletes
 * unusable output and clears the fields. Kept files are handed to MemorySyncManager.queueRecording
 * with their start and stop times.
 */
package com.taldavel.volumerecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordingService extends Service {
    private static final String ACTION_TOGGLE = "com.taldavel.volumerecorder.TOGGLE";
    private static final String ACTION_STOP = "com.taldavel.volumerecorder.STOP";

    private static final String CHANNEL_ID = "recording";
    private static final int NOTIFICATION_ID = 10;
    /**
     * 600,000 ms, which is ten minutes. It is used both as the recorder's own max duration and as
     * the handler timer delay.
     */
    private static final long MAX_DURATION_MS = 10 * 60 * 1000;

    /**
     * Set in onCreate and cleared in onDestroy. It is volatile because the static helpers may read
     * it from any thread, and while it is null those helpers do nothing.
     */
    private static volatile RecordingService activeInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one field so releaseRecorder can cancel exactly this posted callback.
     */
    private final Runnable timedStop = this::finishRecording;

    private MediaRecorder recorder;
    private File outputFile;
    /**
     * Wall-clock start time in ms, passed on with the file; it is zero while idle.
     */
    private long recordingStartedAt;

    /**
     * Sent with startForegroundService, so onStartCommand must call startForeground promptly,
     * which it does before starting or stopping.
     */
    public static void toggle(Context context) {
        Intent intent = new Intent(context, RecordingService.class).setAction(ACTION_TOGGLE);
        context.startForegroundService(intent);
    }

    public static void stopRecording() {
        RecordingService instance = activeInstance;
        if (instance != null) {
            // Posted rather than called directly, so the stop runs on the main thread with the
            // other recorder changes.
            instance.handler.post(instance::finishRecording);
        }
    }

    public static void refreshSyncStatus(Context context) {
        RecordingService instance = activeInstance;
        if (instance == null) return;
        instance.handler.post(() -> {
            // Skips the update while recording so the recording message stays. Example: 3 pending
            // and 1 failed give "3 waiting, 1 retrying"; with no failures the fixed text is shown.
            if (instance.recorder != null) return;
            int pending = MemorySyncManager.pendingCount(context);
            int failed = MemorySyncManager.failedCount(context);
            String text;
            if (failed > 0) {
                text = pending + " waiting, " + failed + " retrying";
            } else {
                text = "Sync queued recordings automatically";
            }
            instance.updateNotification(text);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        activeInstance = this;
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a toggle, and any other unrecognised action just ends this
        // start request.
        String action = intent == null ? ACTION_TOGGLE : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // Stop with nothing recording only ends this start id.
            if (recorder != null) finishRecording();
            else stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (!ACTION_TOGGLE.equals(action)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Goes foreground first because the service was started with startForegroundService. The
        // message is then replaced on success, or the notification is removed on failure.
        startForeground(NOTIFICATION_ID, buildNotification("Starting recording…"));
        if (recorder == null) startRecordingIfIdle();
        else finishRecording();
        return START_NOT_STICKY;
    }

    private void startRecordingIfIdle() {
        // Guards against a second recorder if called while one is active.
        if (recorder != null) return;
        try {
            beginRecording();
            updateNotification("Recording — tap Stop or the lock-screen shortcut");
            Toast.makeText(this, "Recording started", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException | IOException error) {
            // Passing false deletes any partial file and resets the fields before the service
            // removes its notification and stops.
            releaseRecorder(false);
            Toast.makeText(this, "Could not start recording: " + error.getMessage(), Toast.LENGTH_LONG).show();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    private void beginRecording() throws IOException {
        File directory = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is the fallback.
        if (directory == null) directory = getFilesDir();
        File folder = new File(directory, "Recordings");
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("cannot create recordings folder");

        // Names are unique only to the second, so a later start in the same second takes a suffix
        // instead of overwriting the saved file.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        outputFile = new File(folder, "recording_" + name + ".m4a");
        // Example: if recording_<stamp>.m4a exists, the next name is recording_<stamp>_2.m4a, then
        // _3, until a free name is found.
        for (int i = 2; outputFile.exists(); i++) outputFile = new File(folder, "recording_" + name + "_" + i + ".m4a");
        recordingStartedAt = System.currentTimeMillis();

        // The Context constructor is used from API 31, where the no-argument one is deprecated.
        recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(this)
                : new MediaRecorder();
        // MediaRecorder requires the source, then the format, then the encoder and output
        // settings, all before prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(128_000);
        recorder.setAudioSamplingRate(44_100);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setMaxDuration((int) MAX_DURATION_MS);
        // Either this callback or the timedStop handler may end the recording at the limit.
        // Whichever comes first stops it, and a later call finds recorder null.
        recorder.setOnInfoListener((mediaRecorder, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) finishRecording();
        });
        recorder.prepare();
        recorder.start();
        // Backup timer with the same limit, cancelled in releaseRecorder.
        handler.postDelayed(timedStop, MAX_DURATION_MS);
    }

    private void finishRecording() {
        // With nothing to stop it just tears the service down, as when the info callback and the
        // timer both fire.
        if (recorder == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }

        // Copied before releaseRecorder, which nulls outputFile and zeroes the start time.
        File file = outputFile;
        long started = recordingStartedAt;
        long stopped = System.currentTimeMillis();
        boolean saved = releaseRecorder(true);
        if (saved && file != null) {
            MemorySyncManager.queueRecording(this, file, started, stopped);
            Toast.makeText(this, "Recording saved and queued for Memory sync", Toast.LENGTH_SHORT).show();
        } else {
            // Reached whenever releaseRecorder returns false, which includes any stop failure.
            Toast.makeText(this, "Recording was too short and was not saved", Toast.LENGTH_SHORT).show();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private boolean releaseRecorder(boolean keepFile) {
        // Cancelled first, even when recorder is already null, so a stale timer cannot fire later.
        handler.removeCallbacks(timedStop);
        if (recorder == null) return false;

        boolean valid = keepFile;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, as
            // with a very short recording, and that file is then deleted.
            recorder.stop();
        } catch (RuntimeException ignored) {
            valid = false;
        }
        // reset then release frees the native recorder, and recorder is nulled so later calls see
        // the idle state.
        recorder.reset();
        recorder.release();
        recorder = null;
        if (!valid && outputFile != null) outputFile.delete();
        outputFile = null;
        recordingStartedAt = 0;
        return valid;
    }

    private void updateNotification(String message) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(message));
    }

    private Notification buildNotification(String message) {
        Intent stopIntent = new Intent(this, RecordingService.class).setAction(ACTION_STOP);
        // Immutable PendingIntent with request code 1; tapping Stop delivers ACTION_STOP to
        // onStartCommand.
        PendingIntent stopPending = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and public, so it stays and shows on the lock screen; setOnlyAlertOnce keeps
        // text updates silent.
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "Stop", stopPending).build())
                .build();
    }

    private void createNotificationChannel() {
        // Low importance keeps the persistent notification quiet. It is created on every onCreate,
        // which the platform allows for an existing id.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Audio recording", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows when Memory Recorder is recording audio");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        activeInstance = null;
        // If the service is destroyed mid-recording, the audio so far is still saved and queued,
        // without a toast.
        if (recorder != null) {
            File file = outputFile;
            long started = recordingStartedAt;
            long stopped = System.currentTimeMillis();
            if (releaseRecorder(true) && file != null) {
                MemorySyncManager.queueRecording(this, file, started, stopped);
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
