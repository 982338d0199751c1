package org.obsatix.notifies;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.obsatix.notifylib.LaunchActivity;

import org.json.JSONObject;

/**
 * Shows local and pushed notifications. A tap opens the game through LaunchActivity, whose
 * LaunchWayHelper reads the launch extras.
 */
public class LocalNotificationManager {
    public static final String NOTIFY_ID = "com.hts.ams.notificationCodeKey";
    public static final String NOTIFY_TITLE = "NOTIF_TITLE";
    public static final String NOTIFY_MSG = "NOTIF_BODY";
    public static final String NOTIFY_TYPE = "NOTIF_TYPE";
    public static final String NOTIFY_VIBRATE = "NOTIF_VIBRATE";
    private static final String CHANNEL_ID = "game_notice";

    private final Context mContext;

    public LocalNotificationManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * A pushed notification has no id of its own: its tap carries "HG_Notice" instead.
     */
    public static void handlePush(Context context, String type, JSONObject payload) {
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        new LocalNotificationManager(context).show(id, null, type, payload.optString(NOTIFY_TITLE),
                payload.optString(NOTIFY_MSG), payload.optBoolean(NOTIFY_VIBRATE, true));
    }

    /**
     * noticeId is the local notification's id, put on the tap as NOTIFY_ID; null for a push. The
     * type is the notification's tag.
     */
    public void show(int id, String noticeId, String type, String title, String body, boolean vibrate) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 the channel decides vibration, and a channel's vibration can't change later.
        String channelId = vibrate ? CHANNEL_ID : CHANNEL_ID + "_quiet";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, PushHelper.getAppName(mContext),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(mContext, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (noticeId == null) intent.putExtra("HG_Notice", true);
        else intent.putExtra(NOTIFY_ID, noticeId);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(PushHelper.getAppIcon(mContext))
                .setContentTitle(TextUtils.isEmpty(title) ? PushHelper.getAppName(mContext) : title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (vibrate) builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        manager.notify(type, id, builder.build());
    }
}
