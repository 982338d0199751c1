package com.obsatix.displaymode;

public interface CheckCutoutInsetsCallback {
    void OnChecked(boolean hascutout, String message, CutoutInsets measurement);
}
