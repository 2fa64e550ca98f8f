/*
 * Hands React Native the app's native modules, each built on the given application context, plus
 * one view manager for the YouTube music player.
 */
package com.sp3;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates the app's native modules and its view manager for React Native.
 */
public class Sp3Package implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new instance of each module is made on every call, and Arrays.asList gives a fixed-size
    // list, so nothing can be added to it later.
    return Arrays.asList(
        new KeyboardModule(reactContext),
        new DeviceTrackingInfoModule(reactContext),
        new FacebookAdsModule(reactContext),
        new AdsModule(reactContext),
        new FacebookSocialModule(reactContext),
        new SharingShortcutsModule(reactContext),
        new RNCryptoSound(reactContext),
        new RNEmojiFont(reactContext),
        new SpotifyMusicPlayerModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.singletonList(new YouTubeMusicPlayerViewManager(reactContext));
  }
}
