package com.taldavel.volumerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launchShortcut() {
        Intent intent = new Intent(RecordingShortcutActivity.ACTION_TOGGLE_RECORDING).setPackage(app.getPackageName());
        return Robolectric.buildActivity(RecordingShortcutActivity.class, intent).create().get();
    }

    @Test
    public void shortcutTogglesRecordingWhenPermissionsAreGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Activity shortcut = launchShortcut();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, RecordingService.class), started.getComponent());
        assertEquals("com.taldavel.volumerecorder.TOGGLE", started.getAction());
        assertTrue(shortcut.isFinishing());
    }

    @Test
    public void shortcutOpensMainActivityWhenAPermissionIsMissing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity shortcut = launchShortcut();
        assertEquals("Open Memory Recorder and allow microphone and notification access first",
                ShadowToast.getTextOfLatestToast());
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shortcut.isFinishing());
    }

    @Test
    public void createShortcutAnswersWithTheToggleShortcut() {
        Activity creator = Robolectric.buildActivity(ShortcutCreateActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        Intent result = shadowOf(creator).getResultIntent();
        Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(new ComponentName(app, RecordingShortcutActivity.class), target.getComponent());
        assertEquals(app.getString(R.string.shortcut_label), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Activity other = Robolectric.buildActivity(ShortcutCreateActivity.class, new Intent()).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
