/*
 * Bridges the IronSource LevelPlay ad SDK to React Native JavaScript. JavaScript calls
 * initializeSDK, then the load, readiness and show methods, and SDK callbacks come back as named
 * device events. The two inner delegate classes turn interstitial and rewarded callbacks into
 * events through sendEvent, which emits on the static reactContext. The public network field is
 * shared state: onImpressionSuccess writes the latest impression's ad network, and the
 * interstitial-open and reward callbacks copy it into their event and then clear it. Listeners are
 * registered only inside initializeSDK, so no ad events reach JavaScript before it has run.
 */
package com.sp3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import javax.annotation.Nullable;

public class AdsModule extends ReactContextBaseJavaModule implements ImpressionDataListener {
  /**
   * Static and overwritten by every constructor call, so sendEvent always emits through the
   * context of the most recently constructed module.
   */
  private static ReactApplicationContext reactContext;
  
  /**
   * These values are the event names JavaScript subscribes to, so renaming one silently breaks the
   * matching JS listener.
   */
  public static final String EVENT_INTERSTITIAL_LOADED = "ADS_INTERSTITIAL_LOADED";
  public static final String EVENT_INTERSTITIAL_CLOSED = "ADS_INTERSTITIAL_CLOSED";
  public static final String EVENT_INTERSTITIAL_FAILED = "ADS_INTERSTITIAL_FAILED";
  public static final String EVENT_INTERSTITIAL_DISPLAYED = "ADS_INTERSTITIAL_DISPLAYED";
  public static final String EVENT_INTERSTITIAL_CLICKED = "ADS_INTERSTITIAL_CLICKED";
  public static final String EVENT_REWARDED_LOADED = "ADS_REWARDED_LOADED";
  public static final String EVENT_REWARDED_FAILED = "ADS_REWARDED_FAILED";
  public static final String EVENT_REWARDED_SHOULD_REWARD = "ADS_REWARDED_SHOULD_REWARD";
  public static final String EVENT_REWARDED_CLOSED = "ADS_REWARDED_CLOSED";
  public static final String EVENT_REWARDED_DISPLAYED = "ADS_REWARDED_DISPLAYED";
  public static final String EVENT_REWARDED_CLICKED = "ADS_REWARDED_CLICKED";
  public static final String EVENT_IMPRESSION_SUCCEED = "IMPRESSION_DATA_SUCCEED";

  AdsModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  /**
   * Keeps an explicit parent reference and reads and clears parent.network, so it must be built
   * with the module that receives impression callbacks.
   */
  class InterstitialDelegate implements LevelPlayInterstitialListener {
    private final AdsModule parent;

    public InterstitialDelegate(AdsModule parent) {
      this.parent = parent;
    }
    @Override
    public void onAdReady(AdInfo adInfo) {
      parent.sendEvent(EVENT_INTERSTITIAL_LOADED, Arguments.createMap());
    }

    @Override
    public void onAdLoadFailed(IronSourceError error) {
      WritableMap params = Arguments.createMap();
      // Load failures and show failures both emit EVENT_INTERSTITIAL_FAILED with the error text
      // under "error", so JavaScript cannot tell them apart by event name.
      params.putString("error", error.toString());
      parent.sendEvent(EVENT_INTERSTITIAL_FAILED, params);
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
      WritableMap params = Arguments.createMap();
      // The network comes from the impression callback. Clearing it afterwards means a second open
      // with no new impression reports "" instead of repeating the old network.
      params.putString("network", parent.network);
      parent.sendEvent(EVENT_INTERSTITIAL_DISPLAYED, params);
      parent.network = "";
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
      parent.sendEvent(EVENT_INTERSTITIAL_CLOSED, Arguments.createMap());
    }

    /**
     * Emits nothing; JavaScript learns of a shown interstitial only from onAdOpened.
     */
    @Override
    public void onAdShowSucceeded(AdInfo adInfo) {

    }

    @Override
    public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
      WritableMap params = Arguments.createMap();
      params.putString("error", error.toString());
      parent.sendEvent(EVENT_INTERSTITIAL_FAILED, params);
    }

