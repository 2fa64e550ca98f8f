/*
 * Checks what the cloud-gaming ad and purchase modules report to JS when the CloudDaemon receiver
 * answers their requests. Each test sends module calls, then looks for the events emitted through
 * RCTDeviceEventEmitter and for the resolve and reject lines JsSide records for promises. A
 * purchase is refused unless the test has marked its product paid. The daemon's refusals are
 * expected back as an event's error type and as a rejection's message.
 */
package com.sp3.cloud;

import static com.sp3.JsLines.assertInOrder;
import static com.sp3.JsLines.count;
import static com.sp3.JsLines.play;
import static org.junit.Assert.assertEquals;

import com.facebook.gamingservices.cloudgaming.DaemonReceiver;
import com.sp3.MainActivity;
import com.sp3.host.CloudDaemon;
import com.sp3.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CloudGamingTest {
    /**
     * Start of each device event line, up to the quoted event name.
     */
    private static final String EMIT = "js RCTDeviceEventEmitter.emit [\"";

    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        // The SDK keeps its response receiver in a static that outlives each test's app.
        ReflectionHelpers.setStaticField(DaemonReceiver.class, "single_instance", null);
        app = Host.launch();
    }

    @Test
    public void interstitialLoadsAndDisplaysForItsPlacement() throws Exception {
        // The second isInterstitialAdLoaded follows the display and is expected to resolve false,
        // where the first one resolved true.
        play(200, "RNFBCGInAppAds.preloadInterstitialAd [\"level_end\"]", "RNFBCGInAppAds.isInterstitialAdLoaded [\"level_end\"]",
                "RNFBCGInAppAds.displayInterstitialAd [\"level_end\"]", "RNFBCGInAppAds.isInterstitialAdLoaded [\"level_end\"]");
        assertInOrder(EMIT + "ADS_INTERSTITIAL_LOADED\",{\"placementID\":\"level_end\"",
                "resolve RNFBCGInAppAds.isInterstitialAdLoaded true",
                EMIT + "ADS_INTERSTITIAL_DISPLAYED\",{\"placementID\":\"level_end\"",
                "resolve RNFBCGInAppAds.isInterstitialAdLoaded false");
    }

    @Test
    public void rewardedLoadsRewardsAndClosesForItsPlacementWithNoActivityAttached() throws Exception {
        // The activity is paused, stopped and destroyed first, so the rewarded ad must load,
        // reward and close with no activity attached.
        app.pause().stop().destroy();
        play(200, "RNFBCGInAppAds.preloadRewardedAd [\"extra_life\"]", "RNFBCGInAppAds.displayRewardedAd [\"extra_life\"]");
        assertInOrder(EMIT + "ADS_REWARDED_LOADED\",{\"placementID\":\"extra_life\"",
                EMIT + "ADS_REWARDED_SHOULD_REWARD\",{\"placementID\":\"extra_life\"",
                EMIT + "ADS_REWARDED_CLOSED\",{\"placementID\":\"extra_life\"}]");
    }

    @Test
    public void purchaseFromTheCatalogIsRefusedUnpaid() throws Exception {
        // coins_100 is in the catalog but is not marked paid, so the daemon refuses with
        // PAYMENT_NOT_MADE. That type reaches the purchase-error event, and JsSide records the
        // rejection as its code, error, followed by the daemon's message.
        play(200, "RNFBCGInAppPurchase.initConnection", "RNFBCGInAppPurchase.getProducts [[\"coins_100\"]]",
                "RNFBCGInAppPurchase.requestPurchase [\"coins_100\"]");
        assertInOrder("resolve RNFBCGInAppPurchase.initConnection true",
                "resolve RNFBCGInAppPurchase.getProducts [{\"productId\":\"coins_100\",\"price\":\"$0.99\",\"currency\":\"USD\","
                        + "\"type\":\"IAP\",\"localizedPrice\":\"$0.99\",\"title\":\"100 Coins\",\"description\":\"\"},"
                        + "{\"productId\":\"no_ads\"",
                EMIT + "purchase-error\",{\"error\":\"PAYMENT_NOT_MADE\"}]",
                "reject RNFBCGInAppPurchase.requestPurchase error: The purchase of coins_100 was not paid");
    }

    @Test
    public void paidPurchaseIsListedOnceByListeningAndConsumed() throws Exception {
        // paidProducts is static, so from here the daemon accepts no_ads and answers with a
        // purchase under a fresh UUID token.
        CloudDaemon.markPaid("no_ads");
        play(200, "RNFBCGInAppPurchase.requestPurchase [\"no_ads\"]");
        // The token is read from the first requestPurchase resolve line; find must run before
        // group(1) can return it.
        Matcher token = Pattern.compile("\"purchaseToken\":\"([^\"]+)\"").matcher(
                Host.js().lines().stream().filter(l -> l.startsWith("resolve RNFBCGInAppPurchase.requestPurchase")).findFirst().get());
        token.find();
        // startListening is sent twice but is expected to resolve only once. purchase-updated is
        // expected once for the purchase and once for listening, two times in all.
        play(200, "RNFBCGInAppPurchase.startListening", "RNFBCGInAppPurchase.startListening",
                "RNFBCGInAppPurchase.finishTransaction [\"" + token.group(1) + "\", true]",
                "RNFBCGInAppPurchase.getPurchaseHistoryByType [\"IAP\"]");
        // finishTransaction resolves to a JSON string that carries the token. After that, the IAP
        // history is expected to be empty.
        assertInOrder(EMIT + "purchase-updated\",{\"productId\":\"no_ads\"",
                "resolve RNFBCGInAppPurchase.requestPurchase {\"productId\":\"no_ads\"",
                EMIT + "purchase-updated\",{\"productId\":\"no_ads\"",
                "resolve RNFBCGInAppPurchase.startListening [{\"productId\":\"no_ads\"",
                "resolve RNFBCGInAppPurchase.finishTransaction \"{\\\"purchaseToken\\\":\\\"" + token.group(1),
                "resolve RNFBCGInAppPurchase.getPurchaseHistoryByType []");
        assertEquals(1, count("resolve RNFBCGInAppPurchase.startListening"));
        assertEquals(2, count(EMIT + "purchase-updated"));
    }

    @Test
    public void daemonErrorsReachJsAsEventTypesAndRejectionMessages() throws Exception {
        // Nothing was preloaded and no purchase has this token, so the daemon refuses all three
        // calls. ADS_NOT_LOADED comes back as the error in each CLOSED event, and the consume
        // refusal comes back as the rejection message.
        play(200, "RNFBCGInAppAds.displayInterstitialAd [\"level_end\"]", "RNFBCGInAppAds.displayRewardedAd [\"extra_life\"]",
                "RNFBCGInAppPurchase.finishTransaction [\"no-such-token\", true]");
        assertInOrder(EMIT + "ADS_INTERSTITIAL_CLOSED\",{\"placementID\":\"level_end\",\"error\":\"ADS_NOT_LOADED\"}]",
                EMIT + "ADS_REWARDED_CLOSED\",{\"placementID\":\"extra_life\",\"error\":\"ADS_NOT_LOADED\"}]",
                "reject RNFBCGInAppPurchase.finishTransaction error: No unconsumed purchase has this token");
    }
}
