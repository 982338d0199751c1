/*
 * Base application that installs multidex and forwards the base context, then application
 * creation, to the lifecycle helper singleton.
 */
package com.obsatix.application;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.obsatix.appLifecycle.AppLifecycleHelper;

public abstract class AppBaseApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
                // Needs the attached context, so it follows the super call.
                MultiDex.install(this);
        AppLifecycleHelper.getInstance().attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLifecycleHelper.getInstance().onCreateApplication(this);
    }
}
