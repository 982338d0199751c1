package com.obsatix.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoHelper {
    public static final String IMAGE_NAME = "IMG_album.jpg";

    public static boolean hasIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isGooglePlayPhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Copies the picked image into the cache dir and returns it through
     * NativeCameraContentProvider, so the crop app can be granted on it. null when it can't be
     * read.
     */
    public static Uri checkUri(Uri uri, Activity activity) {
        File file = new File(activity.getCacheDir(), IMAGE_NAME);
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return NativeCameraContentProvider.getUriForFile(activity, NativeCamera.sAuthority, file);
        } catch (Exception e) {
            Log.e(NativeCamera.TAG, "checkUri", e);
            return null;
        }
    }
}
