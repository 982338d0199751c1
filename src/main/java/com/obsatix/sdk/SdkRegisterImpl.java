/*
 * Registers the Google loader as the only SDK entry.
 */
package com.obsatix.sdk;

public class SdkRegisterImpl extends SdkRegister {

    public void registSdks() {
        registSdk(new SDKInfo(EnumSDKType.Google, new GoogleSDKLoader()));
	}
}
