/*
 * Supplies the app's single React Native host and starts it when the process starts. The host
 * turns off developer support, loads the JS bundle from the "index" entry module, enables Hermes
 * and keeps the new architecture off through one constant. onCreate prepares native library
 * loading first and then hands the host's instance manager to Flipper.
 */
package com.sp3;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.sp3.cloud.CloudPackage;
import com.zoontek.rnbootsplash.RNBootSplashPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
  // There is no generated BuildConfig, so its flags are plain values here.
  private static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;

  /**
   * Created once with the Application and returned by every getReactNativeHost call, so all
   * callers share one host.
   */
  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // The packages that autolinking would list, then the app's own.
          return Arrays.asList(
              new MainReactPackage(),
              new RNBootSplashPackage(),
              new Sp3Package(),
              new CloudPackage());
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return true;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // SoLoader must be initialized before any React Native native library loads, so it comes right
    // after super.onCreate.
    SoLoader.init(this, /* native exopackage */ false);
    if (IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load();
    }
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
