/*
 * Bridges JavaScript calls to the cloud-gaming in-app ad library for interstitial and rewarded
 * ads. Apart from the two loaded-state queries, results come back as device events rather than
 * promise values. Each preload or display method posts its work to the main thread, builds a
 * callback and sends a load or show request whose JSON body holds only the placement ID. A
 * successful load stores the returned JSON in the map for that ad type, keyed by placement ID. A
 * display result removes that entry whether the show succeeded or failed, so the loaded queries
 * answer true only between a successful load and the next display result for that placement.
 */
package com.sp3.cloud;

import android.util.Log;

import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppAdLibrary;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every bridged method returns void except the two loaded queries, which resolve a promise with a
 * boolean and never reject it.
 */
public class InAppAdsModule extends ReactContextBaseJavaModule {
    /**
     * Prefix used as the Android log tag for every Log.d call in this module.
     */
    private static final String TAG = "[InAppAdsModule]";

    // interstitial ad events
    public static final String EVENT_INTERSTITIAL_LOADED = "ADS_INTERSTITIAL_LOADED";
    /**
     * Sent with placementID and the library's error type when a preload fails.
     */
    public static final String EVENT_INTERSTITIAL_FAILED = "ADS_INTERSTITIAL_FAILED";
    public static final String EVENT_INTERSTITIAL_DISPLAYED = "ADS_INTERSTITIAL_DISPLAYED";
    public static final String EVENT_INTERSTITIAL_CLICKED = "ADS_INTERSTITIAL_CLICKED";
    /**
     * Sent both when a display request fails, with an error field, and after a successful rewarded
     * display, without one.
     */
    public static final String EVENT_INTERSTITIAL_CLOSED = "ADS_INTERSTITIAL_CLOSED";

    // rewarded ad events
    public static final String EVENT_REWARDED_LOADED = "ADS_REWARDED_LOADED";
    public static final String EVENT_REWARDED_FAILED = "ADS_REWARDED_FAILED";
    public static final String EVENT_REWARDED_DISPLAYED = "ADS_REWARDED_DISPLAYED";
    public static final String EVENT_REWARDED_CLICKED = "ADS_REWARDED_CLICKED";
    public static final String EVENT_REWARDED_CLOSED = "ADS_REWARDED_CLOSED";
    /**
     * Sent on a successful rewarded display, with the raw response, before the matching CLOSED
     * event.
     */
    public static final String EVENT_REWARDED_SHOULD_REWARD = "ADS_REWARDED_SHOULD_REWARD";

    /**
     * Used both to reach the JavaScript event emitter and as the context argument for every ad
     * library call.
     */
    private ReactApplicationContext reactContext;
    // loaded ads are tracked locally, per placement ID
    // The ad library's callbacks write these on its own thread while JavaScript reads them.
    private Map<String, JSONObject> interstitialAdsLoad = Collections.synchronizedMap(new HashMap<>());
    /**
     * A later successful load for the same placement replaces the stored response; only display
     * callbacks remove entries.
     */
    private Map<String, JSONObject> rewardedVideoAdsLoad = Collections.synchronizedMap(new HashMap<>());

