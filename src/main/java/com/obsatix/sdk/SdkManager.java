/*
 * Forwards Activity lifecycle callbacks to each registered SDK loader. initSDKs fills the
 * registry, initializes every loader with the activity and keeps them in mList; until it runs,
 * every forwarding method loops over an empty list and does nothing. Loaders receive each callback
 * in registration order.
 */
package com.obsatix.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class SdkManager {

    private Activity mActivity;

    private SdkRegisterImpl mRegisterImpl;
    List<ISdkLoader> mList = new ArrayList<ISdkLoader>();

    public SdkManager(Activity activity) {
        mActivity = activity;
        mRegisterImpl = new SdkRegisterImpl();
    }

    public void initSDKs() {
        // Clearing first keeps a repeated initSDKs from listing loaders twice; the registry also
        // ignores repeat types, though each loader's initSdk runs again.
        mList.clear();
        mRegisterImpl.registSdks();
        List<SDKInfo> sdks = mRegisterImpl.getSdks();
        for (SDKInfo info : sdks) {
            info.sdkLoader.initSdk(mActivity);
            mList.add(info.sdkLoader);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        boolean bRet = false;
        for (ISdkLoader loader : mList) {
            // The loader is called before the OR, so every loader sees the result even after one
            // has claimed it; the return is true if any did.
            boolean loaderRet = loader.onActivityResult(requestCode, resultCode, data);
            bRet = bRet || loaderRet;
        }
        return bRet;
    }

    public void onStart() {
        for (ISdkLoader loader : mList) {
            loader.onStart();
        }
    }

    public void onReStart() {
        for (ISdkLoader loader : mList) {
            loader.onReStart();
        }
    }

    public void onResume() {
        for (ISdkLoader loader : mList) {
            loader.onResume();
        }
    }

    public void onPause() {
        for (ISdkLoader loader : mList) {
            loader.onPause();
        }
    }

    public void onStop() {
        for (ISdkLoader loader : mList) {
            loader.onStop();
        }
    }

    public void onDestroy() {
        for (ISdkLoader loader : mList) {
            loader.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        for (ISdkLoader loader : mList) {
            loader.onNewIntent(intent);
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        for (ISdkLoader loader : mList) {
            loader.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
