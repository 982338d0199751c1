/*
 * Static helpers that the game calls to read device facts (free storage, memory, network type,
 * locale, battery, screen size) and to open other screens such as the app store, share targets,
 * messaging apps and system settings. Almost every method reaches the platform through
 * GameActivity.getInstance(), so that activity must already exist. A device id is kept in a
 * private preferences file and cached in a static field. getOpenUid reads it through
 * getStoredDeviceId; when none is stored, it builds one from OpenUDID and a channel suffix (if
 * OpenUDID is initialized), saves it with saveUid and sets isNewInstallDevice.
 */
package org.obsatix.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.obsatix.notifylib.GameActivity;
import com.obsatix.notifylib.LaunchWayHelper;
import com.obsatix.publish.IPublishChannel;

import java.io.File;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;
import org.obsatix.notifies.PushHelper;
import org.obsatix.notifies.fcm.HGFirebaseMessagingService;
import org.obsatix.util.TimeHelper;

public class DeveiceUtil {


    /**
     * Process-wide cache of the stored device id; a value of three characters or fewer counts as
     * unset and makes the next read go back to preferences.
     */
    private static String deviceIdCache = null;
    private static final String PREF_KEY_HG_DEV_ID = "com.hts.ams.uid";
    /**
     * Set to true by getOpenUid when no stored id is found; nothing in this class sets it back to
     * false.
     */
    public static boolean isNewInstallDevice = false;
    private static final String PREF_SETTING_DEVICE = "g_preferences";
    
