/*
 * Initializes the Audience Network SDK when JavaScript asks. The isInitialized check means
 * repeated calls do not initialize it again. The module is registered as "FacebookAds".
 */
package com.sp3;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class FacebookAdsModule extends ReactContextBaseJavaModule {
  FacebookAdsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void initializeAds() {
    if (!AudienceNetworkAds.isInitialized(getReactApplicationContext())) {
      AudienceNetworkAds
        .initialize(getReactApplicationContext());
    }
  }

  @Override
  public String getName()
  {
      return "FacebookAds";
  }
}
