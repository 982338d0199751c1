/*
 * Requests the storage or media read permissions the camera flow needs and reports one result code
 * to the caller through NativeCamera.SendUnityPermission, then removes itself. The request is sent
 * as soon as the fragment is created, and the callback folds every permission's outcome into that
 * single code.
 */
package com.obsatix.camera;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class NativeCameraPermissionFragment extends Fragment {

    private static final int PERMISSIONS_REQUEST_CODE = 120645;

    public NativeCameraPermissionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissionNeeded;
        // From API 33 only READ_MEDIA_IMAGES is asked for; older versions ask for both external
        // storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionNeeded = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            if (NativeCamera.DEBUG)
                Log.i(NativeCamera.TAG, "RequestPermission:READ_MEDIA_IMAGES");
        } else {
            permissionNeeded = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (NativeCamera.DEBUG)
                Log.i(NativeCamera.TAG, "RequestPermission:EXTERNAL_STORAGE");
        }
        requestPermissions(permissionNeeded, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Other request codes are ignored and leave the fragment attached.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Result codes:
            // 0 = Denied
            // 1 = Allowed
            // 2 = Denied this session
            int results = 2;
            if (permissions.length == 0 || grantResults.length == 0) {
                results = 2; // Request was cancelled, which counts as a deny this session.
            } else {
                // Starts at allowed and is downgraded per denial; for example, a grant then a
                // denial with rationale gives 2, while a denial without rationale gives 0 and
                // stops the loop, so later results cannot raise it again.
                results = 1;
                // Bounded by both arrays so unequal lengths cannot index past either one.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (NativeCamera.DEBUG)
                        Log.i(NativeCamera.TAG, "onRequestPermission:" + permissions[i] + " Result:" + grantResults[i]);
                    if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                        // Permission granted so do nothing.
                    } else if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        // Permission denied always.
                        results = 0;
                        break;
                    } else {
                        // Permission denied this session.
                        results = 2;
                    }
                }
            }
            // Tell Unity about the results.
            NativeCamera.SendUnityPermission(results);
            // Removed only after the result has been sent.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this).commit();
        }
    }
}
