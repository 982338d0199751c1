/*
 * Implements every IAppLifecyle hook as an empty method, so a subclass can override only the
 * events it needs while the rest do nothing.
 */
package com.obsatix.appLifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AppBaseLifecycle implements IAppLifecyle {
    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void onCreateActivity(Activity activity, Bundle bundle) {

    }

    @Override
    public void onCreateApplication(Application application) {

    }

    @Override
    public void onDestroyActivity() {

    }

    @Override
    public void onPauseActivity() {

    }

    @Override
    public void onReStartActivity() {

    }

    @Override
    public void onResumeActivity() {

    }

    @Override
    public void onStartActivity() {

    }

    @Override
    public void onStopActivity() {

    }

    /**
     * Returns false for every request, whatever the request code, result code or intent.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
