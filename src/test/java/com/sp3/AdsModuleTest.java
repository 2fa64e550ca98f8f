/*
 * Drives the ads bridge modules through JS calls on a launched app and checks the events, promise
 * results and SDK state that come back. Each JS line gets 50 ms of app time after it. Events are
 * matched by prefix in the order they reached JS, so extra lines between them don't fail a test.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static com.sp3.JsLines.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.ads.AudienceNetworkAds;
import com.ironsource.mediationsdk.IronSource;
import com.sp3.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsModuleTest {
    /**
     * Prefix of every device event emitted to JS; each expectation appends the event name and its
     * JSON body.
     */
    private static final String EMIT = "js RCTDeviceEventEmitter.emit [\"";

    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        app = Host.launch();
    }

    @Test
    public void interstitialLoadsDisplaysWithItsNetworkAndCloses() throws Exception {
        // Load, query, show and query again: the last query must resolve false once the shown ad
        // has closed.
        play(50, "Ads.initializeSDK [25, true]", "Ads.preloadInterstitialAd [\"main\"]",
                "Ads.isInterstitialAdLoaded [\"main\"]", "Ads.displayInterstitialAd [\"main\"]",
                "Ads.isInterstitialAdLoaded [\"main\"]");
        assertInOrder(EMIT + "ADS_INTERSTITIAL_LOADED\",{}]",
                "resolve Ads.isInterstitialAdLoaded true",
                EMIT + "IMPRESSION_DATA_SUCCEED\",{\"impressionData\":{\"ab\":\"a\",\"adNetwork\":\"plain_network\"",
                EMIT + "ADS_INTERSTITIAL_DISPLAYED\",{\"network\":\"plain_network\"}]",
                EMIT + "ADS_INTERSTITIAL_CLOSED\",{}]",
                "resolve Ads.isInterstitialAdLoaded false");
        // The first initializeSDK argument, 25, becomes the mediation segment's age.
        assertEquals(25, IronSource.getSegment().getAge());
    }

    @Test
    public void rewardedIsAvailableAfterInitAndRewardsWithItsNetwork() throws Exception {
        // Here the reward event comes between the display and close events and names the ad
        // network.
        play(50, "Ads.initializeSDK [0, true]", "Ads.preloadRewardedAd [\"main\"]", "Ads.isRewardedAdLoaded [\"main\"]",
                "Ads.displayRewardedAd [\"main\"]");
        assertInOrder(EMIT + "ADS_REWARDED_LOADED\",{}]",
                "resolve Ads.isRewardedAdLoaded true",
                EMIT + "ADS_REWARDED_DISPLAYED\",{}]",
                EMIT + "ADS_REWARDED_SHOULD_REWARD\",{\"network\":\"plain_network\"}]",
                EMIT + "ADS_REWARDED_CLOSED\",{}]");
    }

    @Test
    public void adsLoadAndShowWithNoActivityAttached() throws Exception {
        play(50, "Ads.initializeSDK [25, true]");
        // With the activity paused, stopped and destroyed, loading and showing must still emit
        // their events.
        app.pause().stop().destroy();
        play(50, "Ads.preloadInterstitialAd [\"main\"]", "Ads.displayInterstitialAd [\"main\"]", "Ads.displayRewardedAd [\"main\"]");
        assertInOrder(EMIT + "ADS_INTERSTITIAL_LOADED\",{}]", EMIT + "ADS_INTERSTITIAL_DISPLAYED\"",
                EMIT + "ADS_REWARDED_SHOULD_REWARD\"");
    }

    @Test
    public void optOutSetsItsSegmentConsentAndMetadata() throws Exception {
        // A false second argument opts out: age 30 is dropped to -1, the segment is named optout,
        // consent is false and the device-ID opt-out metadata is set.
        play(50, "Ads.initializeSDK [30, false]");
        assertEquals("optout", IronSource.getSegment().getSegmentName());
        assertEquals(-1, IronSource.getSegment().getAge());
        assertEquals(Boolean.FALSE, IronSource.getConsent());
        assertEquals("true", IronSource.getMetaData("is_deviceid_optout"));
    }

    @Test
    public void displayBeforeLoadFails() throws Exception {
        play(50, "Ads.initializeSDK [25, true]", "Ads.displayInterstitialAd [\"main\"]");
        // Showing with nothing loaded is reported through the failed event carrying the SDK's
        // error text.
        assertInOrder(EMIT + "ADS_INTERSTITIAL_FAILED\",{\"error\":\"errorCode:509, errorMessage:No ads to show\"}]");
    }

    @Test
    public void audienceNetworkStartsOnceAndTwiceIsHarmless() throws Exception {
        play(50, "FacebookAds.initializeAds", "FacebookAds.initializeAds");
        // Under this test runner the Audience Network SDK stays uninitialized, and neither call
        // sends any line mentioning FacebookAds to JS.
        assertFalse(AudienceNetworkAds.isInitialized(Host.js().getContext()));
        assertEquals(Arrays.asList(), Host.js().lines().stream().filter(l -> l.contains("FacebookAds")).toList());
    }
}
