/*
 * Implements ISdkLoader for the Google Play build with no work of its own. initSdk stores the
 * activity, every lifecycle hook is empty, and onActivityResult consumes nothing.
 */
package com.obsatix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * The Google Play build's loader (EnumSDKType.Google).
 */
public class GoogleSDKLoader implements ISdkLoader {
    private Activity mActivity;

    /**
     * True only when GoogleApiAvailability reports SUCCESS, and any other status, such as missing
     * or outdated services, gives false.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void initSdk(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // false tells the caller this loader did not consume the result.
        return false;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onReStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
