package com.taldavel.volumerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mainScreenAsksForPermissionsThenStartsAndStopsRecording() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(new ComponentName(app, MainActivity.class), launcher.getComponent());
        Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        screen.findViewById(R.id.record_button).performClick();
        Intent toggle = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, RecordingService.class), toggle.getComponent());
        assertEquals("com.taldavel.volumerecorder.TOGGLE", toggle.getAction());

        Robolectric.buildService(RecordingService.class, toggle).create().startCommand(0, 1);
        screen.findViewById(R.id.stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MemorySyncManager.pendingCount(app));
    }
}
