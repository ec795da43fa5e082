/*
 * Entry point for the shortcut and the lock screen. With microphone and notification permission it
 * toggles RecordingService and closes; otherwise it tells the user and opens MainActivity to grant
 * them.
 */
package com.taldavel.volumerecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class RecordingShortcutActivity extends Activity {
    static final String ACTION_TOGGLE_RECORDING = "com.taldavel.volumerecorder.TOGGLE_RECORDING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Lets the activity run over the lock screen, so the toggle works without unlocking.
            setShowWhenLocked(true);
        }

        boolean microphoneReady = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions count
        // as granted.
        boolean notificationReady = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

        if (microphoneReady && notificationReady) {
            RecordingService.toggle(this);
            // Finishes at once, leaving no visible screen.
            finish();
            return;
        }

        Toast.makeText(this, "Open Memory Recorder and allow microphone and notification access first", Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
