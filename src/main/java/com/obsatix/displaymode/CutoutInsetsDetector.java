/*
 * Works out the top and bottom safe insets of an activity's display and reports them through a
 * callback, writing every value into one CutoutInsets shared with the caller. CheckCutout runs the
 * device-specific probes in a fixed order and reports at once when one returns true. Otherwise, on
 * API 28 and later, it installs a one-shot decor-view listener that reads the platform
 * DisplayCutout on the next insets pass; on older levels it reports no cutout.
 * GetCutoutMeasurement returns that same shared object, so its fields can change after a callback
 * whenever the listener is installed again.
 */
package com.obsatix.displaymode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class CutoutInsetsDetector {

	private Activity mTargetActivity;
	private CheckCutoutInsetsCallback mCallback;
	private CutoutInsets mCutoutInsets;
	/**
	 * The screen size is measured here, so the activity's window must already exist. The callback
	 * may run synchronously inside CheckCutout or later from an insets pass on the UI thread.
	 */
	public CutoutInsetsDetector(Activity activity, CheckCutoutInsetsCallback callback) {
    	this.mTargetActivity = activity;
		mCutoutInsets = new CutoutInsets(mTargetActivity.getWindow());
    	this.mCallback = callback;
    }

	public CutoutInsets GetCutoutMeasurement() {
		return mCutoutInsets;
	}

    /**
     * Every probe writes into the same mCutoutInsets before it returns. Values set by a probe that
     * returned false stay in place for later probes and for the callback, unless the platform
     * listener overwrites them.
     */
    public void CheckCutout() {
    	if (MatchVivo(mTargetActivity)) {
    		mCallback.OnChecked(true, "MatchVivo", mCutoutInsets);
    		return;
    	}
    	if (MatchHuawei(mTargetActivity)) {
    		mCallback.OnChecked(true, "MatchHuawei", mCutoutInsets);
			return;
		}
		if (MatchOppo(mTargetActivity)) {
			mCallback.OnChecked(true, "MatchOppo", mCutoutInsets);
			return;
		}
		if (MatchXiaomi(mTargetActivity)) {
			mCallback.OnChecked(true, "MatchXiaomi", mCutoutInsets);
			return;
		}
		MatchAndroidPlatform28(mTargetActivity, mCallback);
    }

	/**
	 * SystemProperties is reached by reflection because it is not public API. The default argument
	 * 0 makes a missing property read as "no notch". Any reflection failure is logged and counts
	 * as no match. Only the top inset is written.
	 */
	private boolean MatchXiaomi(Context context) {
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			//参数类型
			@SuppressWarnings("rawtypes")
			Class[] paramTypes = new Class[2];
			paramTypes[0] = String.class;
			paramTypes[1] = int.class;
			Method getInt = SystemProperties.getMethod("getInt", paramTypes);
			//参数
			Object[] params = new Object[2];
			params[0] = "ro.miui.notch";
			params[1] = 0;
			// getInt is static, so Method.invoke ignores the receiver argument; the boxed Integer
			// result is unboxed for the comparison.
			int hasNotchInScreen = (Integer) getInt.invoke(SystemProperties, params);
			if (hasNotchInScreen == 1) {
				// getIdentifier returns 0 when the framework has no such dimension, which is why
				// only a positive id is used and the fixed 85 pixels is the fallback.
				int resid = context.getResources().getIdentifier("notch_height", "dimen", "android");
				if (resid > 0) {
					mCutoutInsets.safeInsetTop = context.getResources().getDimensionPixelSize(resid);
				}
				else {
					mCutoutInsets.safeInsetTop = 85;
				}
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.e("MatchXiaomi", e.toString());
		}
		return false;
	}

	/**
	 * The vendor helper class is loaded through the context's class loader. Any exception,
	 * including a missing class or method, is logged and returns false. Only the top inset is
	 * changed.
	 */
	@TargetApi(9)
	public boolean MatchHuawei(Context context) {
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			if (null == HwNotchSizeUtil) {
				return false;
			}
			Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
			if (null == get) {
				return false;
			}
			boolean hasNotchInScreen = (boolean) get.invoke(HwNotchSizeUtil);
			if (!hasNotchInScreen) {
				return true;
			}
			get = HwNotchSizeUtil.getMethod("getNotchSize");
			int[] ret = (int[]) get.invoke(HwNotchSizeUtil);
			// The array must have at least two elements; the element at index 1 becomes the top
			// inset. A null or shorter array falls through to false.
			if (ret != null && ret.length >= 2) {
				mCutoutInsets.safeInsetTop = ret[1];
				return true;
			}
		} catch (Exception e) {
			Log.e("MatchHuawei", e.toString());
		}
		return false;
	}

	/**
	 * The two feature queries are independent: a notch sets a fixed 27-pixel top inset and rounded
	 * corners set a fixed 24-pixel bottom inset. The method returns true whenever both reflective
	 * calls succeed, even if neither feature is reported, and that stops CheckCutout from trying
	 * the later probes.
	 */
	@TargetApi(9)
	private boolean MatchVivo(Context context) {
		try {
			ClassLoader cl = context.getClassLoader();
			@SuppressWarnings("rawtypes")
			Class FtFeature = cl.loadClass("android.util.FtFeature");
			Method get = FtFeature.getMethod("isFeatureSupport", int.class);
			if (null == FtFeature) {
				return false;
			}
			boolean hasNotchInScreen = (boolean) get.invoke(FtFeature, 0x00000020);//VIVO_NOTCH; 是否有刘海屏
			boolean hasRoundInScreen = (boolean) get.invoke(FtFeature, 0x00000008);//VIVO_FILLET; 是否是圆角机型
			if (hasNotchInScreen) {
				mCutoutInsets.safeInsetTop = 27;
			}
			if (hasRoundInScreen) {
				mCutoutInsets.safeInsetBottom = 24;
			}
			return true;
		} catch (Exception e) {
			Log.e("MatchVivo", e.toString());
		}
		return false;
	}


	/**
	 * Asks the package manager for a system feature flag; when it is present, fixed insets of 80
	 * pixels at the top and 20 at the bottom are written into the shared measurement.
	 */
	public boolean MatchOppo(Context context) {
		try {
			boolean ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
			if (ret) {
				mCutoutInsets.safeInsetTop = 80;
				mCutoutInsets.safeInsetBottom = 20;
			}
		} catch (Exception e) {
			Log.e("MatchOppo", e.toString());
		}
		return false;
	}

	
    private static int getStatusBarHeight(Context context) {
    	int resid = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    	if(resid > 0) {
    		return context.getResources().getDimensionPixelSize(resid);
    	}
    	return 0;
    }


	/**
	 * Public so that DisplayModeHelper can arm the listener again after changing system bars. Each
	 * arming yields at most one callback, from the next insets pass.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	public void setOnApplyWindowInsetsListener(final View decorView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener(){

				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					// A null insets object is reported as no cutout, and the listener is left
					// installed for a later pass.
					if (null == insets) {
						mCallback.OnChecked(false, "null == windowInsets", mCutoutInsets);
						return insets;
					}
					DisplayCutout cutout = insets.getDisplayCutout();
					if (null == cutout) {
						mCallback.OnChecked(false, "null == cutout", mCutoutInsets);
					} else {
						// Both values replace anything a device-specific probe wrote, so the
						// platform cutout wins on this path.
						mCutoutInsets.safeInsetTop = cutout.getSafeInsetTop();
						mCutoutInsets.safeInsetBottom = cutout.getSafeInsetBottom();
						mCallback.OnChecked(true, "Match android platform28", mCutoutInsets);
					}
					// Only the first insets pass is needed
					decorView.setOnApplyWindowInsetsListener(null);
					return insets;
				}

			});
		}
	}

    /**
     * On levels below 28 the failure message carries the SDK number, and the callback still
     * receives the current insets: zero, or whatever a probe left behind.
     */
    private void MatchAndroidPlatform28(final Activity activity, final CheckCutoutInsetsCallback callback) {
    	final View decorView = activity.getWindow().getDecorView();
        if (null == decorView) {
        	callback.OnChecked(false, "MatchAndroidPlatform28 decorView=null:", mCutoutInsets);
        	return;
        }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			setOnApplyWindowInsetsListener(decorView);
		} else {
			callback.OnChecked(false, "android.os.Build.VERSION.SDK_INT<28, android.os.Build.VERSION.SDK_INT="+android.os.Build.VERSION.SDK_INT, mCutoutInsets);
		}
    }
    
}
