// Stand-in for the cloud-gaming host's daemon, the ad and billing service that Facebook's gaming
// SDK talks to by broadcast. It answers each DAEMON_REQUEST with a DAEMON_RESPONSE: the catalog
// from stubs/data/catalog.json, ads for the placements loaded, and purchases. Billing answers
// unpaid: a purchase fails unless a test's own call has marked that product paid.
package com.sp3.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudDaemon extends BroadcastReceiver {
    private static final String REQUEST = "com.facebook.gamingservices.DAEMON_REQUEST";
    private static final String RESPONSE = "com.facebook.gamingservices.DAEMON_RESPONSE";
    private static final Set<String> paidProducts = new HashSet<>();

    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private final Set<String> loadedAds = new HashSet<>();

    /** Starts the daemon and, as the cloud host's login does, tells the SDK where it runs. */
    public static void install(Context context) {
        context.getSharedPreferences("com.facebook.gamingservices.cloudgaming:preferences", Context.MODE_PRIVATE)
                .edit().putString("daemonPackageName", context.getPackageName()).commit();
        context.registerReceiver(new CloudDaemon(), new IntentFilter(REQUEST));
    }

    /** For a test's own purchase only: the next purchases of this product are paid. */
    public static synchronized void markPaid(String productId) {
        paidProducts.add(productId);
    }

    private static synchronized boolean isPaid(String productId) {
        return paidProducts.contains(productId);
    }

    @Override
    public void onReceive(Context context, Intent request) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("requestID", request.getStringExtra("requestID"));
            try {
                reply.put("success", answer(request));
            } catch (Refusal refusal) {
                reply.put("error", new JSONObject().put("code", refusal.code).put("type", refusal.type)
                        .put("message", refusal.getMessage()));
            }
        } catch (JSONException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        context.sendBroadcast(new Intent(RESPONSE).putExtra("returnPayload", reply.toString()));
    }

    private Object answer(Intent request) throws JSONException, java.io.IOException, Refusal {
        String type = String.valueOf(request.getStringExtra("type"));
        String placement = request.getStringExtra("placementID");
        switch (type) {
            case "onReady":
                return new JSONObject();
            case "getCatalog":
                return catalog();
            case "purchase":
                return purchase(request.getStringExtra("productID"));
            case "getPurchases":
                JSONArray owned = new JSONArray();
                for (JSONObject purchase : purchases.values()) {
                    if (!purchase.getBoolean("isConsumed")) owned.put(purchase);
                }
                return owned;
            case "consumePurchase":
                JSONObject purchase = purchases.get(request.getStringExtra("purchaseToken"));
                if (purchase == null || purchase.getBoolean("isConsumed")) {
                    throw new Refusal(2, "INVALID_PARAM", "No unconsumed purchase has this token");
                }
                purchase.put("isConsumed", true);
                return new JSONObject().put("purchaseToken", purchase.getString("purchaseToken"));
            case "loadInterstitialAd":
            case "loadRewardedVideo":
                loadedAds.add(type.substring(4) + placement);
                return new JSONObject().put("placementID", placement);
            case "showInterstitialAd":
            case "showRewardedVideo":
                if (!loadedAds.remove(type.substring(4) + placement)) {
                    throw new Refusal(3, "ADS_NOT_LOADED", "No ad was loaded for placement " + placement);
                }
                return new JSONObject().put("placementID", placement);
            default:
                throw new Refusal(4, "UNSUPPORTED_OPERATION", "The daemon does not answer " + type);
        }
    }

    private static JSONArray catalog() throws JSONException, java.io.IOException {
        return new JSONArray(new String(Files.readAllBytes(Paths.get("../stubs/data/catalog.json")), "UTF-8"));
    }

    private JSONObject purchase(String productId) throws JSONException, java.io.IOException, Refusal {
        JSONArray catalog = catalog();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject product = catalog.getJSONObject(i);
            if (!product.getString("productID").equals(productId)) continue;
            if (!isPaid(productId)) throw new Refusal(1, "PAYMENT_NOT_MADE", "The purchase of " + productId + " was not paid");
            String token = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject().put("productID", productId)
                    .put("purchaseTime", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("signedRequest", "signed." + token).put("purchaseToken", token).put("developerPayload", "")
                    .put("paymentID", "payment-" + token).put("isConsumed", false).put("paymentActionType", "charge")
                    .put("purchasePrice", new JSONObject().put("amount", product.get("priceAmount"))
                            .put("currency", product.getString("priceCurrencyCode")));
            purchases.put(token, purchase);
            return purchase;
        }
        throw new Refusal(2, "INVALID_PARAM", "No product " + productId);
    }

    private static class Refusal extends Exception {
        final int code;
        final String type;

        Refusal(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }
    }
}
