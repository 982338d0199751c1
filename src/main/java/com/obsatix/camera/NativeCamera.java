package com.obsatix.camera;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;

import com.obsatix.notifylib.GameActivity;
import com.unity3d.player.UnityPlayer;

/**
 * The game's entry to the camera, album, crop and permission steps. Each step is a headless
 * fragment added to the running GameActivity; the results go to the Unity object "Main".
 */
public class NativeCamera {
    public static final String TAG = "NativeCamera";
    public static boolean DEBUG = false;
    /**
     * false: a gallery copy that a camera or crop app left behind is deleted.
     */
    public static boolean KeepGalleryReferences = false;
    /**
     * The image the crop step reads.
     */
    public static Uri sOperatorUri;
    /**
     * The FileProvider authority the game handed in, for the crop step.
     */
    static String sAuthority;

    private static final String UNITY_OBJECT = "Main";

    public static void TakePicture(String authority) {
        sAuthority = authority;
        addFragment(GameActivity.getInstance(), new NativeCameraPictureFragment());
    }

    public static void OpenAlbum(String authority) {
        sAuthority = authority;
        addFragment(GameActivity.getInstance(), new NativeCameraAlbumFragment());
    }

    public static void RequestPermission() {
        addFragment(GameActivity.getInstance(), new NativeCameraPermissionFragment());
    }

    public static void EditPhoto(Activity activity) {
        addFragment(activity, new NativeCameraEditPhotoFragment());
    }

    private static void addFragment(Activity activity, Fragment fragment) {
        Bundle args = new Bundle();
        args.putString(NativeCameraPictureFragment.AUTHORITY_ID, sAuthority);
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commit();
    }

    /**
     * The cropped image's path, or "" when there is none.
     */
    public static void SendUnityCamera(String path) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnNativeCameraResult", path);
    }

    /**
     * 0 = denied always, 1 = allowed, 2 = denied this time.
     */
    public static void SendUnityPermission(int result) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnNativeCameraPermission", String.valueOf(result));
    }
}
