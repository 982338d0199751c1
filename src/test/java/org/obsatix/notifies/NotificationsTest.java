/*
 * Drives the notification code the way the game calls it: GameActivity's static calls schedule
 * work tagged with the notification id, the WorkManager test driver stands in for the wait, and
 * the result is read from Robolectric's NotificationManager shadow. setUp fills the shared fields
 * and resets WorkManager and PushHelper's static permission flags before every test, and pending,
 * delayPasses and shown build on those fields. The permission tests start the game with
 * notifications off and answer the request PushHelper makes. The FCM tests call the messaging
 * service directly with hand-built RemoteMessages.
 */
package org.obsatix.notifies;

import static com.obsatix.GameTestSupport.messages;
import static com.obsatix.GameTestSupport.setStatic;
import static com.obsatix.GameTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.unityproxy.HelpshiftUnity;
import com.obsatix.notifylib.GameActivity;
import com.obsatix.notifylib.LaunchActivity;
import com.obsatix.notifylib.LaunchWayHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obsatix.notifies.fcm.HGFirebaseMessagingService;
import org.obsatix.utils.DeveiceUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/** Local notifications through WorkManager (its test driver plays the delay), the tap, and FCM pushes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String PUSH_PERMISSION = Manifest.permission.POST_NOTIFICATIONS;

    private Application app;
    private NotificationManager nm;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Static flags can outlive a single test, so both are reset; otherwise one test's grant or
        // refusal would decide whether the next one gets asked.
        setStatic(PushHelper.class.getName(), "sIsGrantedPushPermissions", false);
        setStatic(PushHelper.class.getName(), "sIsAlreadyDenied", false);
        LaunchWayHelper.clear();
        nm = app.getSystemService(NotificationManager.class);
        notifications = shadowOf(nm);
    }

    /** The work of a notification id still waiting for its delay. */
    private List<WorkInfo> pending(int id) throws Exception {
        List<WorkInfo> found = new ArrayList<>();
        // The tag is the notification id as a decimal string, so notification 7 is looked up as
        // "7".
        for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosByTag(Integer.toString(id)).get()) {
            // Only ENQUEUED work counts, so work that has already run or was cancelled drops out;
            // the "once only" and cancel checks depend on this.
            if (w.getState() == WorkInfo.State.ENQUEUED) found.add(w);
        }
        return found;
    }

    /** Lets the delay of the id's pending work pass; the worker runs. */
    private void delayPasses(int id) throws Exception {
        List<WorkInfo> due = pending(id);
        // Exactly one waiting request per id is expected; a second one would mean a duplicate
        // schedule.
        assertEquals(1, due.size());
        // The test WorkManager runs its work synchronously, so the worker has posted its
        // notification by the time this returns.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(due.get(0).getId());
    }

    private Notification shown() {
        // Exactly one notification must be showing, so a test that expects another one has to
        // clear the manager first.
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }

    private Intent tap(Notification n) {
        // Reads the Intent the notification's PendingIntent would fire when tapped, without firing
        // it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushNotificationShowsAfterTheDelay() throws Exception {
        startGame();
        assertTrue(DeveiceUtil.HasPermissions(2)); // notifications are on
        GameActivity.PushNotification(7, 30, "", "Your troops are ready", "army");

        // The delay argument is in seconds: 30 becomes an initial delay of 30,000 ms.
        assertEquals(30_000, pending(7).get(0).getInitialDelayMillis());
        assertEquals(0, notifications.size());
        delayPasses(7);

        Notification n = shown();
        // The title passed in was empty, and the notification falls back to "Game".
        assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        // The last argument ("army") does not turn vibration off; the channel still vibrates.
        assertTrue(nm.getNotificationChannel(n.getChannelId()).shouldVibrate());
        assertTrue(pending(7).isEmpty()); // once only
    }

    @Test
    public void tapOnTheNotificationStartsTheGameFromIt() throws Exception {
        startGame();
        GameActivity.PushNotification(7, 30, "Attack", "Your city is under attack", "");
        delayPasses(7);
        Intent tap = tap(shown());
        // The tap carries the notification id as a string extra, "7" here, which LaunchActivity
        // hands on.
        assertEquals("7", tap.getStringExtra("com.hts.ams.notificationCodeKey"));

        Activity launch = Robolectric.buildActivity(LaunchActivity.class, tap).setup().get();
        // LaunchActivity forwards to GameActivity; that forwarded intent is what the game is
        // started with.
        Intent next = shadowOf(launch).getNextStartedActivity();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, next).setup();
        assertTrue(GameActivity.IsStartupFromNotification());
        assertEquals(7, GameActivity.GetLanuchNoticeId());

        game.pause();
        // Pausing the game clears the launch state, so the notification flag and id (-1) apply
        // only to the start they came from.
        assertFalse(GameActivity.IsStartupFromNotification());
        assertEquals(-1, GameActivity.GetLanuchNoticeId());
    }

    @Test
    public void repeatNotificationComesAgainAtTheInterval() throws Exception {
        startGame();
        // The first wait is 10 seconds; the last argument is the repeat interval in minutes, 60
        // here.
        GameActivity.RepeatNotification(8, 10, "Harvest", "Your farms are full", "", 60);
        delayPasses(8);
        shown();

        // shown() expects a single notification, so the first one must be removed before the
        // repeat is checked.
        nm.cancelAll(); // the player dismisses it
        // 60 minutes × 60,000 ms = 3,600,000 ms until the next one.
        assertEquals(60 * 60_000, pending(8).get(0).getInitialDelayMillis());
        delayPasses(8);
        assertEquals("Your farms are full", shown().extras.getString(Notification.EXTRA_TEXT));
        // Each run schedules the next, so one request is still waiting after the second
        // notification.
        assertEquals(1, pending(8).size());
    }

    @Test
    public void cancelStopsPendingAndRepeatingNotifications() throws Exception {
        startGame();
        GameActivity.PushNotification(1, 60, "a", "a", "");
        GameActivity.RepeatNotification(2, 0, "b", "b", "", 5);
        // Repeating work with a 0-second delay and a 5-minute interval; after it runs, its next
        // request is the only one waiting for id 2.
        delayPasses(2); // repeating: its next one waits

        GameActivity.CancelNotification(1);
        assertTrue(pending(1).isEmpty());
        // Cancelling id 1 leaves id 2's repeat in place.
        assertEquals(1, pending(2).size());

        GameActivity.CancelAllNotification();
        assertTrue(pending(2).isEmpty());
    }

    /** Notifications off; the phone-state question of GameActivity's start was answered on an earlier run. */
    private GameActivity startGameWithNotificationsOff() {
        notifications.setNotificationsEnabled(false);
        // With phone state already granted, GameActivity's start makes no request of its own, so
        // the last request seen is the notification one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return startGame().get();
    }

    private PermissionsRequest asked(GameActivity game) {
        PermissionsRequest ask = shadowOf(game).getLastRequestedPermission();
        // Any request with another request code counts as no push-permission request.
        return ask != null && ask.requestCode == PushHelper.REQUEST_CODE_ASK_PERMISSIONS ? ask : null;
    }

    @Test
    public void deniedPermissionIsRememberedAndNothingIsSent() throws Exception {
        GameActivity game = startGameWithNotificationsOff();
        GameActivity.PushNotification(1, 10, "a", "a", "");
        PermissionsRequest ask = asked(game);
        assertEquals(PUSH_PERMISSION, ask.requestedPermissions[0]);

        // the player refuses
        game.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // PushNotification schedules nothing while HasPermissions(2) is false, so both ids stay
        // without waiting work.
        assertFalse(DeveiceUtil.HasPermissions(2));
        GameActivity.PushNotification(2, 10, "b", "b", "");
        assertSame(ask, shadowOf(game).getLastRequestedPermission()); // not asked again
        assertTrue(pending(1).isEmpty());
        assertTrue(pending(2).isEmpty());

        // the next start of the app: not asked again
        setStatic(PushHelper.class.getName(), "sIsAlreadyDenied", false);
        game = startGame().get();
        GameActivity.PushNotification(3, 10, "c", "c", "");
        assertNull(asked(game));
        assertTrue(pending(3).isEmpty());
        assertFalse(DeveiceUtil.HasPermissions(2));
    }

    @Test
    public void unansweredRequestCountsAsDeniedOnTheNextStart() throws Exception {
        GameActivity game = startGameWithNotificationsOff();
        GameActivity.PushNotification(1, 10, "a", "a", "");
        assertEquals(PUSH_PERMISSION, asked(game).requestedPermissions[0]);

        // the app ended before the player answered; the next start does not ask again
        game = startGame().get();
        GameActivity.PushNotification(2, 10, "b", "b", "");
        assertNull(asked(game));
        // A request that got no answer blocks asking again, just as a refusal does.
        assertTrue(pending(2).isEmpty());
        assertFalse(DeveiceUtil.HasPermissions(2));
    }

    @Test
    public void grantedPermissionSendsLaterNotifications() throws Exception {
        GameActivity game = startGameWithNotificationsOff();
        GameActivity.PushNotification(1, 10, "a", "a", "");
        PermissionsRequest ask = asked(game);

        // The result callback alone does not change what the shadow package manager reports, so
        // the permission is granted there too.
        shadowOf(app).grantPermissions(PUSH_PERMISSION);
        game.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(DeveiceUtil.HasPermissions(2));
        GameActivity.PushNotification(2, 10, "b", "b", "");
        assertEquals(1, pending(2).size());
    }

    @Test
    public void remotePushesAreShown() throws Exception {
        HGFirebaseMessagingService service = Robolectric.buildService(HGFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        // A data message whose "message" field is JSON supplies the title, the body and the
        // vibrate setting.
        data.putString("message", new JSONObject().put("NOTIF_TITLE", "Event").put("NOTIF_BODY", "Double rewards")
                .put("NOTIF_VIBRATE", false).toString());
        service.onMessageReceived(new RemoteMessage(data));

        Notification n = shown();
        assertEquals("Event", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double rewards", n.extras.getString(Notification.EXTRA_TEXT));
        // NOTIF_VIBRATE false gives a channel that does not vibrate.
        assertFalse(nm.getNotificationChannel(n.getChannelId()).shouldVibrate());
        Intent tap = tap(n);
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        // Creating LaunchActivity is enough to mark the game as started from a notification.
        Robolectric.buildActivity(LaunchActivity.class, tap).create();
        assertTrue(GameActivity.IsStartupFromNotification());

        // a notification payload, also with a "message" that is not JSON
        nm.cancelAll();
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Sale");
        payload.putString("gcm.n.body", "Gems half price");
        payload.putString("message", "not json");
        service.onMessageReceived(new RemoteMessage(payload));
        // The non-JSON "message" does not stop the notification; title and body come from the
        // gcm.n fields, and it vibrates.
        n = shown();
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gems half price", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(nm.getNotificationChannel(n.getChannelId()).shouldVibrate());
    }

    @Test
    public void helpshiftPushIsHandedOn() {
        // sPushes is static, so earlier pushes are cleared before the single one is checked.
        HelpshiftUnity.sPushes.clear();
        Bundle data = new Bundle();
        data.putString("origin", "helpshift");
        data.putString("alert", "Support replied");
        Robolectric.buildService(HGFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        assertEquals("Support replied", HelpshiftUnity.sPushes.get(0).get("alert"));
        // A push whose origin is "helpshift" goes to HelpshiftUnity and puts nothing on screen.
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenReachesTheGame() throws Exception {
        // The game must be started first, since the token is delivered to it as a message.
        startGame();
        Robolectric.buildService(HGFirebaseMessagingService.class).create().get().onNewToken("token-1");

        // The token reaches the game on "OnMessage" as JSON, with the event in "name" and the
        // token in "msg".
        JSONObject m = new JSONObject(messages("OnMessage").get(0));
        assertEquals("OnReceivedTokenFromAndroid", m.getString("name"));
        assertEquals("token-1", m.getString("msg"));
    }
}
