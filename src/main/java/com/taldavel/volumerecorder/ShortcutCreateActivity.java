/*
 * Answers the launcher's ACTION_CREATE_SHORTCUT request with a shortcut that opens
 * RecordingShortcutActivity with the toggle action, returned as the activity result. Any other
 * launch is cancelled.
 */
package com.taldavel.volumerecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;

public class ShortcutCreateActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent target = new Intent(this, RecordingShortcutActivity.class)
                .setAction(RecordingShortcutActivity.ACTION_TOGGLE_RECORDING);
        // The fixed id means each created shortcut refers to the same entry.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "memory-record-toggle")
                .setShortLabel(getString(R.string.shortcut_label))
                .setLongLabel(getString(R.string.shortcut_long_label))
                .setIcon(Icon.createWithResource(this, R.drawable.ic_launcher))
                .setIntent(target)
                .build();

        Intent result = getSystemService(ShortcutManager.class).createShortcutResultIntent(shortcut);
        // createShortcutResultIntent may return null, so a plain intent still carries the legacy
        // extras.
        if (result == null) result = new Intent();
        // Legacy extras for launchers that read the target and name directly instead of the
        // shortcut info.
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.shortcut_label));
        setResult(RESULT_OK, result);
        finish();
    }
}