    @Override
    public void onAdClicked(AdInfo adInfo) {
      parent.sendEvent(EVENT_INTERSTITIAL_CLICKED, Arguments.createMap());
    }
  }

  class RewardedDelegate implements LevelPlayRewardedVideoListener {
    private final AdsModule parent;

    public RewardedDelegate(AdsModule parent) {
      this.parent = parent;
    }

    public void onAdAvailable(AdInfo adInfo) {
      parent.sendEvent(EVENT_REWARDED_LOADED, Arguments.createMap());
    }

    /**
     * Emits nothing, so JavaScript gets no event when a rewarded ad stops being available.
     */
    public void onAdUnavailable() {}

    public void onAdOpened(AdInfo adInfo) {
      parent.sendEvent(EVENT_REWARDED_DISPLAYED, Arguments.createMap());
    }

    public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
      WritableMap params = Arguments.createMap();
      params.putString("error", error.toString());
      parent.sendEvent(EVENT_REWARDED_FAILED, params);
    }

    public void onAdClicked(Placement placement, AdInfo adInfo) {
      parent.sendEvent(EVENT_REWARDED_CLICKED, Arguments.createMap());
    }

    public void onAdRewarded(Placement placement, AdInfo adInfo) {
      WritableMap params = Arguments.createMap();
      // The network is attached to the reward event rather than the displayed event, and it is
      // cleared the same way as for interstitials.
      params.putString("network", parent.network);
      parent.sendEvent(EVENT_REWARDED_SHOULD_REWARD, params);
      parent.network = "";
    }

    public void onAdClosed(AdInfo adInfo) {
      parent.sendEvent(EVENT_REWARDED_CLOSED, Arguments.createMap());
    }
  }

  /**
   * params may be null; it is passed straight to the emitter along with the event name.
   */
  public void sendEvent(String eventName, @Nullable WritableMap params) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * All SDK setup is posted to the main looper and runs later, after this method returns. When
   * trackingEnabled is true, age must be non-null because age > 0 unboxes it.
   */
  private void initializeSdk(Activity activity, Double age, boolean trackingEnabled) {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      Runnable runnable = () -> {
        if (trackingEnabled) {
          // An age of 25.7 sets a segment age of 25. An age of 0 or below sets no segment at all.
          if (age > 0) {
              IronSourceSegment segment = new IronSourceSegment();
              segment.setAge(age.intValue());
              IronSource.setSegment(segment);
          }
        } else {
          // The opt-out path ignores age and sets an "optout" segment, withholds consent and sets
          // device-id opt-out metadata before init runs.
          IronSourceSegment segment = new IronSourceSegment();
          segment.setSegmentName("optout");
          IronSource.setSegment(segment);
          IronSource.setConsent(false);
          IronSource.setMetaData("is_deviceid_optout", "true");
        }
        // The listeners are registered before init, and each call creates new delegate instances.
        IronSource.setLevelPlayInterstitialListener(new InterstitialDelegate(this));
        IronSource.setLevelPlayRewardedVideoListener(new RewardedDelegate(this));
        IronSource.addImpressionDataListener(this);
        // The completion callback is empty, so JavaScript is never told when initialization
        // finishes.
        IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY", new InitializationListener() {
          @Override
          public void onInitializationComplete() {
          }
        });
      };
      mainHandler.post(runnable);
  }

  @ReactMethod
  public void initializeSDK(Double age, boolean trackingEnabled) {
    // getCurrentActivity returns null while no activity is attached, and that null is passed on to
    // init unchanged.
    initializeSdk(getCurrentActivity(), age, trackingEnabled);
  }

  @ReactMethod
  public void preloadInterstitialAd(String placement) {
    Runnable runnable = () -> IronSource.loadInterstitial();
    // The main thread is reached without the activity, which is null while none is attached.
    UiThreadUtil.runOnUiThread(runnable);
  }

  @ReactMethod
  public void preloadRewardedAd(String placement) {}

  @ReactMethod
  public void isInterstitialAdLoaded(String placement, Promise promise) {
    // Resolves synchronously with the SDK's boolean readiness flag, on the bridge thread rather
    // than the UI thread.
    promise.resolve(IronSource.isInterstitialReady());
  }

  @ReactMethod
  public void isRewardedAdLoaded(String placement, Promise promise) {
    promise.resolve(IronSource.isRewardedVideoAvailable());
  }

  @ReactMethod
  public void displayInterstitialAd(String placement) {
    // The show is posted to the UI thread. Its outcome arrives only through the interstitial
    // delegate's events.
    UiThreadUtil.runOnUiThread(() -> IronSource.showInterstitial());
  }

  @ReactMethod
  public void displayRewardedAd(String placement) {
    UiThreadUtil.runOnUiThread(() -> IronSource.showRewardedVideo());
  }
  /**
   * Holds the ad network of the last impression until an interstitial open or a reward reads and
   * resets it. It is null until the first impression arrives.
   */
  public String network; 
  @Override
  public void onImpressionSuccess(ImpressionData impressionData) {
      // This is set before the try block, so the network is recorded even if building the map
      // below throws.
      network = impressionData.getAdNetwork();
      try {
        WritableMap impressionMap = Arguments.createMap();
        impressionMap.putString("ab", impressionData.getAb());
        impressionMap.putString("adNetwork", impressionData.getAdNetwork());
        impressionMap.putString("adUnit", impressionData.getAdUnit());
        impressionMap.putString("auctionId", impressionData.getAuctionId());
        impressionMap.putString("country", impressionData.getCountry());
        impressionMap.putString("instanceId", impressionData.getInstanceId());
        impressionMap.putString("instanceName", impressionData.getInstanceName());
        // Revenue values go in as doubles. Any exception while building the map is swallowed, so
        // no impression event is sent but network stays set.
        impressionMap.putDouble("lifetimeRevenue", impressionData.getLifetimeRevenue());
        impressionMap.putString("placement", impressionData.getPlacement());
        impressionMap.putString("precision", impressionData.getPrecision());
        impressionMap.putDouble("revenue", impressionData.getRevenue());

        WritableMap params = Arguments.createMap();
        params.putMap("impressionData", impressionMap);

        sendEvent(EVENT_IMPRESSION_SUCCEED, params);
      } catch(Exception e){}
  }

  @Override
  public String getName() {
      // JavaScript finds this module under the name "Ads".
      return "Ads";
  }
}
