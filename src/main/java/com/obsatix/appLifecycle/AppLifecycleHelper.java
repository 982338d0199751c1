/*
 * Fans the application's and activities' lifecycle calls out to a shared list of IAppLifecyle
 * hooks. The one instance from getInstance holds the list, and addLifecycle appends to it. Each
 * dispatch method walks the list in insertion order and passes the same arguments to every hook. A
 * hook only gets the calls made after it was added, so hooks need adding before the calls they
 * care about.
 */
package com.obsatix.appLifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards the application and activity hooks to every IAppLifecyle added, in the order added.
 */
public class AppLifecycleHelper {
    private static AppLifecycleHelper sInstance;
    /**
     * Insertion order is the call order, and a hook added twice is called twice for every event.
     */
    private final List<IAppLifecyle> mLifecycles = new ArrayList<>();

    /**
     * Creates the instance on the first call, and every later call returns that same one, so hooks
     * added anywhere share one list.
     */
    public static AppLifecycleHelper getInstance() {
        if (sInstance == null) sInstance = new AppLifecycleHelper();
        return sInstance;
    }

    public void addLifecycle(IAppLifecyle lifecycle) {
        mLifecycles.add(lifecycle);
    }

    public void attachBaseContext(Context base) {
        for (IAppLifecyle lifecycle : mLifecycles) lifecycle.attachBaseContext(base);
    }

    public void onCreateApplication(Application application) {
        for (IAppLifecyle lifecycle : mLifecycles) lifecycle.onCreateApplication(application);
    }

    public void onCreateActivity(Activity activity, Bundle bundle) {
        for (IAppLifecyle lifecycle : mLifecycles) lifecycle.onCreateActivity(activity, bundle);
    }

    public void onStartActivity() {
        for (IAppLifecyle lifecycle : mLifecycles) lifecycle.onStartActivity();
    }

    public void onReStartActivity() {
        for (IAppLifecyle lifecycle : mLifecycles) lifecycle.onReStartActivity();
    }

    public void onResumeActivity() {
        for (IAppLifecyle lifecycle : mLifecycles) lifecycle.onResumeActivity();
    }

    public void onPauseActivity() {
        for (IAppLifecyle lifecycle : mLifecycles) lifecycle.onPauseActivity();
    }

    public void onStopActivity() {
        for (IAppLifecyle lifecycle : mLifecycles) lifecycle.onStopActivity();
    }

    public void onDestroyActivity() {
        for (IAppLifecyle lifecycle : mLifecycles) lifecycle.onDestroyActivity();
    }

    /**
     * Every hook sees the result; true when at least one of them consumed it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean consumed = false;
        for (IAppLifecyle lifecycle : mLifecycles) {
            // The call comes before || so every hook's onActivityResult runs even after an earlier
            // one consumed the result; written as consumed || call, the later hooks would be
            // skipped.
            consumed = lifecycle.onActivityResult(requestCode, resultCode, data) || consumed;
        }
        // With three hooks returning false, true, false, consumed goes false, true, true, and true
        // is returned.
        return consumed;
    }
}
