/*
 * Keeps static, process-wide state about how the game started: whether a notification launched it,
 * that notification's id, and the last deep link as a JSON string. Activities feed it their
 * intents from onCreate and onResume. The game reads the values through the static getters and
 * resets them with clear and ResetDeepLinkURL.
 */
package com.obsatix.notifylib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.obsatix.notifies.LocalNotificationManager;

public class LaunchWayHelper {
    private static boolean sLaunchByNotification = false;
    /**
     * -1 means no id: either a notification did not start the app, or its id was missing or not a
     * number.
     */
    private static int sLaunchNotificationId = -1;
    private static String TAG = "GameLaunch";
    private static String DeepLinkURL = "";

    public static boolean IsLaunchByNotification() {
        return sLaunchByNotification;
    }

    public static int getLaunchNotificationId() {
        return sLaunchNotificationId;
    }

    public static void clear() {
        sLaunchByNotification = false;
        sLaunchNotificationId = -1;
    }

    public static void onCreate(Activity ctx, Intent launchIntent) {
        if(launchIntent != null) {
            checkLaunchWay(launchIntent);
            checkDeeplinkUrl(ctx,launchIntent);
        }
    }

    public static void onResume(Activity ctx) {
        Intent launchIntent = ctx.getIntent();
        if(launchIntent != null){
            checkDeeplinkUrl(ctx,launchIntent);
        }
    }

    private static void checkLaunchWay(Intent launchIntent){
        // Either extra marks a notification launch, but only the NOTIFY_ID extra also carries an
        // id.
        if (launchIntent.hasExtra("HG_Notice")) {
            sLaunchByNotification = true;
        }

        if (launchIntent.hasExtra(LocalNotificationManager.NOTIFY_ID)){
            sLaunchByNotification = true;
            // The id comes as a string, so "42" becomes 42, while an empty or non-numeric value
            // leaves the previous id, which is -1 after clear.
            String idString = launchIntent.getStringExtra(LocalNotificationManager.NOTIFY_ID);
            try {
                if (!TextUtils.isEmpty(idString)) {
                    sLaunchNotificationId = Integer.parseInt(idString);
                }
            } catch (NumberFormatException ignored) {}
            Log.d("HGPush", "LaunchByNotification Id:" +sLaunchNotificationId);
        }
    }

    private static void checkDeeplinkUrl(Activity ctx, Intent launchIntent)
    {
        try {
            Uri uri = launchIntent.getData();
            if (uri != null){
                // Clearing the activity's intent stops the onResume path from reading and
                // reporting the same link again.
                ctx.setIntent(null);
                /*当前Intent的Scheme URL*/
                String url = uri.toString();
                Log.i(TAG,"DeeplinkUrl:"+url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String path = uri.getPath();
                String query = uri.getQuery();
                Log.e(TAG, "fullURL = " + url + ",scheme = " + scheme + ", host = " + host + ", path = " + path + ", query = " + query);

                try {
                    // Stores the full URL with its scheme, host, path and query. Parts the URI
                    // lacks come back null, and JSONObject.put with a null value removes the key,
                    // so those parts are left out of the JSON.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("fullURL", url);
                    jsonObject.put("scheme", scheme);
                    jsonObject.put("host", host);
                    jsonObject.put("path", path);
                    jsonObject.put("query", query);
                    DeepLinkURL = jsonObject.toString();
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the JSON of the latest deep link, since each new link overwrites the last one, or an
     * empty string if no link has been seen since start or the last reset.
     */
    public static String GetDeepLinkURL() {
        return DeepLinkURL;
    }

    public static void ResetDeepLinkURL(){
        DeepLinkURL = "";
    }
}
