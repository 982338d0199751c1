package com.renbetor.vframework.vpay.googleBilling;

/**
 * The plug-in's own error codes, apart from BillingClient.BillingResponseCode's.
 */
public enum EnumGoogleIapErrCode {
    UnknowError(1000), IapDataError(1001), SERVICE_NotReady(1002);

    private final int mValue;

    EnumGoogleIapErrCode(int value) {
        mValue = value;
    }

    public int Value() {
        return mValue;
    }
}
