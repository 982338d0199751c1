/*
 * Crops a previously captured photo to a 300x300 square through an external crop activity and
 * reports the output file's path through NativeCamera.SendUnityCamera. onCreate prepares the cache
 * file IMG_camera_out.jpg, records the newest MediaStore image id, builds the crop intent in
 * SetOutputUri with NativeCamera.sOperatorUri as the source image, grants URI access to the
 * resolved handler when this process lacks it, and launches the crop. onActivityResult then looks
 * in MediaStore for an image newer than the recorded id, copies it over the target when it is
 * larger, and reports the path or an empty string. fileTargetPath and lastImageId carry state from
 * onCreate to onActivityResult.
 */
package com.obsatix.camera;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.common.NativeUtils;

import java.io.File;
import java.util.List;

import org.obsatix.utils.DeveiceUtil;

import static org.obsatix.utils.UnicornSdk.EventUploadUserHead;
import static org.obsatix.utils.UnicornSdk.TrackEvent;
import static org.obsatix.utils.UnicornSdk.TrackException;

/**
 * Needs arguments holding a NativeCameraPictureFragment.AUTHORITY_ID string and a source URI
 * already stored in NativeCamera.sOperatorUri before it is added.
 */
public class NativeCameraEditPhotoFragment extends Fragment {

    /**
     * onActivityResult ignores any result whose request code differs from this one.
     */
    private static final int CAMERA_EDIT_PHOTO_CODE = 554778;
    public static final String IMAGE_NAME = "IMG_camera_out.jpg";

    private String fileTargetPath;
    /**
     * Highest MediaStore image _ID seen before the crop starts, Integer.MAX_VALUE when the query
     * returns no rows, and 0 when the query throws.
     */
    private int lastImageId;

