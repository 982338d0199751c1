/*
 * Tests LaunchActivity's privacy consent dialog per channel, PublishHelper's China channel rule,
 * deep links, how GameActivity forwards lifecycle calls, results, intents and permission answers
 * to SDK loaders and AppLifecycleHelper hooks, RequsetPermissionHelper, and the stored device id.
 * The channel is swapped by setting PublishHelper.sChannel to a lambda. reset() removes the test
 * hook and the channel afterwards, because both live in statics that later tests share. The hook
 * and loader record every call into events, so one list assertion fixes both which calls arrive
 * and their order.
 */
package com.obsatix.notifylib;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.obsatix.GameTestSupport.setStatic;
import static com.obsatix.GameTestSupport.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.obsatix.appLifecycle.AppBaseLifecycle;
import com.obsatix.appLifecycle.AppLifecycleHelper;
import com.obsatix.publish.IPublishChannel;
import com.obsatix.publish.PublishHelper;
import com.obsatix.sdk.GoogleSDKLoader;
import com.obsatix.sdk.ISdkLoader;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.utils.DeveiceUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Privacy consent, the China channel rule, deep links, GameActivity's hooks, permissions, device id. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndLifecycleTest {
    /**
     * Base of every browser link; a page name and ".html" are appended.
     */
    private static final String SITE = "http://privacy.studio.example/cn/";
    /**
     * Result codes the hook and the loader claim; any other code, such as 1, is claimed by
     * neither.
     */
    private static final int HOOK_CODE = 2, SDK_CODE = 3;
    /**
     * Calls from both hook and loader, in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();

    /** Counts the results that reach Activity.onActivityResult. */
    @Implements(Activity.class)
    public static class ShadowResultActivity extends ShadowActivity {
        /**
         * Static because Robolectric creates the shadow instances; the test zeroes it before
         * counting.
         */
        static int superResults;

        @Implementation
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Replaces Activity.onActivityResult, so each result GameActivity passes up to super
            // is counted.
            superResults++;
        }
    }

    private void on(String event) {
        events.add(event);
    }

    /**
     * Records each call; onActivityResult claims only HOOK_CODE.
     */
    private final AppBaseLifecycle hook = new AppBaseLifecycle() {
        @Override public void onCreateActivity(Activity a, Bundle b) { on("hook create"); }
        @Override public void onStartActivity() { on("hook start"); }
        @Override public void onReStartActivity() { on("hook restart"); }
        @Override public void onResumeActivity() { on("hook resume"); }
        @Override public void onPauseActivity() { on("hook pause"); }
        @Override public void onStopActivity() { on("hook stop"); }
        @Override public void onDestroyActivity() { on("hook destroy"); }
        @Override public boolean onActivityResult(int code, int result, Intent data) {
            on("hook result " + code);
            return code == HOOK_CODE;
        }
    };

    /**
     * initSdk records nothing; onActivityResult claims only SDK_CODE, and every other call is
     * recorded by name.
     */
    private final ISdkLoader loader = new ISdkLoader() {
        @Override public void initSdk(Activity a) { }
        @Override public boolean onActivityResult(int code, int result, Intent data) {
            on("sdk result " + code);
            return code == SDK_CODE;
        }
        @Override public void onStart() { on("sdk start"); }
        @Override public void onReStart() { on("sdk restart"); }
        @Override public void onResume() { on("sdk resume"); }
        @Override public void onPause() { on("sdk pause"); }
        @Override public void onStop() { on("sdk stop"); }
        @Override public void onDestroy() { on("sdk destroy"); }
        @Override public void onNewIntent(Intent intent) { on("sdk intent " + intent.getAction()); }
        @Override public void onRequestPermissionsResult(int code, String[] p, int[] g) { on("sdk permissions " + code); }
    };

    @After
    public void reset() {
        // The hook is held by the AppLifecycleHelper singleton, which outlives a test, so it is
        // taken out again.
        List<?> hooks = ReflectionHelpers.getField(AppLifecycleHelper.getInstance(), "mLifecycles");
        hooks.remove(hook);
        // Back to no channel, the same state startGame sets.
        channel(null);
    }

    private static void channel(String name) {
        // IPublishChannel is given as a lambda that only returns the channel name.
        setStatic("com.obsatix.publish.PublishHelper", "sChannel", name == null ? null : (IPublishChannel) () -> name);
    }

    /** Android delivers the user's answer to a permission request. */
    private static void answer(Activity activity, int code, String permission, int grant) {
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant});
        // Goes the way Android delivers permission answers, so the activity's
        // onRequestPermissionsResult gets the code, names and grants.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, data);
    }

    private static LaunchActivity launch() {
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    private static ClickableSpan[] links(PrivacyDialog dialog) {
        // The dialog body is a Spanned; its ClickableSpans are the links, in text order.
        Spanned text = (Spanned) dialog.mCenterContainer.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    private static void assertStartsGame(LaunchActivity launcher) {
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The launcher's next started activity must be the game, and the launcher must be
        // finishing.
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void cnChannelLinksOpenBrowserAndConfirmStartsGame() {
        channel("lost2_cn");
        LaunchActivity launcher = launch();
        PrivacyDialog dialog = (PrivacyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Expected page per link, in text order; the privacy page is linked twice.
        String[] pages = {"agreement_cn", "privacy_cn", "sdk_privacy_cn", "privacy_cn"};
        ClickableSpan[] links = links(dialog);
        assertEquals(pages.length, links.length);
        for (int i = 0; i < links.length; i++) {
            // Each click starts a VIEW intent on that page's URL.
            links[i].onClick(dialog.mCenterContainer);
            Intent browser = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(SITE + pages[i] + ".html", browser.getDataString());
        }

        dialog.mConfirmView.performClick();
        // Idling runs anything the confirm posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsGame(launcher);
        // Consent is now stored for this app.
        assertTrue(PrivacyDialog.hasShowPrivacyDialog(launcher));

        // consent is remembered: the next start goes straight to the game
        assertStartsGame(launch());
    }

    @Test
    public void cancelAsksAgainAndAgreeStoresConsent() {
        channel("lost2_mi");
        LaunchActivity launcher = launch();
        PrivacyDialog dialog = (PrivacyDialog) ShadowDialog.getLatestDialog();
        // Cancel doesn't leave: it shows an AlertDialog asking again, and nothing is stored yet.
        dialog.mCancelView.performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertFalse(PrivacyDialog.hasShowPrivacyDialog(launcher));

        // The positive button stores consent and starts the game.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrivacyDialog.hasShowPrivacyDialog(launcher));
        assertStartsGame(launcher);
    }

    @Test
    public void oppoLinksShowAssetTextsInApp() {
        // This channel shows its terms from text inside the app instead of a browser.
        channel("lost2_cn_oppo");
        launch();
        PrivacyDialog dialog = (PrivacyDialog) ShadowDialog.getLatestDialog();
        String[] texts = {"示例工作室游戏用户协议\n", "示例工作室个人信息保护政策\n", "第三方SDK收集个人信息情况表\n"};
        ClickableSpan[] links = links(dialog);
        // Only the first three links are checked, one text each.
        for (int i = 0; i < texts.length; i++) {
            links[i].onClick(dialog.mCenterContainer);
            PrivacyOppoAlertDialog terms = (PrivacyOppoAlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(terms.isShowing());
            // The terms dialog replaces the privacy dialog while it is open.
            assertFalse(dialog.isShowing());
            assertEquals(texts[i], terms.mContentView.getText().toString());

            terms.mConfirmView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Confirming the terms brings the privacy dialog back.
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void chinaChannelRule() {
        // Channels that count as China.
        for (String c : new String[]{"lost2_cn", "lost2_cn_oppo", "lost2_mi", "lost2_android_cn"}) {
            channel(c);
            assertTrue(c, PublishHelper.isPublishCn());
        }
        // Channels that don't.
        for (String c : new String[]{"lost2_gp", "lost2_gp_huawei", "lost2_jp"}) {
            channel(c);
            assertFalse(c, PublishHelper.isPublishCn());
        }
    }

    @Test
    public void deepLinkOpensGameAndIsGivenAsJson() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vfgame://open/event?id=7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's filter sends a browsable VIEW link with this scheme to LaunchActivity.
        assertEquals(LaunchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);

        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, link).setup().get();
        assertStartsGame(launcher);
        // The game starts without the link, yet GetDeepLinkURL still returns it, so the URL is
        // kept from the launcher's start.
        startGame();

        JSONObject json = new JSONObject(DeveiceUtil.GetDeepLinkURL());
        // The JSON splits the link into its URI parts, e.g. path "/event" and query "id=7".
        String[][] parts = {{"fullURL", "vfgame://open/event?id=7"}, {"scheme", "vfgame"}, {"host", "open"},
                {"path", "/event"}, {"query", "id=7"}};
        for (String[] part : parts) assertEquals(part[1], json.getString(part[0]));

        DeveiceUtil.ResetDeepLinkURL();
        // After a reset the stored link reads as "".
        assertEquals("", DeveiceUtil.GetDeepLinkURL());
    }

    @Test
    @Config(shadows = ShadowResultActivity.class)
    public void lifecycleAndResultsReachLoadersAndHooks() {
        // Added before start, so the hook sees create, start and resume.
        AppLifecycleHelper.getInstance().addLifecycle(hook);
        ActivityController<GameActivity> game = startGame();
        List<ISdkLoader> loaders = ReflectionHelpers.getField(game.get().getSdkManager(), "mList");
        // The SdkManager holds only GoogleSDKLoader at start; the test loader is appended to the
        // same list and so misses the start's events.
        assertTrue(loaders.size() == 1 && loaders.get(0) instanceof GoogleSDKLoader);
        loaders.add(loader);
        assertEquals(Arrays.asList("hook create", "hook start", "hook resume"), events);
        events.clear();

        // super gets only a result that nobody consumed
        ShadowResultActivity.superResults = 0;
        // Code 1 is claimed by neither and reaches super; HOOK_CODE is claimed by the hook;
        // SDK_CODE is claimed by the loader, which is asked first, so the hook is never asked (no
        // "hook result 3"). Super thus gets exactly one result.
        for (int code : new int[]{1, HOOK_CODE, SDK_CODE}) {
            Intent pick = new Intent("pick" + code);
            game.get().startActivityForResult(pick, code);
            shadowOf(game.get()).receiveResult(pick, Activity.RESULT_OK, new Intent());
        }
        assertEquals(1, ShadowResultActivity.superResults);

        // After the results: pause, stop, restart and resume, then a new intent, a permission
        // answer, and the end of the activity.
        game.pause().stop().restart().resume().newIntent(new Intent("open"));
        answer(game.get(), 7, CAMERA, PERMISSION_GRANTED);
        game.pause().stop().destroy();
        // Each loader call comes before the hook's; here the new intent and the permission answer
        // reach only the loader, and a restart runs restart, start and resume in that order.
        assertEquals(Arrays.asList("sdk result 1", "hook result 1", "sdk result 2", "hook result 2", "sdk result 3",
                "sdk pause", "hook pause", "sdk stop", "hook stop",
                "sdk restart", "hook restart", "sdk start", "hook start", "sdk resume", "hook resume",
                "sdk intent open", "sdk permissions 7",
                "sdk pause", "hook pause", "sdk stop", "hook stop", "sdk destroy", "hook destroy"), events);
    }

    @Test
    public void phoneStateIsAskedAtStartUnlessGranted() {
        GameActivity game = startGame().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        // The start asks for READ_PHONE_STATE with REQUEST_READ_PHONE_STATE when it isn't granted.
        assertEquals(GameActivity.REQUEST_READ_PHONE_STATE, asked.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, asked.requestedPermissions);

        shadowOf(game.getApplication()).grantPermissions(READ_PHONE_STATE);
        // Once granted, a fresh start asks nothing.
        assertNull(shadowOf(startGame().get()).getLastRequestedPermission());
    }

    @Test
    public void permissionHelperAnswersAtOnceOrAfterTheResult() {
        GameActivity game = startGame().get();
        List<Boolean> answers = new ArrayList<>();
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        // Already granted: the callback gets true at once, with no request.
        RequsetPermissionHelper.requestPermission(game, new String[]{CAMERA}, 21, answers::add);
        assertEquals(Arrays.asList(true), answers);

        // Android cancels a request (empty results) while the start's one is open
        String[] mic = {RECORD_AUDIO};
        RequsetPermissionHelper.requestPermission(game, mic, 22, answers::add);
        // The second request is answered false at once while the start's request is still open.
        assertEquals(Arrays.asList(true, false), answers);
        // Closes the start's own request so later requests go through.
        answer(game, GameActivity.REQUEST_READ_PHONE_STATE, READ_PHONE_STATE, PERMISSION_GRANTED);

        RequsetPermissionHelper.requestPermission(game, mic, 23, answers::add);
        assertEquals(23, shadowOf(game).getLastRequestedPermission().requestCode);
        // An answer for another code (99) isn't passed to the waiting callback.
        answer(game, 99, RECORD_AUDIO, PERMISSION_GRANTED);
        assertEquals(2, answers.size());
        // The matching code 23 answers true; then 24, denied, answers false.
        answer(game, 23, RECORD_AUDIO, PERMISSION_GRANTED);
        RequsetPermissionHelper.requestPermission(game, mic, 24, answers::add);
        answer(game, 24, RECORD_AUDIO, PERMISSION_DENIED);
        assertEquals(Arrays.asList(true, false, true, false), answers);

        // The request log is kept per permission name: false before recording, true after.
        assertFalse(RequsetPermissionHelper.HasRequestPermissionLog(game, "CAMERA"));
        RequsetPermissionHelper.RecordRequestPermissionLog(game, "CAMERA");
        assertTrue(RequsetPermissionHelper.HasRequestPermissionLog(game, "CAMERA"));
    }

    @Test
    public void deviceIdComesFromOpenUdidWithTheChannelSuffix() {
        // Clears the cached id so it is built anew from OpenUDID.
        setStatic("org.obsatix.utils.DeveiceUtil", "deviceIdCache", null);
        GameActivity game = startGame().get();
        String udid = OpenUDID_manager.getOpenUDID();
        String id = DeveiceUtil.getStoredDeviceId();
        // With no channel set the suffix is "_lost2_gp".
        assertEquals(udid + "_lost2_gp", id);

        // a second start in a new process keeps the id
        setStatic("org.obsatix.utils.DeveiceUtil", "deviceIdCache", null);
        // Dropping both caches acts like a new process; the id must come back the same from
        // storage.
        setStatic("org.OpenUDID.OpenUDID_manager", "sOpenUDID", null);
        startGame();
        assertEquals(id, DeveiceUtil.getOpenUid());

        // Channel and expected suffix: the cn and jp channels get "lost2_gp", the third keeps its
        // own name.
        String[][] suffixes = {{"lost2_cn", "lost2_gp"}, {"lost2_jp", "lost2_gp"}, {"lost2_cn_oppo", "lost2_cn_oppo"}};
        for (String[] c : suffixes) {
            channel(c[0]);
            // Clearing g_preferences and the cache forces a new id for each channel.
            game.getSharedPreferences("g_preferences", Context.MODE_PRIVATE).edit().clear().commit();
            setStatic("org.obsatix.utils.DeveiceUtil", "deviceIdCache", null);
            assertEquals(udid + "_" + c[1], DeveiceUtil.getOpenUid());
        }
    }
}
