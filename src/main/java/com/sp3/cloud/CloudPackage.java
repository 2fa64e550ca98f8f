/*
 * Registers the in-app ads and purchase modules with React Native, each built on the given
 * context, and supplies no view managers.
 */
package com.sp3.cloud;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates the cloud-gaming modules, whose constructors only this package can call.
 */
public class CloudPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.asList(new InAppAdsModule(reactContext), new InAppPurchaseModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // An empty list rather than null tells React Native that this package adds no views.
    return Collections.emptyList();
  }
}
