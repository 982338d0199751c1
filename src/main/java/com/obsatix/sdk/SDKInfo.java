/*
 * Pairs an SDK kind with the loader that SdkManager initializes and notifies.
 */
package com.obsatix.sdk;

public class SDKInfo {
 public EnumSDKType sdkType;
 public ISdkLoader sdkLoader;

 public SDKInfo(EnumSDKType sdkType,
                ISdkLoader sdkLoader) {
  this.sdkType = sdkType;
  this.sdkLoader = sdkLoader;
 }
}
