// Stand-in for the ironSource mediation SDK and its ad network, which no machine here reaches: only
// the members the app calls, serving a plain in-process ad.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Loads, shows and reports ads on the main thread, as the SDK calls its listeners. */
public final class IronSource {
    public static final String NETWORK = "plain_network";

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final List<ImpressionDataListener> impressionListeners = new ArrayList<>();
    private static final Map<String, String> metaData = new HashMap<>();
    private static LevelPlayInterstitialListener interstitialListener;
    private static LevelPlayRewardedVideoListener rewardedListener;
    private static IronSourceSegment segment;
    private static Boolean consent;
    private static boolean initialized, interstitialReady, rewardedAvailable, resumed;

    private IronSource() {}

    public static void init(Activity activity, String appKey, InitializationListener listener) {
        // Init always succeeds here without reaching any server, and a rewarded video becomes
        // available at once.
        main.post(() -> {
            initialized = true;
            listener.onInitializationComplete();
            rewardedAvailable = true;
            if (rewardedListener != null) rewardedListener.onAdAvailable(new AdInfo("rewarded_video"));
        });
    }

    public static void loadInterstitial() {
        main.post(() -> {
            if (!initialized) {
                interstitialListener.onAdLoadFailed(new IronSourceError(IronSourceError.ERROR_CODE_INIT_FAILED, "SDK not initialized"));
                return;
            }
            // Once init has run, every load is ready at once; no ad here fails to fill.
            interstitialReady = true;
            interstitialListener.onAdReady(new AdInfo("interstitial"));
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedAvailable;
    }

    public static void showInterstitial() {
        AdInfo adInfo = new AdInfo("interstitial");
        if (!interstitialReady) {
            interstitialListener.onAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"), adInfo);
            return;
        }
        interstitialReady = false;
        // No ad screen is shown: open, show and close all run within this call, where the SDK
        // closes an ad only when the user dismisses it.
        reportImpression(adInfo);
        interstitialListener.onAdOpened(adInfo);
        interstitialListener.onAdShowSucceeded(adInfo);
        interstitialListener.onAdClosed(adInfo);
    }

    public static void showRewardedVideo() {
        AdInfo adInfo = new AdInfo("rewarded_video");
        if (!rewardedAvailable) {
            rewardedListener.onAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"), adInfo);
            return;
        }
        // After one show the rewarded video stays unavailable, as nothing here loads the next one
        // the way the SDK does on its own.
        rewardedAvailable = false;
        reportImpression(adInfo);
        rewardedListener.onAdOpened(adInfo);
        rewardedListener.onAdRewarded(new Placement(), adInfo);
        rewardedListener.onAdClosed(adInfo);
        rewardedListener.onAdUnavailable();
    }

    private static void reportImpression(AdInfo adInfo) {
        // Revenue is a fixed 0.01 for every impression.
        ImpressionData data = new ImpressionData(adInfo.getAdUnit(), NETWORK, 0.01, segment == null ? null : segment.getSegmentName());
        for (ImpressionDataListener listener : impressionListeners) listener.onImpressionSuccess(data);
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    public static void setSegment(IronSourceSegment newSegment) {
        segment = newSegment;
    }

    public static IronSourceSegment getSegment() {
        return segment;
    }

    public static void setConsent(boolean given) {
        consent = given;
    }

    public static Boolean getConsent() {
        return consent;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static String getMetaData(String key) {
        return metaData.get(key);
    }

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }

    public static boolean isResumed() {
        return resumed;
    }
}
