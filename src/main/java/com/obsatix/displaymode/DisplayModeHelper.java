/*
 * Prepares an activity for full-screen drawing into the display cutout, shows or hides system bars
 * on request, and passes cutout measurements to native code. Initialize must run first: it stores
 * the activity in a static field, lays the window out into short-edge cutouts, and starts a
 * detector whose callback hands the insets and screen size to GameActivity.nativeRefreshDisplay.
 * The other methods depend on that static state, and bar changes are posted to the UI thread and
 * branch on API 30.
 */
package com.obsatix.displaymode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.obsatix.notifylib.GameActivity;

import java.util.ArrayList;
import java.util.List;

public class DisplayModeHelper {

	/**
	 * Only the first call takes effect; later calls return at once, even with a different
	 * activity. The window attributes are updated before the cutout check starts.
	 */
	public static void Initialize(Activity activity){
		if (sTargetActivity != null) {
			return;
		}

		sTargetActivity = activity;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			DebugGlobalLayout_Android_30();
		} else {
			DebugGlobalLayout_Android_11_29();
		}

		View decorView = sTargetActivity.getWindow().getDecorView();
		// The list covers the decor view itself and every descendant, and each one loses its
		// system UI visibility listener.
		List<View> children = GetViewChildren(decorView);
		for (int i = 0; i < children.size(); i++) {
			View child = children.get(i);
			child.setOnSystemUiVisibilityChangeListener(null);
		}
		UseCutoutArea();

		sCutoutDetector = new CutoutInsetsDetector(sTargetActivity, new CheckCutoutInsetsCallback() {
			@Override
			public void OnChecked(boolean hasCutout, String message, CutoutInsets measurement) {
				// The float pixel values are truncated to int. On API 30 this may run again each
				// time bar visibility changes, because the detector listener is armed again then.
				GameActivity.nativeRefreshDisplay((int)measurement.safeInsetTop, (int)measurement.safeInsetBottom,
						(int)measurement.getScreenWidth(), (int)measurement.getScreenHeight());
			}
		});
		sCutoutDetector.CheckCutout();
	}

	/**
	 * Callable from any thread because the work is posted with runOnUiThread. It does nothing
	 * before Initialize, and the log line below can print before the posted work runs.
	 */
	public static void SetNavigationBarVisible(final boolean navigationBarVisible) {
		if (null != sTargetActivity) {
			sTargetActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					int sdkVersion = Build.VERSION.SDK_INT;
					Log.d("DisplayModeHelper", "SetNavigationBarVisible:" + navigationBarVisible + " SDK:" + sdkVersion);
					if (sdkVersion >= Build.VERSION_CODES.R) {
						SetNavigationBarVisible_Android_30(navigationBarVisible);
					} else {
						SetNavigationBarVisible_Android_11_29(navigationBarVisible);
					}
				}

			});
			Log.d("DisplayModeHelper", "SetNavigationBarVisible:" + navigationBarVisible);
		}
	}

	/**
	 * Needs Initialize to have run first. Before any probe or listener has set the insets, the
	 * fields are still 0, so the ratio is 0.
	 */
	public static float GetSafeInsetTopHeightRatio() {
		return sCutoutDetector.GetCutoutMeasurement().GetSafeInsetTopHeightRatio();
	}

	public static float GetSafeInsetBottomHeightRatio() {
		return sCutoutDetector.GetCutoutMeasurement().GetSafeInsetBottomHeightRatio();
	}

	public static int GetSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	public static String GetManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String GetBrand() {
		return Build.BRAND;
	}

	/**
	 * The fullscreen window flag and the two fullscreen UI bits are applied for either argument.
	 * The argument only clears or sets the three navigation bits, and every other existing
	 * visibility bit is kept.
	 */
	private static void SetNavigationBarVisible_Android_11_29(boolean navigationBarVisible) {
		Window window = sTargetActivity.getWindow();
		View decorView = window.getDecorView();

		int systemUiVisibility = decorView.getSystemUiVisibility();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if (navigationBarVisible) {
			systemUiVisibility = systemUiVisibility & (~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			systemUiVisibility = systemUiVisibility & (~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			systemUiVisibility = systemUiVisibility & (~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		decorView.setSystemUiVisibility(systemUiVisibility);
	}

	/**
	 * Arms the detector listener again first, so the insets pass caused by these changes
	 * re-measures and refreshes native code. Visible still hides the status and caption bars and
	 * makes the decor fit system windows. Hidden hides all system bars, lets a swipe reveal them
	 * briefly and draws edge to edge.
	 */
	@TargetApi(30)
	private static void SetNavigationBarVisible_Android_30(boolean navigationBarVisible) {
		Window window = sTargetActivity.getWindow();
		WindowInsetsController insetsController = window.getInsetsController();
		sCutoutDetector.setOnApplyWindowInsetsListener(window.getDecorView());
		if (navigationBarVisible) {
			insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.captionBar());
			insetsController.show(WindowInsets.Type.navigationBars());
			window.setDecorFitsSystemWindows(true);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			insetsController.hide(WindowInsets.Type.systemBars());
			insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			window.setDecorFitsSystemWindows(false);
		}
	}

	/**
	 * Short-edge cutout mode exists only from API 28. setAttributes is called on every level so
	 * that the window applies the attributes again.
	 */
	private static void UseCutoutArea() {
		Window window = sTargetActivity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		window.setAttributes(lp);
	}

	@TargetApi(30)
	private static void DebugGlobalLayout_Android_30() {
		Window window = sTargetActivity.getWindow();
		WindowInsetsController insetsController = window.getInsetsController();
		insetsController.addOnControllableInsetsChangedListener(new WindowInsetsController.OnControllableInsetsChangedListener(){

			@Override
			public void onControllableInsetsChanged(WindowInsetsController controller, int typeMask) {
			}

		});
	}

	private static void DebugGlobalLayout_Android_11_29() {
		View decorView = sTargetActivity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@TargetApi(30)
			@Override
			public void onGlobalLayout() {
			}

		});
	}

	/**
	 * Depth-first pre-order: each view is added before its children, and the recursion depth
	 * equals the depth of the view tree.
	 */
	private static void GatherChildren(View v, List<View> arrayList) {
		arrayList.add(v);
		if (v instanceof ViewGroup == false) {
			return;
		}
		ViewGroup viewGroup = (ViewGroup)v;
		for (int i=0; i<viewGroup.getChildCount(); i++) {
			GatherChildren(viewGroup.getChildAt(i), arrayList);
		}
	}

	private static List<View> GetViewChildren(View v) {
		List<View> arrayList = new ArrayList<View>();
		GatherChildren(v, arrayList);
		return arrayList;
	}

	/**
	 * Set once by Initialize and kept for the life of the process; every other static method reads
	 * it.
	 */
	private static Activity sTargetActivity = null;

	private static CutoutInsetsDetector sCutoutDetector;
	
}
