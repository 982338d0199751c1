/*
 * Extends the shared base application, logging its creation at error level and giving WorkManager
 * its configuration.
 */
package com.obsatix.application;

import android.util.Log;

import androidx.work.Configuration;

public class AppApplication extends AppBaseApplication implements Configuration.Provider {

    @Override
    public void onCreate() {

        Log.e("AppApplication","onCreate");
        super.onCreate();
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Only error-level messages from WorkManager itself are logged.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.ERROR)
                .build();
    }
}
