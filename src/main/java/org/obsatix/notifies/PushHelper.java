/*
 * Schedules local notifications through WorkManager and gates them on the notification permission.
 * A lazily created singleton holds the context given to setAppContext. pushNotification picks a
 * title, then SendNotifyByWorkManager checks the static granted and denied flags, asking for the
 * permission when neither is set. doSendNotifyByWorkManager then enqueues a delayed one-time
 * NotificationWorker request tagged with the notice id, and cancellation uses that tag.
 * setAppContext must be called before any other instance method, since every path reads
 * mAppContext; permission requests also cast it to Activity.
 */
package org.obsatix.notifies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.obsatix.notifylib.R;
import com.obsatix.notifylib.RequsetPermissionHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PushHelper {
	private static PushHelper instance;
    /*Unity*/
    private static final String[] PushPermissions = { Manifest.permission.POST_NOTIFICATIONS };
    /**
     * Gates the debug logging; exception logging in doSendNotifyByWorkManager and the stack traces
     * are printed regardless.
     */
    public static boolean DEBUG;
    /**
     * Repeat interval used by the five-argument pushNotification; it reaches the worker under the
     * key intervalSeconds.
     */
    public static final int NOTICE_ONLY_ONCE = -1;
    /**
     * Sentinel for cancel. A notice pushed with id -1 also gets tag "-1", so
     * cancelNotification(-1) cancels all work, not just that notice.
     */
    public static final String CANCEL_ALL_NOTICE = "-1";
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 109999;
    /**
     * Shared by the instance and the permission callback; nothing in this class resets it to false
     * once set.
     */
    private static boolean sIsGrantedPushPermissions = false;
    private static LocalNotificationManager manager;

    private Context mAppContext;
    public static final String TAG = "HGPush";
    /**
     * When true, SendNotifyByWorkManager drops notices without asking again; setAppContext reloads
     * it from the stored denial record.
     */
    private static boolean sIsAlreadyDenied = false;
    public static PushHelper getInstance(){
		if(instance == null) instance = new PushHelper();
		return instance;
	}
    private PushHelper(){

    }

    /**
     * Builds the manager from the current app context on first use, so setAppContext must have run
     * by then.
     */
    private LocalNotificationManager getManager(){
		if(null == manager){
			manager = new LocalNotificationManager(getAppContext());
		}
		return manager;
	}
    public void pushNotification(int id, int after, String title, String message, String bigtext, int interval){
        String text = title;
        // A null or empty title falls back to the app label, e.g. label "Star Farm: Harvest" gives
        // title "Star Farm".
        if(title == null || title.isEmpty())text = getAppName(getAppContext());
        // after is the delay in seconds; the id becomes both the notice id and the WorkManager
        // tag.
        SendNotifyByWorkManager(text, message, after, Integer.toString(id), bigtext, interval);
    }

    public void pushNotification(int id, int after, String title,String message,String bigtext){
        pushNotification(id,after,title,message,bigtext,NOTICE_ONLY_ONCE);
    }

    public void cancelNotification(int id){
        cancel(Integer.toString(id));
    }

    public void cancelAll() {

        getInstance().cancel(CANCEL_ALL_NOTICE);

    }

	public void setAppContext(Context c) {
		mAppContext = c;
        // Restores a denial recorded by the request callback, so a user who refused before a
        // restart is not asked again.
        sIsAlreadyDenied = RequsetPermissionHelper.HasRequestPermissionLog(c, "POST_NOTIFICATIONS_Denied");
    }


    public Context getAppContext(){
		return mAppContext;
	}
	private void requestPushPermissions(){

        if(DEBUG) Log.d(TAG,"requestPushPermissions:IsGranted?"+sIsGrantedPushPermissions+" sIsAlreadyDenied?"+sIsAlreadyDenied);

		// At API level 23 and below no runtime check is made and the permission is assumed
		// granted.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			if(DEBUG) Log.d(TAG,"GrantedPushPermissions in sdk < 23");
			sIsGrantedPushPermissions =  true;
		}else{
			try{
                NotificationManager  manager = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);

                // Notifications already enabled count as granted, so no runtime request is shown.
                if(manager.areNotificationsEnabled()){
                    if(DEBUG) Log.d(TAG,"areNotificationsEnabled");
                    sIsGrantedPushPermissions =  true;
                }
				else{
                    if(DEBUG) Log.d(TAG,"Request PushPermissions");

                    if(mAppContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED){

						// Requires mAppContext to be an Activity; otherwise the cast throws, the
						// catch below swallows it, and both flags stay unchanged.
						boolean showRational = RequsetPermissionHelper.shouldShowRequestPermissionRationale((Activity)mAppContext, Manifest.permission.POST_NOTIFICATIONS); //->showRational == true ，拒绝，但没有选择“不再提醒”

                        if(DEBUG) Log.d(TAG,"shouldShowRequestPermissionRationale:"+showRational);

						// With a rationale, ask again. Without one, an earlier request record
						// means a lasting denial. With no record at all, this is the first
						// request.
						if(showRational){
							RequestPushPermission();
						}
						else if(RequsetPermissionHelper.HasRequestPermissionLog(mAppContext, Manifest.permission.POST_NOTIFICATIONS)){
                            if(DEBUG) Log.d(TAG,"HasRequestPermissionLog-->Denied");
                            sIsAlreadyDenied = true;
                        }
						else{
							RequestPushPermission();
						}
					}
					else  sIsGrantedPushPermissions = true;
				}
			}
			catch (Throwable t){
				t.printStackTrace();
			}
		}
	}
	private void RequestPushPermission(){
		try{
            if(DEBUG) Log.d(TAG,"Do RequestPushPermission");
			// The answer arrives through the listener; this call only issues the request. The
			// request record written just after it is what the branch above checks on the next
			// call.
			RequsetPermissionHelper.requestPermission((Activity)mAppContext, PushPermissions, REQUEST_CODE_ASK_PERMISSIONS, new RequsetPermissionHelper.OnRequestPermissionsListener() {
				// 接口用于接收用户选择状态
				@Override
				public void onRequestPermissionsResult(boolean isAllPermissionGranted) {
					if(DEBUG) Log.d(TAG,"OnRequestPermissionCallback: "+isAllPermissionGranted);
					if(isAllPermissionGranted){
						sIsGrantedPushPermissions = true;
					}
					else{
                        sIsAlreadyDenied = true;
						// Persists the denial under the key that setAppContext reads back.
						RequsetPermissionHelper.RecordRequestPermissionLog(mAppContext, "POST_NOTIFICATIONS_Denied");
					}
				}
			});
            //標記本次是否要求過
            RequsetPermissionHelper.RecordRequestPermissionLog(mAppContext, Manifest.permission.POST_NOTIFICATIONS);
		}
		catch (Exception e){

		}
	}
    /**
     * Below or at API 23, or once the grant flag is set, this returns true. A stored denial
     * returns false before the system check, even if the user has since enabled notifications in
     * settings. Any exception also yields false.
     */
    public boolean IsGrantedPushPermissions()
    {
        if(!sIsGrantedPushPermissions && Build.VERSION.SDK_INT > Build.VERSION_CODES.M){

            //If AlreadyDenied
            if(sIsAlreadyDenied) return false;

            try{
                NotificationManager  manager = (NotificationManager)mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if(manager.areNotificationsEnabled()){
                    return true;
                }
                return (mAppContext.checkSelfPermission(PushPermissions[0]) == PackageManager.PERMISSION_GRANTED);
            }
            catch(Throwable t){
                return false;
            }
        }
        else return true;
    }

	private void SendNotifyByWorkManager(String messageTitle, String messageBody, int seconds, String idx, String bigText, int nRepeatInterval)
	{
		if(DEBUG) Log.d(TAG,"SendNotifyByWorkManager:"+messageTitle+"  after:"+seconds+ " Permission?:"+sIsGrantedPushPermissions);
		// Already granted: schedule directly. Denied: the notice is dropped. Otherwise ask first.
		if(sIsGrantedPushPermissions) doSendNotifyByWorkManager(messageTitle, messageBody, seconds,idx,bigText, nRepeatInterval);
		else if(!sIsAlreadyDenied){
            requestPushPermissions();
            // Schedules only if the request path set the flag during the call, e.g. notifications
            // were already enabled; if a grant comes later through the listener, this notice is
            // not resent.
            if(sIsGrantedPushPermissions) doSendNotifyByWorkManager(messageTitle, messageBody, seconds,idx,bigText, nRepeatInterval);
        }

	}
	private void doSendNotifyByWorkManager(String messageTitle, String messageBody, int seconds,String idx,String bigText, int nRepeatInterval)
	{
		if(DEBUG) Log.d(TAG,"doSendNotifyByWorkManager:"+messageTitle+" "+messageBody+"  after:"+seconds);
		// bigText travels under NOTIFY_TYPE. The exponential backoff starting at 10 seconds
		// applies only if the worker asks for a retry. Pushing the same id twice enqueues two
		// separate requests with the same tag, and one cancel removes both.
		try {
			//Create the data to pass to the workManager.
			Data data = new Data.Builder()
					.putString(LocalNotificationManager.NOTIFY_ID, idx)
					.putString(LocalNotificationManager.NOTIFY_TITLE, messageTitle)
					.putString(LocalNotificationManager.NOTIFY_MSG, messageBody)
					.putString(LocalNotificationManager.NOTIFY_TYPE, bigText )
					.putBoolean(LocalNotificationManager.NOTIFY_VIBRATE, true)
					.putInt("intervalSeconds", nRepeatInterval)
					.build();

			//Create an OneTimeWorkRequest.
			OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
					.setInitialDelay(seconds, TimeUnit.SECONDS)
					.setInputData(data)
					.setBackoffCriteria(BackoffPolicy.EXPONENTIAL,10000, TimeUnit.MILLISECONDS)
					.addTag(idx)
					.build();
			WorkManager workManager = getWorkManager();
			// A null WorkManager means it could not be obtained; the request is then dropped
			// without error.
			if(workManager != null){
				workManager
						.enqueue(workRequest);
			}
		}
		catch(Throwable t){
			Log.e(TAG, "SendNotifyException", t);
		}
	}

    private void cancel(String id){
        if(DEBUG) Log.d(TAG,"cancel id:"+id);
        try {
			WorkManager workManager = getWorkManager();
			if(workManager != null){
				// The sentinel cancels every request in this app's WorkManager, including any not
				// created here.
				if(CANCEL_ALL_NOTICE.equals(id))
				{
					workManager.cancelAllWork();
				}
				else{
					workManager
							.cancelAllWorkByTag(id);
				}
			}
        }
        catch(OutOfMemoryError ignored){;}
    }

    /**
     * Returns null instead of throwing when WorkManager is not initialized, so callers must
     * null-check.
     */
    private WorkManager getWorkManager(){
		WorkManager wManager = null;
    	try {
			wManager = WorkManager.getInstance(mAppContext);
		} catch (IllegalStateException ignored) {
			//WorkManager is not initialized properly. The most likely cause is that you disabled WorkManagerInitializer but forgot to call WorkManager.initialize in your Application.onCreate() or a ContentProvider.
		}
		return wManager;
	}


	public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();   //Return the name of this application's package.
        List<ActivityManager.RunningAppProcessInfo> appProcesses =  activityManager.getRunningAppProcesses(); //Returns a list of application processes that are running on the device.
        if (appProcesses == null) {
            return false;
        }
        // Only a process named exactly like the package counts, so secondary processes named
        // "package:suffix" never match; a null process list gives false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public static String getAppName(Context appContext) {
        try {
        	PackageManager packageManager=appContext.getPackageManager();
		    // labelRes is 0 when the label is a literal string, so getString throws and the method
		    // returns "".
		    ApplicationInfo  applicationInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0).applicationInfo;
            int  appNameResId   =  applicationInfo.labelRes;
		  
		  
		    String str = appContext.getResources().getString(appNameResId);
			// Keeps the text before the first colon, e.g. "Star Farm: Harvest" becomes "Star
			// Farm".
			int pos = str.indexOf(":");
            if( pos != -1)
            {
                str =  str.substring(0,pos);
            }
    		return 	 str;
		  
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    public static int getAppIcon(Context appContext) {
        try {
        	PackageManager packageManager=appContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
    		return packageInfo.applicationInfo.icon;
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to the library's bundled icon when package lookup fails.
            return R.drawable.app_icon;
        }
    }

}