    /**
     * Package-private, so only code in com.sp3.cloud can create the module.
     */
    InAppAdsModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "RNFBCGInAppAds";
    }

    /**
     * Returns at once without using either argument.
     */
    @ReactMethod
    public void initializeSDK(Double zoneID, boolean testMode) {
    }

    /**
     * A null params value is passed through as-is.
     */
    private void sendEvent(final String eventName, @Nullable WritableMap params) {
        // Listeners subscribed through DeviceEventEmitter to eventName receive params as a plain
        // object.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void preloadInterstitialAd(final String placementId) {
        // The main thread is reached without the activity, so this works while none is attached,
        // for example when the app is in the background.
        UiThreadUtil.runOnUiThread(() -> {
            // A null response emits nothing, and so does a response with neither an error nor a
            // JSON body, so JavaScript then sees neither LOADED nor FAILED.
            DaemonRequest.Callback daemonCallbackJava = response -> {
                if (response != null) {
                    // The error is checked first, so a response carrying both an error and a body
                    // counts as a failure and is not stored.
                    if (response.getError() != null) {
                        // handle error here
                        Log.d(TAG, "preloadInterstitialAd error " + response.getError().toString());
                        WritableMap params = Arguments.createMap();
                        params.putString("placementID", placementId);
                        params.putString("error", response.getError().getErrorType());
                        sendEvent(InAppAdsModule.EVENT_INTERSTITIAL_FAILED, params);
                     }else if (response.getJSONObject() != null){
                        // handle success here
                        Log.d(TAG, "preloadInterstitialAd success " + response.getJSONObject().toString());
                        // Stored before the event is emitted, so a LOADED handler that calls
                        // isInterstitialAdLoaded already gets true.
                        InAppAdsModule.this.interstitialAdsLoad.put(placementId, response.getJSONObject());
                        WritableMap params = Arguments.createMap();
                        params.putString("placementID", placementId);
                        // rawData is the response as JSON text, which JavaScript must parse
                        // itself.
                        params.putString("rawData", response.getJSONObject().toString());
                        sendEvent(InAppAdsModule.EVENT_INTERSTITIAL_LOADED, params);
                     }
                }
            };

            try {
                // JSONObject.put declares the checked JSONException, so the catch is required; if
                // it were thrown, no request would be sent and no event would follow.
                InAppAdLibrary.loadInterstitialAd(reactContext, new JSONObject().put("placementID", placementId), daemonCallbackJava);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @ReactMethod
    public void isInterstitialAdLoaded(String placementId, Promise promise) {

        // Because only non-null bodies are stored, a null lookup means either the placement was
        // never loaded or its last display result has already arrived.
        if(InAppAdsModule.this.interstitialAdsLoad.get(placementId) != null){
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void displayInterstitialAd(final String placementId) {
        // Like preload, this needs no current activity.
        UiThreadUtil.runOnUiThread(() -> {
            DaemonRequest.Callback daemonCallbackJava = response -> {
                if (response != null) {
                    if (response.getError() != null) {
                        // handle error here
                        Log.d(TAG, "displayInterstitialAd error " + response.getError().getErrorType());
                        
                        WritableMap params = Arguments.createMap();
                        params.putString("placementID", placementId);
                        params.putString("error", response.getError().getErrorType());
                        // A failed show is reported as CLOSED, not FAILED, so listeners tell it
                        // apart from a normal close by the error field.
                        sendEvent(InAppAdsModule.EVENT_INTERSTITIAL_CLOSED, params);
                        // The entry is dropped on failure too, so the placement must be preloaded
                        // again before isInterstitialAdLoaded returns true.
                        InAppAdsModule.this.interstitialAdsLoad.remove(placementId);
                     }else if (response.getJSONObject() != null){
                        // handle success here
                        Log.d(TAG, "displayInterstitialAd success " + response.getJSONObject().toString());
                        WritableMap params = Arguments.createMap();
                        params.putString("placementID", placementId);
                        params.putString("rawData", response.getJSONObject().toString());
                        sendEvent(InAppAdsModule.EVENT_INTERSTITIAL_DISPLAYED, params);
                        // Removed after the event, so a DISPLAYED handler that queries the loaded
                        // state still gets true.
                        InAppAdsModule.this.interstitialAdsLoad.remove(placementId);
                     }
                }
            };

            try {
                InAppAdLibrary.showInterstitialAd(reactContext, new JSONObject().put("placementID", placementId), daemonCallbackJava);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @ReactMethod
    public void preloadRewardedAd(final String placementId) {
        // Follows the same flow as the interstitial preload, but calls the rewarded-video loader
        // and records into rewardedVideoAdsLoad.
        UiThreadUtil.runOnUiThread(() -> {
            DaemonRequest.Callback daemonCallbackJava = response -> {
                if (response != null) {
                    if (response.getError() != null) {
                        // handle error here
                        Log.d(TAG, "rewardedVideoAdsLoad error " + response.getError().getErrorType());
                        WritableMap params = Arguments.createMap();
                        params.putString("placementID", placementId);
                        params.putString("error", response.getError().getErrorType());
                        sendEvent(InAppAdsModule.EVENT_REWARDED_FAILED, params);
                     }else if (response.getJSONObject() != null){
                        // handle success here
                        Log.d(TAG, "rewardedVideoAdsLoad success " + response.getJSONObject().toString());
                        // Same ordering as the interstitial path: stored first, so a LOADED
                        // handler already sees the placement as loaded.
                        InAppAdsModule.this.rewardedVideoAdsLoad.put(placementId, response.getJSONObject());
                        WritableMap params = Arguments.createMap();
                        params.putString("placementID", placementId);
                        params.putString("rawData", response.getJSONObject().toString());
                        sendEvent(InAppAdsModule.EVENT_REWARDED_LOADED, params);
                     }
                }
            };

            try {
                InAppAdLibrary.loadRewardedVideo(reactContext, new JSONObject().put("placementID", placementId), daemonCallbackJava);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @ReactMethod
    public void isRewardedAdLoaded(String placementId, Promise promise) {
        // Same lookup as the interstitial query, against the rewarded map.
        if(InAppAdsModule.this.rewardedVideoAdsLoad.get(placementId) != null){
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void displayRewardedAd(final String placementId) {
        UiThreadUtil.runOnUiThread(() -> {
            DaemonRequest.Callback daemonCallbackJava = response -> {
                if (response != null) {
                    if (response.getError() != null) {
                        // handle error here
                        Log.d(TAG, "displayRewardedAd error " + response.getError().getErrorType());
                        WritableMap params = Arguments.createMap();
                        params.putString("placementID", placementId);
                        params.putString("error", response.getError().getErrorType());
                        // A failed rewarded show emits only CLOSED with the error; SHOULD_REWARD
                        // is not sent.
                        sendEvent(InAppAdsModule.EVENT_REWARDED_CLOSED, params);
                        InAppAdsModule.this.rewardedVideoAdsLoad.remove(placementId);
                     }else if (response.getJSONObject() != null){
                        // handle success here
                        Log.d(TAG, "displayRewardedAd success " + response.getJSONObject().toString());
                        WritableMap params = Arguments.createMap();
                        params.putString("placementID", placementId);
                        params.putString("rawData", response.getJSONObject().toString());
                        // Emitted before CLOSED, so listeners can grant the reward before the
                        // close handler runs.
                        sendEvent(InAppAdsModule.EVENT_REWARDED_SHOULD_REWARD, params);
                        // CLOSED carries the placementID, as on the error path.
                        WritableMap closedParams = Arguments.createMap();
                        closedParams.putString("placementID", placementId);
                        // A fresh map is built because a native map passed to emit is consumed by
                        // the bridge and cannot be sent a second time.
                        sendEvent(InAppAdsModule.EVENT_REWARDED_CLOSED, closedParams);
                        // Removed on both the success and the error path, as for interstitials.
                        InAppAdsModule.this.rewardedVideoAdsLoad.remove(placementId);
                     }
                }
            };

            try {
                // The request body and exception handling match the other three ad calls.
                InAppAdLibrary.showRewardedVideo(reactContext, new JSONObject().put("placementID", placementId), daemonCallbackJava);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
