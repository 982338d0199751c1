/*
 * Holds the full screen size in pixels, read once at construction, and top and bottom safe insets
 * that the detector fills in later. The ratio getters divide those insets by the stored width.
 */
package com.obsatix.displaymode;

import android.util.DisplayMetrics;
import android.view.Window;

public class CutoutInsets {
    public float safeInsetTop;
    private float screenWidth;
    public float getScreenWidth() {
        return screenWidth;
    }

    private float screenHeight;
    public float getScreenHeight() {
        return screenHeight;
    }
    public float safeInsetBottom;

    public CutoutInsets(Window window) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the whole display without subtracting system decorations, so the
        // stored size is the physical screen.
        window.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public float GetSafeInsetTopHeightRatio() {
        return safeInsetTop/screenWidth;
    }

    public float GetSafeInsetBottomHeightRatio() {
        return safeInsetBottom/screenWidth;
    }

}
