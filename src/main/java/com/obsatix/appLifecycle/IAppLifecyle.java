/*
 * Declares application and activity lifecycle hooks; only context attachment, the two creation
 * hooks and activity results receive arguments, and onActivityResult reports a boolean back to its
 * caller.
 */
package com.obsatix.appLifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface IAppLifecyle {
    void attachBaseContext(Context base);

    void onCreateActivity(Activity activity, Bundle bundle);

    void onCreateApplication(Application application);
    void onDestroyActivity();

    void onPauseActivity();

    void onReStartActivity();

    void onResumeActivity();

    void onStartActivity();

    void onStopActivity();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