    public NativeCameraEditPhotoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NativeCamera.DEBUG) {
            Log.i(NativeCamera.TAG, "EditPhoto -----> onCreate");
            TrackEvent(EventUploadUserHead,"EditPhoto","onCreate");
        }
        Activity activity = getActivity();
        // getArguments() must be non-null here, or onCreate fails with a NullPointerException
        // before anything is launched.
        String authority = getArguments().getString(NativeCameraPictureFragment.AUTHORITY_ID);
        // 设置裁剪照片的存放路径
        File imageFile = new File(activity.getCacheDir(), IMAGE_NAME);
        try {
            // A file left by an earlier crop is replaced by an empty one, so its old bytes cannot
            // pass the size test in onActivityResult; when no file exists, none is created here.
            if (imageFile.exists()) {
                imageFile.delete();
                imageFile.createNewFile();
            }
        } catch (Exception e) {
            Log.e(NativeCamera.TAG, "EditPhotoException", e);
            TrackException(e, "EditPhotoException.deleteold");
            // On failure the crop is never started and the fragment detaches itself.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this).commit();
            return;
        }
        fileTargetPath = imageFile.getAbsolutePath();
        if (NativeCamera.DEBUG) {
            Log.i(NativeCamera.TAG, "EditPhoto -----> onCreate  fileTargetPath=" + fileTargetPath);
            TrackEvent(EventUploadUserHead,"EditPhoto","filePath:" + fileTargetPath);
        }
        final String[] projection = new String[]{MediaStore.Images.Media._ID};
        //根据_id降序排序，即最新插入的排在最前
        final String order = MediaStore.Images.ImageColumns._ID + " DESC";

        Cursor imageCursor = null;
        // get last index in-case the picture fails and we dont accidentally get the old one
        try {
            // Sorting by _ID descending puts the newest image in the first row, so moveToFirst
            // reads the largest id.
            imageCursor = activity.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, order);
            if (imageCursor != null && imageCursor.moveToFirst()) {
                int columnIndex = imageCursor.getColumnIndex(projection[0]);
                lastImageId = imageCursor.getInt(columnIndex);
            } else {
                // With MAX_VALUE the later query for _ID greater than it matches no rows, so no
                // gallery image is picked up.
                lastImageId = Integer.MAX_VALUE;
            }
            if (NativeCamera.DEBUG) {
                Log.i(NativeCamera.TAG, "EditPhoto -----> lastImageId=" + lastImageId);
                TrackEvent(EventUploadUserHead,"EditPhoto","lastImageId=" + lastImageId);
            }
        } catch (Exception e) {
            // lastImageId then keeps its default of 0, which makes onActivityResult skip the
            // MediaStore lookup entirely.
            Log.e(NativeCamera.TAG, "EditPhotoException", e);
            TrackException(e, "EditPhotoException.imageCursor");
        } finally {
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
        if (NativeCamera.DEBUG) {
            Log.i(NativeCamera.TAG, "EditPhoto -----> Start com.android.camera.action.CROP");
            TrackEvent(EventUploadUserHead,"EditPhoto","Start com.android.camera.action.CROP");
        }
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            // Fills the crop extras and returns the content URI the crop handler writes into; it
            // must run before queryIntentActivities so the intent is complete when resolved.
            Uri targetUri = SetOutputUri(intent, authority, imageFile);

            Log.i(NativeCamera.TAG, "startActivityForResult.begin:" + CAMERA_EDIT_PHOTO_CODE);
            PackageManager pm = activity.getPackageManager();
            // Checks read and write access on the source URI; below API 26 this is always true and
            // no grants are made.
            boolean isPermissionGranted = checkUriPermission(activity, NativeCamera.sOperatorUri);
            boolean granted = true;
            if (!isPermissionGranted) {
                if (NativeCamera.DEBUG) {
                    Log.i(NativeCamera.TAG, "GrantUriPermission.NativeCamera.sOperatorUri:+" + NativeCamera.sOperatorUri + "--->com.android.camera");
                    TrackEvent(EventUploadUserHead,"EditPhoto","GrantUriPermission.NativeCamera.sOperatorUri:+" + NativeCamera.sOperatorUri.getPath() + "--->com.android.camera");
                }
                // A failed grant only clears granted. The crop is still attempted.
                granted &= grantUriPermission(activity, "com.android.camera", NativeCamera.sOperatorUri);
            }
            // Only activities matching the default category are counted, and the first one is the
            // package that receives the explicit grants below.
            List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resInfoList.size() > 0) {
                Log.i(NativeCamera.TAG, "startActivityForResult-queryIntent");
                TrackEvent(EventUploadUserHead,"EditPhoto","queryIntentActivities:"+resInfoList.size());
                if (!isPermissionGranted) {
                    String packagename = resInfoList.get(0).activityInfo.packageName;
                    String classname = resInfoList.get(0).activityInfo.name;
                    if (NativeCamera.DEBUG) {
                        Log.i(NativeCamera.TAG, "GrantUriPermission:NativeCamera.sOperatorUri:+" + NativeCamera.sOperatorUri + "-->" + packagename);
                        TrackEvent(EventUploadUserHead, "EditPhoto", "GrantUriPermission.In" + NativeCamera.sOperatorUri + "-->" + packagename);
                    }
                    granted &= grantUriPermission(activity, packagename, NativeCamera.sOperatorUri);
                    if (NativeCamera.DEBUG) {
                        Log.i(NativeCamera.TAG, "GrantUriPermission.crop:" + targetUri.getPath() + "--->" + packagename);
                        TrackEvent(EventUploadUserHead, "EditPhoto", "GrantUriPermissionCrop.Out:" + targetUri.getPath() + "--->" + packagename);
                    }
                    // The target URI gets the same read and write grant so the handler can write
                    // the cropped image back.
                    granted &= grantUriPermission(activity, packagename, targetUri);
                    // If any grant failed, the action is cleared and the intent is made explicit
                    // for the first resolved component instead of relying on resolution.
                    if (!granted) {
                        TrackEvent(EventUploadUserHead, "EditPhoto", "FixedSecurityException:" + packagename + "--->" + classname);
                        intent.setAction(null);
                        ComponentName componentName = new ComponentName(packagename, classname);
                        intent.setComponent(componentName);
                    }
                }
                startActivityForResult(intent, CAMERA_EDIT_PHOTO_CODE);
            } else {
                if (NativeCamera.DEBUG) {
                    Log.i(NativeCamera.TAG, "startActivityForResult-ChooserIntent");
                    TrackEvent(EventUploadUserHead, "EditPhoto", "startActivityForResult-ChooserIntent");
                }
                // With no default handler the system chooser is shown, with an empty title, and no
                // per-package grants are made.
                startActivityForResult(Intent.createChooser(intent, ""), CAMERA_EDIT_PHOTO_CODE);
            }
            if (NativeCamera.DEBUG) {
                Log.i(NativeCamera.TAG, "startActivityForResult.end:" + CAMERA_EDIT_PHOTO_CODE);
                TrackEvent(EventUploadUserHead,"EditPhoto","startActivityForResult-end");
            }
        } catch (SecurityException e) {
            //是需要开启一个跳转系统系统的Toast
            Toast.makeText(activity, "To use this feature, you need to grant file read and write permission,then try again", Toast.LENGTH_LONG).show();
            // After the toast the app opens a settings screen, reports an empty path so the caller
            // sees no image, and detaches.
            DeveiceUtil.OpenSetting(1);
            NativeCamera.SendUnityCamera("");
            getFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            // Any other launch failure also reports an empty path and detaches, without the
            // settings screen.
            TrackException(e, "EditPhotoException.StartCrop");
            NativeCamera.SendUnityCamera("");
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Returns true without checking below API 26; otherwise both read and write must be held by
     * this process for the URI, and an exception counts as not held so the caller attempts grants.
     */
    public boolean checkUriPermission(Activity hostActivity, Uri uri) {
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        try {
            int pid = Process.myPid();
            int uid = Process.myUid();
            return hostActivity.checkUriPermission(uri, pid, uid, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e(NativeCamera.TAG, "checkUriPermission", e);
            TrackException(e,"checkUriPermissionException");
            return false;
        }
    }

    /**
     * Grants read and write on the URI to the named package; returns true on success and false
     * after reporting any exception, which the caller folds into its granted flag.
     */
    private boolean grantUriPermission(Activity hostActivity, String packagename, Uri uri) {
        try {
            hostActivity.grantUriPermission(packagename, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return true;
        } catch (SecurityException ex) {
            TrackException(ex,"grantUriPermissionException:"+packagename);
        } catch (Exception e) {
            TrackException(e,"grantUriPermissionException:"+packagename);
        }
        return false;
    }

    /**
     * 返回targetUri
     */
    private Uri SetOutputUri(Intent intent, String authority, File imageFile) {
        if (NativeCamera.DEBUG) {
            Log.i(NativeCamera.TAG, "SetOutputUri -----> authority:" + authority);
            TrackEvent(EventUploadUserHead, "EditPhoto", "SetOutputUri.authority:" + authority);
        }

        if (NativeCamera.DEBUG)
            Log.i(NativeCamera.TAG, "NativeCameraContentProvider.getUriForFile:" + imageFile);
        // The content URI for the cache file under the given authority; it is both the output
        // extra and the ClipData entry.
        Uri targetUri = NativeCameraContentProvider.getUriForFile(getActivity(), authority, imageFile);
        if (NativeCamera.DEBUG) {
            TrackEvent(EventUploadUserHead, "EditPhoto", "EditPhoto.getUriForFile:" + targetUri.getPath());
        }
        // The input image is the URI the picture step stored, not the output file.
        intent.setDataAndType(NativeCamera.sOperatorUri, "image/*");
        //使图片处于可裁剪状态
        intent.putExtra("crop", "true");
        // 裁剪框的比例（根据需要显示的图片比例进行设置）
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 裁剪后图片的大小(输出)
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // scale lets the handler resize the selection to the 300x300 output size.
        intent.putExtra("scale", true);
        // The handler is asked to write to the output URI rather than return the bitmap in the
        // result intent, which this code never reads.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        // 裁剪后的图片Uri路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
        // Putting the target in ClipData makes the grant flags set next apply to it as well as to
        // the data URI.
        intent.setClipData(ClipData.newRawUri("", targetUri));
        // setFlags replaces every flag on the intent, leaving only the read and write grants.
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (NativeCamera.DEBUG) {
            Log.i(NativeCamera.TAG, "SetOutputUri -----> end");
            TrackEvent(EventUploadUserHead, "EditPhoto", "SetOutputUri.end");
        }
        return targetUri;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns without detaching the fragment when the request code is not the crop's.
        if (requestCode != CAMERA_EDIT_PHOTO_CODE)
            return;
        if (NativeCamera.DEBUG) {
            Log.i(NativeCamera.TAG, "EditPhoto -----> onActivityResult:" + resultCode);
            TrackEvent(EventUploadUserHead, "EditPhoto", "onActivityResult:" + resultCode);
        }
        File result = null;
        if (resultCode == Activity.RESULT_OK) {
            // The result file object exists even if the handler wrote nothing; the length test
            // before reporting decides whether it counts.
            result = new File(fileTargetPath);
            // 某些相机应用程序不支持直接输出到我们指定的路径。 相反，他们把照片放到MediaStore中，这里我们得到它，并手动把它移到我们的位置。
            if (lastImageId != 0) {
                Cursor imageCursor = null;
                try {
                    boolean shouldDeleteImage = false;
                    final String[] fileColumns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID};
                    final String imageOrderBy = MediaStore.Images.ImageColumns._ID + " DESC";
                    // Only images added after the crop started qualify; for example, with
                    // lastImageId 1042, ids 1043 and above match and the newest comes first.
                    final String imageWhere = MediaStore.Images.ImageColumns._ID + ">?";
                    final String[] imageArguments = {lastImageId + ""};
                    imageCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileColumns, imageWhere, imageArguments, imageOrderBy);
                    // check the gallery to see if we find anything new (we probably will)
                    if (imageCursor != null && imageCursor.moveToNext()) {
                        // Only the newest matching row is examined; older new rows are left alone.
                        String path = imageCursor.getString(imageCursor.getColumnIndex(fileColumns[0]));
                        if (path != null && path.length() > 0) {
                            long filesize = imageCursor.getLong(imageCursor.getColumnIndex(fileColumns[1]));
                            // A gallery copy larger than our file is copied over it. Example: a
                            // 0-byte target and an 80 KB gallery entry means the gallery bytes are
                            // used. That gallery item is deleted only if the copy succeeded.
                            if (filesize > result.length()) {
                                shouldDeleteImage = true;
                                try {
                                    NativeUtils.CopyFile(new File(path), result);
                                } catch (Exception e) {
                                    Log.e(NativeCamera.TAG, "Exception:", e);
                                    TrackException(e, "NativeUtils.CopyFile");
                                    // A failed copy keeps the gallery item, since its bytes were
                                    // not moved into the target.
                                    shouldDeleteImage = false;
                                }
                            } else {
                                try {
                                    // When the gallery entry is not larger, it is deleted only if
                                    // it is a different file from our target, so our own output is
                                    // never removed.
                                    shouldDeleteImage = !new File(path).getCanonicalPath().equals(result.getCanonicalPath());
                                } catch (Exception e) {
                                    Log.e(NativeCamera.TAG, "Exception:", e);
                                    TrackException(e, "shouldDeleteImage");
                                    shouldDeleteImage = false;
                                }
                            }
                            //用于绕过画廊参考。
                            if (shouldDeleteImage && !NativeCamera.KeepGalleryReferences) {
                                TrackEvent(EventUploadUserHead, "EditPhoto", "Deleting gallery item:" + path);
                                int idIndex = imageCursor.getColumnIndex(fileColumns[2]);
                                // The id is read as an int and widened, then used to delete
                                // exactly that MediaStore row.
                                long id = imageCursor.getInt(idIndex);
                                getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{"" + id});
                            }
                        }
                    } else {
                        // Records whether the query returned null or simply had no rows newer than
                        // the baseline.
                        String cursorState = "ImageCursor:";
                        if (imageCursor == null)
                            cursorState += "null";
                        else
                            cursorState += "NoData";
                        TrackEvent(EventUploadUserHead, "EditPhoto", "Error " + cursorState);
                    }
                } finally {
                    if (imageCursor != null)
                        imageCursor.close();
                }
            }
        }
        if (NativeCamera.DEBUG) {
            if (result == null) {
                Log.i(NativeCamera.TAG, "EditPhoto -----> result is null");
                TrackEvent(EventUploadUserHead, "EditPhoto", "result is null");
            } else {
                Log.i(NativeCamera.TAG, "EditPhoto -----> result:" + result.getAbsolutePath());
                TrackEvent(EventUploadUserHead, "EditPhoto", "result:" + result.getAbsolutePath());
            }
        }
        // A result of 0 or 1 byte, or no result at all when the crop was cancelled, is sent as an
        // empty string; an 80 KB file sends its absolute path.
        NativeCamera.SendUnityCamera(result != null && result.length() > 1 ? result.getAbsolutePath() : "");
        // The fragment detaches after reporting, whatever the result code.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this).commit();
        if (NativeCamera.DEBUG) {
            Log.i(NativeCamera.TAG, "EditPhoto -----> onActivityResult  end");
            TrackEvent(EventUploadUserHead, "EditPhoto", "end");
        }
    }
}