    /**
     * Returns the megabytes available on the data partition, using integer division of bytes by
     * 1024*1024, so 5,000,000 bytes gives 4. Any failure returns 1024 rather than an error value.
     */
    public static long GetFreeDiskSpace() {
        try {

            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long freeBytes = stat.getAvailableBytes();
            return freeBytes / (1024L * 1024L);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 1024L;
    }

    public static int getSDKVersion(){
        return Build.VERSION.SDK_INT;
    }

    public static String getSimpleOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads lazily: preferences are read only when the cache is null or at most three characters
     * long. An empty or short result is returned as an empty string, and so is any exception, such
     * as a missing activity instance.
     */
    public static String getStoredDeviceId() {
        try {
            Activity activity = GameActivity.getInstance();
            if (deviceIdCache == null || deviceIdCache.length() <= 3) {
                SharedPreferences preferences = activity.getSharedPreferences(
                        PREF_SETTING_DEVICE, Context.MODE_PRIVATE);
                if (preferences != null) {
                    deviceIdCache = preferences.getString(PREF_KEY_HG_DEV_ID, "");
                }
            }
            if (TextUtils.isEmpty(deviceIdCache) || deviceIdCache.length() <= 3)
                return "";
            return deviceIdCache;
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Uses commit, so the write is on disk before the method returns. It does not update
     * deviceIdCache, but an empty or short cache makes the next getStoredDeviceId read preferences
     * again.
     */
    public static void saveUid(String generalId) {
        Activity activity = GameActivity.getInstance();
        SharedPreferences preferences = activity.getSharedPreferences(
                PREF_SETTING_DEVICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_HG_DEV_ID, generalId);
        editor.commit();
    }

    /**
     * Returns the stored id or creates one. With OpenUDID initialized, the new id is the OpenUDID
     * value, an underscore and the GetPrefUid channel; for example, value "abc" on the CN channel
     * gives "abc_" plus the PUBLISH_GP constant. Otherwise an empty string is saved and returned,
     * so a later call tries again.
     */
    public static String getOpenUid(){
        String deviceId = getStoredDeviceId();

        if (TextUtils.isEmpty(deviceId)) {
            isNewInstallDevice = true;
            if (TextUtils.isEmpty(deviceId) && OpenUDID_manager.isInitialized())
            {
                deviceId = OpenUDID_manager.getOpenUDID() + "_" + GetPrefUid();
            }
            saveUid(deviceId);
        }
        return deviceId;
    }

    /**
     * Maps the CN and JP channels to the GP channel, so those three get the same id suffix; any
     * other channel string is used unchanged.
     */
    private static String GetPrefUid(){
        String publishChannel = GameActivity.getInstance().getPublisher().getPublishChannel();
        if (IPublishChannel.PUBLISH_CN.equals(publishChannel) || IPublishChannel.PUBLISH_JP.equals(publishChannel))
        {
            return IPublishChannel.PUBLISH_GP;
        }
        return publishChannel;
    }

    /**
     * Called only for the side effect of creating and saving the id; the returned value is
     * discarded.
     */
    public static void generalOpenUid(){
        getOpenUid();
    }

    public static String GetTimeAsHHmm(){
        return  TimeHelper.GetCurrentHHmm();
    }

    /**
     * True only when the connectivity service exists and reports an active network that is
     * available; a missing service or no active network gives false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) GameActivity
                .getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    
    /**
     * Only type 2 is answered, by asking PushHelper; every other type returns false.
     */
    public static boolean HasPermissions(int type) {
        // 2: notification permissions
        if(type == 2) {
            return PushHelper.getInstance().IsGrantedPushPermissions();
        }
        
        return false;
    }

    /**
     * Returns the default locale's language code, except that Chinese maps to "zh-Hans" in CN and
     * "zh-Hant" in TW. Chinese with any other country, such as HK, stays "zh".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language.compareTo("zh") == 0) {
            if (locale.getCountry().equals("CN")) {
                return "zh-Hans";
            }
            if(locale.getCountry().equals("TW")){
                return "zh-Hant";
            }
        }

        return language;
    }

    public static String getCountry() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    public static String getPublishChannel(){
        return GameActivity.getInstance().getPublisher().getPublishChannel();
    }

    /**
     * The battery queries pass straight through to BatteryMonitor with no handling of their own.
     */
    public static float GetBatteryLevelRatio() {
        return BatteryMonitor.GetBatteryLevelRatio();
    }

    public static  boolean IsBatteryCharging(){
        return BatteryMonitor.IsBatteryCharging();
    }

    public static boolean IsSupportGameServices(){
       return GameActivity.isGooglePlayServicesAvailable(GameActivity.getInstance());
    }
   
    /**
     * rateId is parsed as a complete URI and opened with ACTION_VIEW, so callers pass a full link,
     * not a bare id. A start failure is logged at debug level and swallowed.
     */
    public static void RateAppInMarket(String rateId)
    {
        try {
            Uri uri = Uri.parse(rateId);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            GameActivity.getInstance().startActivity(goToMarket);
        } catch (Exception e) {
            Log.d("RateAppInMarket", e.getMessage());
        }
    }

    /**
     * Opens the store page, then ends the app: the activity is finished and the process killed
     * right after the start request, so no caller code runs afterwards. The -1 code asks for no
     * result, since none could arrive.
     */
    public static void DownLoadFromMarket()
    {
        Activity activity = GameActivity.getInstance();
        DeveiceUtil.openAppsInMarket(activity, -1);
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * A code of -1 means plain startActivity; any other value is passed as the request code. If
     * the market: scheme fails, for example when no store app handles it, the same request is
     * retried with the web store URL. An exception from that retry reaches the caller.
     */
    public static void openAppsInMarket(Activity activity,int code) {
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            if (code != -1) {
                activity.startActivityForResult(goToMarket, code);
            } else {
                activity.startActivity(goToMarket);
            }
        } catch (Exception e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            if (code != -1) {
                activity.startActivityForResult(goToMarket, code);
            } else {
                activity.startActivity(goToMarket);
            }
        }
    }

    /**
     * shareType 1 goes to the SMS-style share; every other value uses the generic plain-text
     * share.
     */
    public static boolean ShareWithApp(int shareType, String shareText){
        switch (shareType){
            case 1:
                return ShareWithSms(shareText);
            default:
                return ShareWithApp(shareText);
        }
    }

    /**
     * Returns false instead of throwing when the start fails, for example when no activity handles
     * a plain-text send.
     */
    private static boolean ShareWithApp(String shareText){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        try {
            GameActivity.getInstance().startActivity(shareIntent);
            return true;
        } catch (Exception e){ // NullPointerException || ActivityNotFoundException
            return false;
        }
    }

    /**
     * First tries ACTION_SEND with smsto: data. Only when no activity matches does it fall back to
     * ACTION_VIEW on smsto:, and it returns false only if that also fails. Other exception types
     * from the first start are not caught here.
     */
    private static boolean ShareWithSms2(String shareText){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setDataAndType(Uri.parse("smsto:"), "text/plain");
        shareIntent.putExtra("sms_body", shareText);
        try {
            GameActivity.getInstance().startActivity(shareIntent);
            return true;
        } catch (ActivityNotFoundException ex) {
            try {
                Uri uri = Uri.parse("smsto:");
                Intent intentSms = new Intent(Intent.ACTION_VIEW, uri);
                intentSms.putExtra("sms_body", shareText);
                GameActivity.getInstance().startActivity(intentSms);
                return true;
            } catch (Exception ex2) {
                Log.e("HGShare", "ShareWithSms2", ex2);
            }
            return false;
        }
    }

    /**
     * Asks the package manager for every activity that accepts a plain-text ACTION_SEND. It sends
     * directly to the first one whose package name contains mms, sms or messaging, in the returned
     * order. If none matches, ShareWithSms2 takes the smsto: route.
     */
    private static boolean ShareWithSms(String shareText) {
        Intent sms1 = new Intent();
        sms1.setAction(Intent.ACTION_SEND);
        sms1.putExtra(Intent.EXTRA_TEXT, shareText);
        sms1.setType("text/plain");
        // Pick a messaging app among the share targets, otherwise fall back to smsto:
        for (ResolveInfo resInfo : GameActivity.getInstance().getPackageManager().queryIntentActivities(sms1, 0)) {
            String packageName = resInfo.activityInfo.packageName;
            if (packageName.contains("mms") || packageName.contains("sms") || packageName.contains("messaging")) {
                // Copies the intent and pins its component, so the matched app opens directly
                // instead of a chooser.
                Intent sms2 = new Intent(sms1);
                sms2.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                GameActivity.getInstance().startActivity(sms2);
                return true;
            }
        }
        return ShareWithSms2(shareText);
    }

    /**
     * The deep-link accessors pass straight through to LaunchWayHelper.
     */
    public static  String GetDeepLinkURL(){
        return LaunchWayHelper.GetDeepLinkURL();
    }

    public static  void ResetDeepLinkURL(){
        LaunchWayHelper.ResetDeepLinkURL();
    }

    /**
     * Opens the community page for gameUuid. If the package named below has a launch intent, its
     * app URI scheme is used; otherwise the web landing page is used. Any error is swallowed.
     */
    public static void OpenLobiCommunity(String gameUuid){
        try {

            PackageManager packageManager =  GameActivity.getInstance().getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.kayac.nakamap");

            String url;
            if (launchIntent == null) {
                url = String.format("https://web.lobi.co/special/community-lp/%s",gameUuid);
            }else{
                url = String.format("lobi://game_community?gameId=%s",gameUuid);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            GameActivity.getInstance().startActivity(intent);
        }catch (Exception e) {
        }
    }

    /**
     * Builds a one-line report: system free memory in MB, the low-memory flag, and this process's
     * max heap in MB over the large memory class, e.g. "SysFree(mb):812,IsLowMemory:false
     * Heap:512/512". Any failure returns an empty string.
     */
    public static String GetMemoryInfo(){
        try {
            ActivityManager am =  (ActivityManager) GameActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            int memoryClass = am.getLargeMemoryClass();
            long maxMem = Runtime.getRuntime().maxMemory();

            int heapSize = (int) (maxMem/(1024*1024));
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);

            boolean lowMem = memoryInfo.lowMemory;
            int freeSizeM = (int) (memoryInfo.availMem/(1024*1024));
            return String.format("SysFree(mb):%d,IsLowMemory:%b Heap:%d/%d",freeSizeM,lowMem,heapSize,memoryClass);
        }catch (Exception ex){
          return "";
        }
    }

    /**
     * Returns available system memory in KB, cast to int; -1 means the query failed.
     */
    public static int GetFreeMemoryKb() {
        try {
            ActivityManager activityManager = (ActivityManager) GameActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long availableKb = memoryInfo.availMem / 1024;
            return (int) availableKb;
        }catch (Exception ex){
            return -1;
        }
    }

    /**
     * Classifies the active network as "Wifi" or "Wimax". For mobile, it returns the
     * getMobileNetworkType label, a comma and the platform subtype name, e.g. "4GLTE,LTE". Other
     * types, no network or any exception give "UNKNOWN".
     */
    public static String GetMobileNetWorkName() {
        try {
            ConnectivityManager connectivityManager;
            NetworkInfo info;
            connectivityManager = (ConnectivityManager)GameActivity.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager != null){
                info = connectivityManager.getActiveNetworkInfo();
                if(info != null) {
                    int retType = info.getType();
                    if (retType == ConnectivityManager.TYPE_WIFI) {
                        return "Wifi";
                    }
                    if (retType == ConnectivityManager.TYPE_WIMAX) {
                        return "Wimax";
                    }
                    if (retType == ConnectivityManager.TYPE_MOBILE) {
                        int retSubType = info.getSubtype();
                        String retSubTypeName = info.getSubtypeName();
                        String extr = getMobileNetworkType(retSubType);
                        extr = extr + "," + retSubTypeName;
                        return extr;
                    }

                }
            }

        }catch (Exception ex){
        }
        return "UNKNOWN";
    }


    /**
     * Maps a TelephonyManager subtype constant to a short label. Any value not listed becomes
     * "Unknow-" plus the number, e.g. 99 gives "Unknow-99".
     */
    public static String getMobileNetworkType(int retSubType) {
        String retString = "Unknow-" + retSubType;
        switch (retSubType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                retString = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                retString = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                retString = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                retString = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                retString = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                retString = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                retString = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                retString = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                retString = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                retString = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                retString = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                retString = "IWLAN";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                retString = "TDSCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                retString = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                retString = "4GLTE";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                retString = "HSPA+";
                break;
        }
        return retString;
    }
    
    /**
     * Finishes the activity, restarts the messaging service and exits the process.
     */
    public static void ForceQuit(){
        try {
            // Takes the application context before finishing, because it is needed for the service
            // start after the activity is gone.
            Context appContext = GameActivity.getInstance().getApplicationContext();

            GameActivity.getInstance().finish();


            // The service start is requested before System.exit, so the intent is handed to the
            // system while the process still runs. A throwable from any step skips the remaining
            // steps.
            ReStartJobService(appContext);

            System.exit(0);
        }catch (Throwable ex){

        }
    }
    
    /**
     * Starts the messaging service with the given context; failures are logged under HGPush and
     * not thrown.
     */
    public static void ReStartJobService(Context appContext){

        try {

            Intent jobService =  new Intent(appContext, HGFirebaseMessagingService.class);
            jobService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            appContext.startService(jobService);

        }catch (Throwable ex)
        {
            Log.e("HGPush","Exception for StartHGFirebaseMessagingService",ex);
        }
    }

    /**
     * Estimates the screen diagonal as the pixel diagonal divided by densityDpi and treats only
     * three inch bands as tablets. Example: 1536x2048 at 320 dpi gives 2560/320 = 8.0, a tablet.
     * 1200x1920 at 240 dpi gives about 2264/240 ≈ 9.43, which falls between bands and returns
     * false.
     */
    public static boolean IsTablet()
    {
        WindowManager wm = (WindowManager) GameActivity.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();


        float screenWidth  = display.getWidth();
        float screenHeight = display.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);


        double diagonalInches = (float) Math.sqrt(Math.pow(screenWidth, 2.0) + Math.pow(screenHeight, 2.0)) / dm.densityDpi;  

            // 判断是否在7.8 - 8.0英寸或9.6 - 10.0英寸，或12.8 - 13.0英寸以内，如果在，则是平板电脑

        if ((diagonalInches >= 7.8 && diagonalInches <= 8.0)
            || (diagonalInches >= 9.6 && diagonalInches <= 10.0)
            || (diagonalInches >= 12.8 && diagonalInches <= 13.0) )
        {
            Log.v("DeviceUtil", "====================isTablet");
           return true;
        } 

        return false;
    }
    /**
     * projectMode 1 opens this app's details page in system settings; any other value opens the
     * main settings screen.
     */
    public static void OpenSetting( int projectMode) {
        if(projectMode == 1){
            OpenAppDetailsSetting(GameActivity.getInstance());
        }else{
            OpenSysSetting(GameActivity.getInstance());
        }
    }


    /**
     * Points the settings intent at this package through a package: URI; errors are printed and
     * swallowed.
     */
    private static void OpenAppDetailsSetting(Activity context)
	{
		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", context.getPackageName(), null);
			intent.setData(uri);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Opens the top-level settings screen; errors are printed and swallowed.
     */
    private static void OpenSysSetting(Activity context)
	{
		try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
