/*
 * Receives a cutout check's result: found or not, a message, the measured insets.
 */
package com.obsatix.displaymode;

public interface CheckCutoutInsetsCallback {
    void OnChecked(boolean hasCutout, String message, CutoutInsets measurement);
}
