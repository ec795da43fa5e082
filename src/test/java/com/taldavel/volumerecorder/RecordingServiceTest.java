package com.taldavel.volumerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Starts a recording the way the shortcut and the main screen do. */
    private ServiceController<RecordingService> startRecording() {
        RecordingService.toggle(app);
        return Robolectric.buildService(RecordingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10);
    }

    @Test
    public void toggleStartsRecordingAndSecondToggleSavesAndQueuesIt() {
        ServiceController<RecordingService> service = startRecording();
        Notification shown = notification();
        assertEquals("Recording — tap Stop or the lock-screen shortcut", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop", shown.actions[0].title);

        RecordingService.toggle(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(1, MemorySyncManager.pendingCount(app));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void recordingStartedInTheSameSecondKeepsTheSavedOne() throws Exception {
        startRecording();
        RecordingService.stopRecording();
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(app.getSharedPreferences("memory_sync_queue", 0).getAll().keySet().iterator().next());
        assertTrue(saved.createNewFile());
        startRecording();
        RecordingService.stopRecording();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, MemorySyncManager.pendingCount(app));
    }

    @Test
    public void recordingIsSavedAndQueuedAfterTenMinutes() {
        ServiceController<RecordingService> service = startRecording();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(1, MemorySyncManager.pendingCount(app));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopActionSavesRunningRecordingOrOnlyStopsService() {
        ServiceController<RecordingService> service = startRecording();
        Intent stop = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(1, MemorySyncManager.pendingCount(app));

        ServiceController<RecordingService> idle = Robolectric.buildService(RecordingService.class, stop)
                .create().startCommand(0, 1);
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
        assertEquals(1, MemorySyncManager.pendingCount(app));
    }
}
