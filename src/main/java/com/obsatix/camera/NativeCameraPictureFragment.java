/*
 * Takes a photo with the system camera into IMG_camera.jpg in the app cache and, on success, hands
 * over to NativeCamera.EditPhoto for the crop step. onCreate clears any old file, builds the
 * capture intent with a content URI from NativeCameraContentProvider, and stores that URI in
 * NativeCamera.sOperatorUri, where the edit fragment reads it as its source. The authority comes
 * from the fragment's arguments under AUTHORITY_ID, the same key the edit fragment reads.
 */
package com.obsatix.camera;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.List;

import static org.obsatix.utils.UnicornSdk.EventUploadUserHead;
import static org.obsatix.utils.UnicornSdk.TrackEvent;
import static org.obsatix.utils.UnicornSdk.TrackException;

public class NativeCameraPictureFragment extends Fragment {

    /**
     * Argument key for the content provider authority; both fragments read it from their
     * arguments.
     */
    public static final String AUTHORITY_ID = "CHAMELEON_AUTHORITY";
    public static final String IMAGE_NAME = "IMG_camera.jpg";
    private static final int CAMERA_PICTURE_CODE = 554776;


    public NativeCameraPictureFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NativeCamera.DEBUG) {
            Log.i(NativeCamera.TAG, "open CameraPicture -----> onCreate");
            TrackEvent(EventUploadUserHead, "TakePicture", "CameraPicture.onCreate");
        }
        String authority = getArguments().getString(AUTHORITY_ID);

        // 设置相机拍照存放的照片存放路径
        File imageFile = new File(getActivity().getCacheDir(), IMAGE_NAME);
        try {
            // An existing photo from an earlier run is replaced by an empty file so its bytes
            // cannot be mistaken for the new capture.
            if (imageFile.exists()) {
                imageFile.delete();
                imageFile.createNewFile();
            }
        } catch (Exception e) {
            Log.e(NativeCamera.TAG, "Exception:", e);
            // On failure no camera is launched and nothing is reported before the fragment
            // detaches.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this).commit();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If building the URI throws, the error is only logged, so the intent carries no output
        // extra and sOperatorUri keeps whatever it held before.
        SetOutputUri(intent, authority, imageFile);
        try {
            List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (NativeCamera.DEBUG) {
                Log.i(NativeCamera.TAG, "startActivityForResult->CameraPicture.Begin");
                TrackEvent(EventUploadUserHead, "TakePicture", "startCameraPicture:" + resolveInfoList.size());
            }
            // A default camera handler is launched directly; otherwise the system chooser is shown
            // with an empty title.
            if (resolveInfoList.size() > 0) {
                startActivityForResult(intent, CAMERA_PICTURE_CODE);
            } else {
                startActivityForResult(Intent.createChooser(intent, ""), CAMERA_PICTURE_CODE);
            }

            if (NativeCamera.DEBUG) Log.i(NativeCamera.TAG, "startActivityForResult->CameraPicture.end");
        } catch (Exception e) {
            Log.e(NativeCamera.TAG, "PictureFragment.onCreate", e);
            TrackException(e, "NativeCameraPictureException");
            // A launch failure reports an empty path so the caller sees no image, then detaches.
            NativeCamera.SendUnityCamera("");
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    private void SetOutputUri(Intent intent, String authority, File imageFile) {
        try {
            Uri targetUri = NativeCameraContentProvider.getUriForFile(getActivity(), authority, imageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
            // Shared with NativeCameraEditPhotoFragment, which uses it as the crop source and
            // grants access to it.
            NativeCamera.sOperatorUri = targetUri;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(NativeCamera.TAG, "PictureFragment.SetOutputUri", e);
            TrackException(e, "TakePictureException");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (NativeCamera.DEBUG) Log.i(NativeCamera.TAG, "onActivityResult:" + resultCode);
            // Unrelated request codes return early, and the fragment stays attached.
            if (requestCode != CAMERA_PICTURE_CODE)
                return;
            if (NativeCamera.DEBUG) {
                TrackEvent(EventUploadUserHead, "TakePicture", "onActivityResult:" + resultCode);
            }
            if (resultCode == Activity.RESULT_OK) {
                // Only a successful capture moves on to the crop step; any other result code is
                // only tracked, and no path is reported from here.
                NativeCamera.EditPhoto(getActivity());
            } else {
                TrackEvent(EventUploadUserHead, "TakePicture", "Failed:" + resultCode);
            }
            // The fragment detaches in both branches once the result is handled.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this).commit();
        } catch (Exception e) {
            // An exception here is logged and reported but skips the removal above, so the
            // fragment can stay attached.
            TrackException(e, "TakePictureException.onActivityResult");
            Log.e(NativeCamera.TAG, "PictureFragment.onActivityResult", e);
        }
    }
}
