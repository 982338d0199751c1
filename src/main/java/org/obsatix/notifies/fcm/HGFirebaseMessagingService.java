/*
 * Routes incoming Firebase Cloud Messaging messages and new tokens. Data messages whose origin is
 * "helpshift" go to the Helpshift Unity proxy. Those with a "message" field are parsed as JSON and
 * passed to LocalNotificationManager.handlePush, and any other data goes to the base class.
 * Anything not returned early, including a message whose JSON fails to parse, reaches the
 * notification check, which rebuilds title and body as a payload for handlePush.
 */
package org.obsatix.notifies.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.unityproxy.HelpshiftUnity;
import com.renbetor.vframework.platform.message.UnityMessageCenter;

import java.util.Map;

import org.obsatix.notifies.LocalNotificationManager;
import org.json.JSONObject;

public class HGFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "HGFirebase";
	
	public HGFirebaseMessagingService() {
		Log.i(TAG,"HGFirebaseMessagingService");
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage){
		if (remoteMessage.getData().size() > 0) {
			Map<String, String> data = remoteMessage.getData();
			String origin = data.get("origin");
			if (origin != null && origin.equals("helpshift")) {
				handleHelpShiftPush(data);
				return;
			} else if(data.containsKey("message")) {
				try {
					// A parse failure is caught and falls through, so a notification part, if
					// present, is still shown.
					LocalNotificationManager.handlePush(this,"",new JSONObject(data.get("message")));
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// No return here, so a notification part is also handled below.
				super.onMessageReceived(remoteMessage);
			}
		}
		if (remoteMessage.getNotification() != null) {
			handleNow(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
		}
	}
	
	private void handleHelpShiftPush(Map<String, String> data) {
		try {
			HelpshiftUnity.handlePush(this, data);
		}catch (Throwable t){
			Log.e(TAG,"Exception : "+t.getMessage());
		}
	}

	/**
	 * Maps the notification title to NOTIFY_TITLE and the body to NOTIFY_MSG for handlePush.
	 */
	private void handleNow(String body, String title) {
		try {

			JSONObject dataPayload = new JSONObject();
			dataPayload.put(LocalNotificationManager.NOTIFY_TITLE, title);
			dataPayload.put(LocalNotificationManager.NOTIFY_MSG, body);
			LocalNotificationManager.handlePush(this,"",dataPayload);
		} catch (Throwable t) {
			Log.d(TAG, "JSONException: " + t.getMessage());
		}
	}

	@Override
	public void onNewToken(String token) {
		try {
			// The token goes to the Unity side by message name; a failure is only logged.
			UnityMessageCenter.SendMessage("OnReceivedTokenFromAndroid", 0, 0, token);
		}catch (Throwable t){
			Log.d(TAG, "registerDeviceTokenError: " + t.toString());
		}
	}
}
