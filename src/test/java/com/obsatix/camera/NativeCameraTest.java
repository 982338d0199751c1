/*
 * Exercises NativeCamera's static entry points (TakePicture, OpenAlbum, RequestPermission) on a
 * freshly started GameActivity and checks what the game gets as OnNativeCameraResult,
 * OnNativeCameraPermission and OnMessage. Every flow runs the same loop. started() idles the main
 * looper and takes the next activity started for result. The test then plays the other app:
 * write() fills the EXTRA_OUTPUT file and answer() delivers the result and idles again, so the
 * next step's intent can be taken in turn. setUp clears FileProvider's roots and
 * NativeCamera.sOperatorUri and drains earlier starts, or a test would see another test's cache
 * dir or intents.
 */
package com.obsatix.camera;

import static com.obsatix.GameTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.obsatix.GameTestSupport;
import com.obsatix.notifylib.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Camera, album, crop and permission as the game calls them through NativeCamera. The test plays
 * the camera, gallery, crop app and permission dialog by answering the intents started for result.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCameraTest {
    /**
     * Passed to every TakePicture and OpenAlbum call and also used by uriOf, so the content URIs
     * the app hands to other apps must carry this same authority for the asserts to match.
     */
    private static final String AUTHORITY = "com.vf.frozenwar.nativecamera";
    /**
     * Literal permission name; the request intent's names and the rationale flags are both checked
     * against it.
     */
    private static final String READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";

    private GameActivity game;

    /**
     * Order matters here: the provider cache is cleared before the game starts, and the drain loop
     * runs last, after startGame has made the game's own request.
     */
    @Before
    public void setUp() throws Exception {
        // FileProvider caches each authority's roots statically; this test's cache dir is new.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // startGame also empties UnityPlayer.sMessages, so messages() sees only what this test
        // causes.
        game = GameTestSupport.startGame().get();
        // NativeCamera keeps sOperatorUri statically, so a value left by an earlier test would
        // otherwise carry into this one.
        NativeCamera.sOperatorUri = null;
        // the game's own READ_PHONE_STATE request is not this test's
        while (started() != null) ;
    }

    @Test
    public void takePictureCropsAndSendsThePath() throws Exception {
        // One camera round trip: "photo" is written to the capture output and accepted, and what
        // comes back is the crop request.
        IntentForResult crop = captureThenCrop();
        assertEquals(uriOf("IMG_camera.jpg"), unwrap(crop.intent).getData());
        write(crop, "cropped");
        answer(crop, Activity.RESULT_OK, null);

        // The result is the crop output named NativeCameraEditPhotoFragment.IMAGE_NAME in the
        // cache dir; exactly one message carries its absolute path, and the file holds what the
        // crop app wrote.
        File out = new File(game.getCacheDir(), NativeCameraEditPhotoFragment.IMAGE_NAME);
        assertEquals(Arrays.asList(out.getAbsolutePath()), messages("OnNativeCameraResult"));
        assertEquals("cropped", new String(Files.readAllBytes(out.toPath())));
        // The fragment that drove the flow is removed once the result is sent.
        assertNull(game.getFragmentManager().findFragmentByTag(NativeCamera.TAG));
    }

    @Test
    public void openAlbumCopiesThePickThenCropsAndSendsThePath() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Without a registered stream the picked URI can't be opened, which is the
        // unreadablePickStartsNoCrop case.
        shadowOf(game.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("album".getBytes()));
        // a gallery app answers ACTION_PICK, so the album asks it
        ResolveInfo galleryApp = new ResolveInfo();
        galleryApp.activityInfo = new ActivityInfo();
        galleryApp.activityInfo.packageName = "com.android.gallery3d";
        // A resolver for ACTION_PICK on the images URI is what selects ACTION_PICK; with none,
        // cancelledCaptureOrPickSendsNothingAndEnds sees ACTION_GET_CONTENT instead.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryApp);
        NativeCamera.OpenAlbum(AUTHORITY);
        IntentForResult pick = started();
        // Action and MIME type are joined so one assert checks both.
        assertEquals(Intent.ACTION_PICK + " image/*", pick.intent.getAction() + " " + pick.intent.getType());
        answer(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // checkUri: the crop app reads a copy in the cache, served by the app's provider
        IntentForResult crop = started();
        // The crop reads PhotoHelper.IMAGE_NAME, the copy in the cache, not the picked content URI
        // itself.
        assertEquals(uriOf(PhotoHelper.IMAGE_NAME), unwrap(crop.intent).getData());
        // The copy holds the bytes registered for the picked URI.
        assertEquals("album", new String(Files.readAllBytes(new File(game.getCacheDir(), PhotoHelper.IMAGE_NAME).toPath())));
        write(crop, "cropped");
        answer(crop, Activity.RESULT_OK, null);

        assertEquals(1, messages("OnNativeCameraResult").size());
        // Only the suffix is checked, since the path is absolute under the cache dir.
        assertTrue(messages("OnNativeCameraResult").get(0).endsWith(NativeCameraEditPhotoFragment.IMAGE_NAME));
        // tracking reaches the game through UnicornSdk
        assertTrue(messages("OnMessage").toString().contains("TakeAlbum"));
        assertNull(game.getFragmentManager().findFragmentByTag(NativeCamera.TAG));
    }

    @Test
    public void requestPermissionSendsGranted() {
        // A granted answer is sent as "1".
        assertEquals("1", permission(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void permissionDeniedGivesTwoThisTimeZeroForGoodAndCancelledTwo() {
        // With a rationale still to show, a denial counts as this time only and is sent as "2".
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(READ_MEDIA_IMAGES, true);
        assertEquals("2", permission(PackageManager.PERMISSION_DENIED));
        // With no rationale left, a denial counts as for good and is sent as "0".
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(READ_MEDIA_IMAGES, false);
        assertEquals("0", permission(PackageManager.PERMISSION_DENIED));
        // the dialog was interrupted: empty answer
        assertEquals("2", permission(null));
    }

    @Test
    public void cancelledCaptureOrPickSendsNothingAndEnds() {
        NativeCamera.TakePicture(AUTHORITY);
        // A cancelled capture starts no crop and sends nothing.
        answer(started(), Activity.RESULT_CANCELED, null);
        NativeCamera.OpenAlbum(AUTHORITY);
        IntentForResult pick = started();
        // no app answers ACTION_PICK: any image chooser
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.intent.getAction() + " " + pick.intent.getType());
        answer(pick, Activity.RESULT_CANCELED, null);

        // Nothing further was started after either cancel.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        // Unlike a failed crop, which sends "", a cancel sends no message at all.
        assertEquals(Collections.emptyList(), messages("OnNativeCameraResult"));
        assertNull(game.getFragmentManager().findFragmentByTag(NativeCamera.TAG));
    }

    @Test
    public void cropWithoutAFileSendsEmpty() throws Exception {
        // Six rounds, one message each, in order: a cancelled crop sends "", an OK crop with no
        // file "", a crop with a file its path, the next OK crop without a new file "" although
        // the earlier file still exists, a one-byte file "", and a crop that can't start "". So
        // only index 2 carries the path.
        answer(captureThenCrop(), Activity.RESULT_CANCELED, null);
        answer(captureThenCrop(), Activity.RESULT_OK, null);
        // a crop from an earlier run is not taken for this one
        IntentForResult crop = captureThenCrop();
        write(crop, "cropped");
        answer(crop, Activity.RESULT_OK, null);
        answer(captureThenCrop(), Activity.RESULT_OK, null);
        // one byte is no image
        crop = captureThenCrop();
        write(crop, "x");
        answer(crop, Activity.RESULT_OK, null);
        // no app can crop: the crop can't start
        NativeCamera.TakePicture(AUTHORITY);
        IntentForResult camera = started();
        write(camera, "photo");
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // crop step after this capture can't launch.
        shadowOf(game.getApplication()).checkActivities(true);
        answer(camera, Activity.RESULT_OK, null);
        // Even a crop that never started leaves no fragment behind.
        assertNull(game.getFragmentManager().findFragmentByTag(NativeCamera.TAG));

        String path = new File(game.getCacheDir(), NativeCameraEditPhotoFragment.IMAGE_NAME).getAbsolutePath();
        assertEquals(Arrays.asList("", "", path, "", "", ""), messages("OnNativeCameraResult"));
    }

    @Test
    public void cropSavedToTheGalleryInsteadIsCopiedAndTheGalleryItemDeleted() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the app's MediaStore queries and deletes reach
        // this provider.
        Gallery gallery = Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY).get();
        // A row already present before the crop, id 5.
        gallery.rows.add(new Object[]{"/sdcard/old.jpg", 9L, 5L});
        IntentForResult crop = captureThenCrop();
        // the crop app ignores EXTRA_OUTPUT and adds its image to the gallery
        File saved = new File(game.getFilesDir(), "gallery.jpg");
        Files.write(saved.toPath(), "gallery-crop".getBytes());
        // The crop's gallery item, id 6, whose DATA path is a readable file in the files dir.
        gallery.rows.add(new Object[]{saved.getAbsolutePath(), saved.length(), 6L});
        answer(crop, Activity.RESULT_OK, null);

        File out = new File(game.getCacheDir(), NativeCameraEditPhotoFragment.IMAGE_NAME);
        assertEquals(Arrays.asList(out.getAbsolutePath()), messages("OnNativeCameraResult"));
        assertEquals("gallery-crop", new String(Files.readAllBytes(out.toPath())));
        // After the copy, the gallery item is deleted by its id, passed as the first selection
        // arg.
        assertEquals("6", gallery.deleted);
        // the next crop's gallery copy can't be read: it stays in the gallery
        crop = captureThenCrop();
        // Id 7 points to a path this sandbox can't read, so no copy is made and no delete follows:
        // deleted is still "6".
        gallery.rows.add(new Object[]{"/sdcard/DCIM/crop.jpg", 80000L, 7L});
        answer(crop, Activity.RESULT_OK, null);
        assertEquals("6", gallery.deleted);
    }

    @Test
    public void unreadablePickStartsNoCrop() {
        NativeCamera.OpenAlbum(AUTHORITY);
        // This content URI was never registered with the resolver, so opening it fails.
        answer(started(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));

        // No crop starts, no result message is sent, and the failure is tracked as TakeAlbumError.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals(Collections.emptyList(), messages("OnNativeCameraResult"));
        assertTrue(messages("OnMessage").toString().contains("TakeAlbumError"));
    }

    /** MediaStore's images: rows {DATA, SIZE, _ID}, answered newest first, "_ID > ?" applied. */
    public static class Gallery extends ContentProvider {
        /**
         * Rows in insertion order, each {DATA path, SIZE, _ID}; the newest is the last one added.
         */
        final List<Object[]> rows = new ArrayList<>();
        /**
         * The first selection arg of the latest delete, null until one happens.
         */
        String deleted;

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // Walks from the end so rows come newest first, e.g. ids 7, 6, 5.
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] row = rows.get(i);
                // With no args every row is returned; with args only rows whose id exceeds
                // args[0], e.g. "5" keeps 6 and 7. A one-column query gets just the id, any other
                // the whole row, which assumes the DATA, SIZE, _ID column order.
                if (args == null || (Long) row[2] > Long.parseLong(args[0])) cursor.addRow(columns.length == 1 ? new Object[]{row[2]} : row);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            deleted = args[0];
            // Reports one row deleted.
            return 1;
        }

        /**
         * Returning true lets buildContentProvider(...).create succeed.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** The camera app writes the photo to EXTRA_OUTPUT and answers OK; the crop step starts. */
    private IntentForResult captureThenCrop() throws Exception {
        NativeCamera.TakePicture(AUTHORITY);
        IntentForResult camera = started();
        // The capture intent may come inside a chooser, so it is unwrapped before its action is
        // checked.
        Intent capture = unwrap(camera.intent);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        write(camera, "photo");
        answer(camera, Activity.RESULT_OK, null);
        // The camera's OK makes the app start the crop, returned here for the caller to answer.
        return started();
    }

    /** The permission dialog answers the fragment's request (null: interrupted). */
    private String permission(Integer result) {
        NativeCamera.RequestPermission();
        IntentForResult ask = started();
        // Robolectric records the fragment's permission request as an activity started for result,
        // with the names in this extra.
        String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(READ_MEDIA_IMAGES), Arrays.asList(names));
        // An interrupted dialog answers with empty names and results.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", result == null ? new String[0] : names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", result == null ? new int[0] : new int[]{result});
        answer(ask, Activity.RESULT_OK, data);
        assertNull(game.getFragmentManager().findFragmentByTag(NativeCamera.TAG));
        // Messages pile up over a test, so the latest one belongs to this request.
        return messages("OnNativeCameraPermission").get(messages("OnNativeCameraPermission").size() - 1);
    }

    private IntentForResult started() {
        // Idles first because the app may post its start to the main looper; returns null when
        // nothing is pending, which ends setUp's drain loop.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(game).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult request, int resultCode, Intent data) {
        // The result is routed to whatever started the request, then idling runs any follow-up the
        // app posts, such as the next start.
        shadowOf(game).receiveResult(request.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's own intent, inside a chooser when no app resolves it (as here). */
    private static Intent unwrap(Intent intent) {
        // Uses the typed getParcelableExtra form, available from API 33.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
    }

    private static Uri uriOf(String cacheFile) {
        return Uri.parse("content://" + AUTHORITY + "/cache/" + cacheFile);
    }

    /** What the other app does: write the image to its EXTRA_OUTPUT, a cache file the provider serves. */
    private void write(IntentForResult request, String bytes) throws Exception {
        Uri out = unwrap(request.intent).getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Checks the output URI is a cache file of the app's provider, then writes straight to
        // that file by its last segment.
        assertEquals(uriOf(out.getLastPathSegment()), out);
        try (FileOutputStream os = new FileOutputStream(new File(game.getCacheDir(), out.getLastPathSegment()))) {
            os.write(bytes.getBytes());
        }
    }
}
