/*
 * Opens a system image picker as soon as the fragment is created, stores the picked image's Uri in
 * NativeCamera.sOperatorUri and then calls NativeCamera.EditPhoto. Some Uris are first replaced by
 * the result of PhotoHelper.checkUri, and the fragment removes itself once its own request
 * returns, so each added instance serves one pick.
 */
package com.obsatix.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import org.obsatix.utils.UnicornSdk;

/**
 * 调用本地相册的Fragment
 */
public class NativeCameraAlbumFragment extends Fragment {
    /**
     * Only results carrying this code are handled; others leave the fragment in place.
     */
    private final static int CAMERA_OPEN_ALBUM_CODE = 0x8771B;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(NativeCamera.TAG, "OpenAlbum -----> onCreate");
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Falls back to a generic content request when nothing on the device handles a pick from
        // the external images collection.
        if (!PhotoHelper.hasIntent(getActivity(), photoPickerIntent)) {
            photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        // Set after the choice so either intent asks for images only.
        photoPickerIntent.setType("image/*");
        this.startActivityForResult(photoPickerIntent, CAMERA_OPEN_ALBUM_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAMERA_OPEN_ALBUM_CODE:
                // Logged for every result, including cancellation.
                UnicornSdk.TrackEvent(UnicornSdk.EventUploadUserHead, "TakeAlbum.onActivityResult", "resultCode:" + resultCode, resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    NativeCamera.sOperatorUri = data.getData();
                    Log.i(NativeCamera.TAG, "TakeAlbum---> onActivityResult:" + NativeCamera.sOperatorUri);
                    UnicornSdk.TrackEvent(UnicornSdk.EventUploadUserHead, "TakeAlbum", "Uri:" + NativeCamera.sOperatorUri);
                    // Google Photos Uris and, from API level 30, all Uris are passed through
                    // checkUri first.
                    if (PhotoHelper.isGooglePlayPhotosUri(NativeCamera.sOperatorUri) || Build.VERSION.SDK_INT >= 30) {
                        NativeCamera.sOperatorUri = PhotoHelper.checkUri(NativeCamera.sOperatorUri, getActivity());
                        Log.i(NativeCamera.TAG, "TakeAlbum ---> onActivityResult Fixed Uri:" + NativeCamera.sOperatorUri);
                        // A null result stops here without editing, still removing the fragment.
                        if (NativeCamera.sOperatorUri == null) {
                            UnicornSdk.TrackEvent(UnicornSdk.EventUploadUserHead, "TakeAlbumError", "sdk-" + Build.VERSION.SDK_INT, 0, "Uri is null");
                            getFragmentManager().beginTransaction().remove(this).commit();
                            return;
                        }
                        UnicornSdk.TrackEvent(UnicornSdk.EventUploadUserHead, "TakeAlbum", "sdk-" + Build.VERSION.SDK_INT, 0, "FixedUri:" + NativeCamera.sOperatorUri);
                    }
                    NativeCamera.EditPhoto(getActivity());
                }
                // Also runs when the pick is cancelled.
                getFragmentManager().beginTransaction().remove(this).commit();
                break;
        }
    }
}
