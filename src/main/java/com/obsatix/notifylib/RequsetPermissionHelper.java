/*
 * Wraps runtime permission requests for an Activity: requestPermission reports true at once when
 * every permission is already granted, otherwise stores the listener under the request code and
 * asks the system. The activity must forward its permission result to onRequestPermissionsResult,
 * which decides whether all were granted and hands that to the stored listener once. A private
 * preferences file separately keeps a true flag per key to remember that a request was made.
 */
package com.obsatix.notifylib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;

public class RequsetPermissionHelper {

	final static String DBKEY = "RequsetPermissionLog";
	static String TAG = "HGPush-PermissionHelper";
	/**
	 * One pending listener per request code; reusing a code before its result arrives replaces the
	 * earlier listener.
	 */
	static HashMap<Integer, OnRequestPermissionsListener> sPermissionListener = new HashMap<>(2);

	public interface OnRequestPermissionsListener {
		void onRequestPermissionsResult(boolean isAllPermissionGranted);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			// An empty result array, as when the request is interrupted, counts as denied; for
			// results [granted, denied] the loop stops at the second and reports false.
			boolean ok = grantResults.length > 0;
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					ok = false;
					break;
				}
			}
			if (sPermissionListener.containsKey(requestCode)) {
				// Removing while calling means each stored listener fires once; results for codes
				// not in the map are ignored.
				sPermissionListener.remove(requestCode).onRequestPermissionsResult(ok);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	//请求权限tag记录
	public static boolean HasRequestPermissionLog(Context context,String permissionkey)
	{
		boolean ok = false;
		try
		{
			SharedPreferences sp = context.getSharedPreferences(DBKEY, Context.MODE_PRIVATE);
			ok = sp.getBoolean(permissionkey,false);

			Log.i(TAG,"HasRequest-"+permissionkey+"?"+ok);
		}
		catch(Exception e)
		{
			return false;
		}

		return ok;
	}

	public static void RecordRequestPermissionLog(Context context,String permissionkey)
	{

		try
		{
			SharedPreferences sp = context.getSharedPreferences(DBKEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			e.putBoolean(permissionkey,true).commit();

			Log.i(TAG,"RecordRequestPermission-"+permissionkey+"->true");

		}
		catch(Exception e)
		{
		}
	}
	private  static boolean hasPermission(Context context, String[] permissions) {
		boolean ok = true;
		for (String perm : permissions) {

			boolean per = context.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;

			ok = ok && per;

		}
		return ok;
	}
	public static void requestPermission(Activity context, String[] permissions, int requestCode, OnRequestPermissionsListener resultListener) {

		if (permissions != null && permissions.length > 0) {

			if (hasPermission(context, permissions)) {
				if (resultListener != null) {
					resultListener.onRequestPermissionsResult(true);
				}
			} else {
				sPermissionListener.put(requestCode, resultListener);
				ActivityCompat.requestPermissions(context, permissions, requestCode);
			}
		}
	}

	public static boolean shouldShowRequestPermissionRationale(Activity act, String permission)
	{
		return ActivityCompat.shouldShowRequestPermissionRationale(act,permission);
	}
}
