/*
 * Sets up MemorySyncManager's automatic sync whenever the app process starts.
 */
package com.taldavel.volumerecorder;

import android.app.Application;

public class VolumeRecorderApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MemorySyncManager.ensureAutomaticSync(this);
    }
}
