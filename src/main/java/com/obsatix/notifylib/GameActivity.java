/*
 * Hosts the Unity game and passes Android lifecycle events, permission answers and activity
 * results on to the SDK manager and to AppLifecycleHelper. It also sends display, keyboard and
 * bridge messages to a Unity object. onCreate stores the instance that other classes such as
 * Clipboard reach through getInstance. It then sets up push, launch-way, display, battery,
 * device-id, keyboard and SDK helpers in that order. Static methods give the game access to
 * notifications, system time and the time-zone offset. Most lifecycle callbacks call super first
 * and print any Throwable instead of letting it escape.
 */
package com.obsatix.notifylib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.obsatix.appLifecycle.AppLifecycleHelper;
import com.obsatix.displaymode.DisplayModeHelper;
import com.obsatix.keyboard.KeyboardHelper;
import com.obsatix.publish.IPublishChannel;
import com.obsatix.publish.PublishHelper;
import com.obsatix.sdk.GoogleSDKLoader;
import com.obsatix.sdk.SdkManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.OpenUDID.OpenUDID_manager;
import org.obsatix.notifies.PushHelper;
import org.obsatix.utils.BatteryMonitor;
import org.obsatix.utils.DeveiceUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends UnityPlayerActivity {

	private static final String TAG = "HG-GameActivity";
	/**
	 * Set in onResume and cleared in onPause; isAppInForeground also checks the application-wide
	 * lifecycle monitor.
	 */
	private boolean mIsActivityInForeground = false;
	/**
	 * Last created instance. It is set in onCreate and never cleared in this class.
	 */
	private static GameActivity instance;
	private HGActivityLifecycle mActivityMonitor;
	/**
	 * Unity GameObject that receives every UnitySendMessage from this class; the two strings below
	 * are method names on it.
	 */
	private static String unityDisplayObjectName = "Main";
	private static String OnResponseBindPlatform = "OnResponseBindPlatform";
	private static String OnCallThirdChannelSDKBlock = "OnCallThirdChannelSDKBlock";
	public static final int REQUEST_READ_PHONE_STATE = 10000;
	/**
	 * Last known screen size in pixels. It is captured in onCreate and compared in
	 * onConfigurationChanged to decide whether Unity must be told.
	 */
	private int mScreenH;
	private int mScreenW;
	private SdkManager mSdkManager = null;
	
	static{
		// Runs once when the class loads, before any view of the activity is inflated.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mActivityMonitor = new HGActivityLifecycle();
		getApplication().registerActivityLifecycleCallbacks(mActivityMonitor);

		// The instance is published before the helpers below run, so any of them that reach
		// getInstance already get this activity.
		instance = this;
		PushHelper.getInstance().setAppContext(this);
		// Records whether a notification started the app and captures any deep-link data in the
		// starting intent.
		LaunchWayHelper.onCreate(this, getIntent());

		DisplayModeHelper.Initialize(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenW = dm.widthPixels;
		mScreenH = dm.heightPixels;

		BatteryMonitor.Attach(this);
		initOpenUDID();
		initAddListener();
		// Asks for READ_PHONE_STATE from Android 6 (API 23) for the two listed channels, and only
		// from Android 12 (API 31) for every other channel.
		ChannelRequestPhoneStatePermission();
		// getSdkManager builds the manager on its first call, so the manager normally comes into
		// being here.
		getSdkManager().initSDKs();

		AppLifecycleHelper.getInstance().onCreateActivity(this, savedInstanceState);
	}
	private void ChannelRequestPhoneStatePermission(){
		if(IPublishChannel.PUBLISH_Android_CN.equals(this.getPublisher().getPublishChannel())
				||IPublishChannel.PUBLISH_TENCENT.equals(this.getPublisher().getPublishChannel())){
			RequestPhoneStatePermission(Build.VERSION_CODES.M);
		}else{
			RequestPhoneStatePermission(Build.VERSION_CODES.S);
		}
	}
	public void RequestPhoneStatePermission(int appTargetSdk){
		// appTargetSdk is the lowest platform level at which the permission is requested; with S,
		// a device on API 30 skips the request entirely.
		if (Build.VERSION.SDK_INT >= appTargetSdk) {
			String[] ps = new String[] { Manifest.permission.READ_PHONE_STATE };
			// checkSelfPermission exists only from API 23, so older platforms count as granted;
			// both callers here pass a level of 23 or higher.
			int permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) : PackageManager.PERMISSION_GRANTED;
			if (permission != PackageManager.PERMISSION_GRANTED) {
				// The answer comes back in onRequestPermissionsResult with request code 10000.
				ActivityCompat.requestPermissions(this, ps, REQUEST_READ_PHONE_STATE);
			}
		}
	}
	/*授权权限回调*/
	@Override
	public void onRequestPermissionsResult(int   requestCode,
										   String permissions[],
										   int[] grantResults){
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Every result, whatever its request code, goes first to the SDK manager and then to
			// RequsetPermissionHelper.
			getSdkManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
			RequsetPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}catch (Throwable e) {
            e.printStackTrace();
        }
	}
	
	public boolean isAppInForeground(){
		// True while this activity is resumed, or whenever the registered lifecycle monitor
		// reports the app in front.
		return mIsActivityInForeground || mActivityMonitor.isAppInForeground();
	}
	
	@Override
    protected void onStart(){
		try {
			super.onStart();
			getSdkManager().onStart();
			AppLifecycleHelper.getInstance().onStartActivity();
		}catch (Throwable e) {
            e.printStackTrace();
        }
	}

	@Override
    protected void onResume() {
		try {
			super.onResume();
			mIsActivityInForeground = true;
			// Reads deep-link data again on each resume; checkDeeplinkUrl clears the intent after
			// reading, so the same link is not reported twice.
			LaunchWayHelper.onResume(this);
			getSdkManager().onResume();
			AppLifecycleHelper.getInstance().onResumeActivity();
		}catch (Throwable e) {
            e.printStackTrace();
        }
    }
	
	@Override
    protected void onRestart() {
		try {
			super.onRestart();
			getSdkManager().onReStart();
			AppLifecycleHelper.getInstance().onReStartActivity();
		}catch (Throwable e) {
            e.printStackTrace();
        }
    }

	@Override
    protected void onPause() {
		try {
			super.onPause();
			mIsActivityInForeground = false;
			// Clearing here means IsStartupFromNotification and GetLanuchNoticeId report a
			// notification launch only until the first pause.
			LaunchWayHelper.clear();
			getSdkManager().onPause();
			AppLifecycleHelper.getInstance().onPauseActivity();
		}catch (Throwable e) {
            e.printStackTrace();
        }
    }

	@Override
    public void onStop() {
		try {
			super.onStop();
			getSdkManager().onStop();
			AppLifecycleHelper.getInstance().onStopActivity();
			DeveiceUtil.ReStartJobService(this);
		}catch (Throwable e) {
			e.printStackTrace();
		}
    }
	
	@Override
    public void onDestroy() {
		try {
			super.onDestroy();
			// Removes the monitor registered in onCreate, so the application stops calling into it
			// once this activity is gone.
			getApplication().unregisterActivityLifecycleCallbacks(mActivityMonitor);
			getSdkManager().onDestroy();
			AppLifecycleHelper.getInstance().onDestroyActivity();
		}catch (Throwable e) {
			e.printStackTrace();
		}
    }

	@Override
    public void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			getSdkManager().onNewIntent(intent);
		}catch (Throwable e) {
			e.printStackTrace();
		}
    }
	
	private void initOpenUDID(){
		OpenUDID_manager.sync(this.getApplicationContext(), new OpenUDID_manager.OpenUDIDMgrListener() {
			@Override
			public void onInitialized() {
				// The success flag is always true here, and onDeviceIdInitialized ignores it and
				// only asks DeveiceUtil to generate the open uid.
				onDeviceIdInitialized(true);
			}
		});
    }
	
	private void onDeviceIdInitialized(boolean success){
		DeveiceUtil.generalOpenUid();
	}

	public static boolean isGooglePlayServicesAvailable(Context context){
		return GoogleSDKLoader.isGooglePlayServicesAvailable(context);
	}

	/**
	 * Returns null until onCreate has run at least once.
	 */
	public static GameActivity getInstance() {
		return instance;
	}

	public static boolean IsStartupFromNotification() {
		return LaunchWayHelper.IsLaunchByNotification();
	}

	public static int GetLanuchNoticeId() {
		return LaunchWayHelper.getLaunchNotificationId();
	}

	public static void PushNotification(int id, int delay, String title, String message, String userData) {
		PushHelper.getInstance().pushNotification(id, delay, title, message, userData);
	}

	public static void RepeatNotification(int id, int delay, String title, String message, String userData, int repeatInMinutes) {
		// The repeat interval arrives in minutes and is passed on in seconds; 30 minutes becomes
		// 1800.
		PushHelper.getInstance().pushNotification(id, delay, title, message, userData, repeatInMinutes * 60);
	}

	public static void CancelNotification(int id) {
		PushHelper.getInstance().cancelNotification(id);
	}

	public static void CancelAllNotification() {
		PushHelper.getInstance().cancelAll();
	}

	public static String GetSystemTime()
	{
		// Formats local time in the default time zone with a 24-hour clock; a new formatter is
		// made per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
    }

	public static int GetTimeZoneRawOffset() {
		Calendar cal = Calendar.getInstance();
		TimeZone zone = cal.getTimeZone();
		// The raw offset leaves out daylight saving and is converted from milliseconds to seconds;
		// UTC+8 gives 28800000 / 1000 = 28800.
		return zone.getRawOffset() / 1000;
	}
	
	/**
	 * Packs the safe-area insets and screen size into JSON for Unity's OnScreenDisplayChanged; if
	 * put fails, the message is still sent with whatever keys were added.
	 */
	public static void nativeRefreshDisplay(int safeTop, int safeBottom, int screenW, int screenH){
		JSONObject jso = new JSONObject();
		try {
			jso.put("safeTop", safeTop);
			jso.put("safeBottom", safeBottom);
			jso.put("screenW", screenW);
			jso.put("screenH", screenH);
		}catch (JSONException e){

		}
		UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnScreenDisplayChanged", jso.toString());
	}
	
	public static void nativeCall(String jsonStr){
		UnityPlayer.UnitySendMessage(unityDisplayObjectName, OnResponseBindPlatform, jsonStr);
	}

	public static void OnCallThirdChannelSDKBlock(String jsonStr){
		UnityPlayer.UnitySendMessage(unityDisplayObjectName, OnCallThirdChannelSDKBlock, jsonStr);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true return from a handler ends the chain: the SDK manager is asked first, then
		// AppLifecycleHelper, and the default handling runs only if neither takes the result.
		if (!getSdkManager().onActivityResult(requestCode , resultCode ,data)) {
			if (!AppLifecycleHelper.getInstance().onActivityResult(requestCode , resultCode ,data)){
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		boolean isChanged = false;
		// Unity is told only when width or height really differ: rotating 1080x2400 to 2400x1080
		// sends {"w":2400,"h":1080}, while a change that keeps the size sends nothing.
		if(dm.widthPixels != mScreenW || mScreenH !=dm.heightPixels){
			isChanged = true;
			mScreenW = dm.widthPixels;
			mScreenH = dm.heightPixels;
		}

		if(isChanged){
			JSONObject jso = new JSONObject();
			try{
				jso.put("w", mScreenW);
				jso.put("h", mScreenH);
			}catch (JSONException e){

			}
			UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnConfigurationChanged", jso.toString());
		}
	}
	private void initAddListener(){
		AddKeyBoardListener();

	}
	private void AddKeyBoardListener(){
		// Sends the keyboard height in pixels to Unity as a decimal string in OnOpenKeyboard;
		// closing sends OnCloseKeyboard with an empty argument.
		KeyboardHelper.listenerKeyboardForView(mUnityPlayer.getView(), new KeyboardHelper.OnKeyboardShowListener()
		{
			@Override
			public void onShowKeyboard(int keyboardUsedHeight){
				UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnOpenKeyboard",   keyboardUsedHeight + "");
			}
			@Override
			public void onClosedKeyboard(){
				UnityPlayer.UnitySendMessage(unityDisplayObjectName, "OnCloseKeyboard", "");
			}
		});
	}


	public IPublishChannel getPublisher(){
		return PublishHelper.getInstance();
	}

	/**
	 * Built on the first call; later calls return the same manager.
	 */
	public SdkManager getSdkManager(){
		if (mSdkManager == null)
		{
			mSdkManager = new SdkManager(this);
		}
		return mSdkManager;
	}
	public void onGameLoginSuccess(){}

}
