/*
 * Contract for a platform SDK loader: it is initialised with the activity, then receives the
 * activity's lifecycle, new-intent, activity-result and permission callbacks.
 */
package com.obsatix.sdk;

import android.app.Activity;
import android.content.Intent;

public interface ISdkLoader {
    void initSdk(Activity activity);

    /**
     * true when the loader consumed the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onStart();

    void onReStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
