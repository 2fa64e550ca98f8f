/*
 * Exposes the cloud-gaming in-app purchase library to JavaScript under method names and result
 * fields such as productId, purchaseToken and transactionReceipt. Each request method wraps the
 * caller's promise in a callback, calls the library with a small JSON body or null, and settles
 * the promise from the GraphResponse. An error rejects with code "error" and the library's
 * message, a body resolves with a mapped value, and a null response resolves null, except in
 * initConnection. Purchases are also emitted as "purchase-updated" events: new ones from
 * buyItemByType and unconsumed ones from getPurchaseHistoryByType, which startListening triggers
 * once. Failed buys emit "purchase-error". endConnection, getSubscriptions and requestSubscription
 * resolve fixed empty values without calling the library.
 */
package com.sp3.cloud;

import android.util.Log;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript-facing wrappers (requestPurchase, getProducts, finishTransaction, startListening)
 * all forward to the typed methods below with the type fixed to "IAP".
 */
public class InAppPurchaseModule extends ReactContextBaseJavaModule {
    private static final String TAG = "[InAppPurchaseModule]";

    private ReactApplicationContext reactContext;
    /**
     * Set on the first startListening call and not cleared anywhere in this class.
     */
    private boolean isListening;

    InAppPurchaseModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        isListening = false;
    }

    @Override
    public String getName() {
        return "RNFBCGInAppPurchase";
    }

    @ReactMethod
    public void initConnection(final Promise promise) {
        Log.d(TAG, "initiating connection");

        // A null response, or one with neither an error nor a JSON body, neither resolves nor
        // rejects the promise.
        DaemonRequest.Callback daemonCallbackJava = new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    if (response.getError() != null) {
                        // handle error here
                        Log.d(TAG, "initConnection error " + response.getError().getErrorMessage());
                        promise.reject("error", response.getError().getErrorMessage());
                     }else if (response.getJSONObject() != null){
                        // handle success here
                        Log.d(TAG, "initConnection success " + response.getJSONObject().toString());
                        // The promise resolves true; the response body is only logged.
                        promise.resolve(true);
                     }
                }
            };
        };

        // onReady is sent with null parameters.
        InAppPurchaseLibrary.onReady(reactContext, null, daemonCallbackJava);
    }

    @ReactMethod
    public void endConnection(Promise promise) {
        Log.d(TAG, "ending connection");
        // Resolves an empty map without contacting the library.
        promise.resolve(Arguments.createMap());
    }

    @ReactMethod
    public void getSubscriptions(ReadableArray skus, Promise promise) {
        // Resolves an empty array whatever skus holds.
        promise.resolve(new WritableNativeArray());
    }

    @ReactMethod
    public void requestSubscription(Promise promise) {
        promise.resolve(Arguments.createMap());
    }

    @ReactMethod
    public void requestPurchase(String productId, Promise promise) throws JSONException {
        Log.d(TAG, "requesting purchase");
        // Only productId reaches the library; the empty strings and zero fill the unused
        // buyItemByType parameters.
        buyItemByType("IAP", productId, "","",0,"","", promise);
    }

    @ReactMethod
    public void getProducts(ReadableArray productIds, Promise promise) {
        Log.d(TAG, "getting products");
        // The ids are passed on, but getItemsByType fetches the full catalog without them.
        getItemsByType("IAP", productIds, promise);
    }

    @ReactMethod
    public void finishTransaction(String productToken,boolean isConsumable, Promise promise) throws JSONException {
        Log.d(TAG, "finishing transaction");
        // isConsumable is not forwarded, so every finished transaction is consumed by its token.
        consumeProduct(productToken,"", promise);
    }

    @ReactMethod
    public void startListening(Promise promise) {
        Log.d(TAG, "starting listening");
        // Only the first call fetches and emits unconsumed purchases; later calls return without
        // touching their promise.
        if(!isListening){
            sendUnconsumedPurchases(promise);
            // The flag is set as soon as the request is issued, whatever its outcome.
            isListening = true;
        }
    }

    private void sendEvent(final String eventName, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    private void sendUnconsumedPurchases(Promise promise) {
        // Unconsumed purchases come back as "purchase-updated" events, one per item, as well as
        // through the promise.
        getPurchaseHistoryByType("IAP", promise);
    }

    @ReactMethod
    public void getItemsByType(String type, ReadableArray productIds, final Promise promise) {
        Log.d(TAG, "getItemsByType");

        DaemonRequest.Callback daemonCallbackJava = new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A null response resolves null rather than an empty array.
                if(response == null){
                    promise.resolve(null);
                } else if (response.getError() != null) {
                    // handle error here
                    Log.d(TAG, "getItemsByType error " + response.getError().getErrorMessage());
                    promise.reject("error", response.getError().getErrorMessage());
                }else if (response.getJSONArray() != null){
                    // handle success here
                    WritableArray products = new WritableNativeArray();

                    // A catalog item missing any read field throws JSONException before pushMap
                    // and is skipped. For example, three items with the second lacking "title"
                    // resolve to an array of two.
                    for (int j = 0; j < response.getJSONArray().length(); j++) {
                        JSONObject object = null;
                        try {
                            object = response.getJSONArray().getJSONObject(j);
                            WritableMap productMap = Arguments.createMap();
                            productMap.putString("productId", object.getString("productID"));
                            productMap.putString("price", object.getString("price"));
                            // The currency code comes from priceCurrencyCode.
                            productMap.putString("currency", object.getString("priceCurrencyCode") );
                            productMap.putString("type", "IAP");
                            // localizedPrice repeats the raw price string, because no separate
                            // localized field is read.
                            productMap.putString("localizedPrice", object.getString("price"));
                            productMap.putString("title", object.getString("title") );
                            // The description is always empty, because the catalog fields read
                            // here include none for it.
                            productMap.putString("description", "");
                            products.pushMap(productMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, "getItemsByType success " + products);
                    // Resolves even when every item was skipped, giving an empty array.
                    promise.resolve(products);
                 }
            }
        };

        // The catalog request sends null parameters, so neither type nor productIds narrows the
        // result.
        InAppPurchaseLibrary.getCatalog(reactContext, null, daemonCallbackJava);
    }

    @ReactMethod
    public void getPurchaseHistoryByType(String type, final Promise promise) {

        DaemonRequest.Callback daemonCallbackJava = new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A null response resolves null, as does a response with no error and no array.
                if (response == null){
                    Log.d(TAG, "no unconsumed purchased (empty message)");
                    promise.resolve(null);
                }
                else if (response.getError() != null) {
                    // handle error here
                    Log.d(TAG, "an error has occured while getting purchased items:" + response.getError().getErrorMessage() );
                    promise.reject("error", response.getError().getErrorMessage());
                }else if (response.getJSONArray() != null){
                    Log.d(TAG, "puchased items: " + response.getJSONArray().toString());
                    WritableArray purchases = new WritableNativeArray();
                    // Each entry is fully built before its event is sent. A purchase missing any
                    // field, such as paymentID, therefore produces neither a "purchase-updated"
                    // event nor an array entry.
                    for (int j = 0; j < response.getJSONArray().length(); j++) {
                        JSONObject object = null;
                        try {
                            object = response.getJSONArray().getJSONObject(j);
                            WritableMap productMap = Arguments.createMap();
                            productMap.putString("productId", object.getString("productID"));
                            productMap.putString("transactionDate", object.getString("purchaseTime") );
                            // transactionReceipt and signatureAndroid both carry the same
                            // signedRequest value.
                            productMap.putString("transactionReceipt", object.getString("signedRequest") );
                            productMap.putString("purchaseToken", object.getString("purchaseToken") );
                            // dataAndroid holds the complete purchase object as JSON text,
                            // including fields not mapped separately.
                            productMap.putString("dataAndroid", object.toString() );
                            productMap.putString("signatureAndroid", object.getString("signedRequest") );
                            productMap.putString("developerPayload", object.getString("developerPayload") );
                            productMap.putString("paymentIdFBCG", object.getString("paymentID") );
                            productMap.putString("isConsumedFBCG", object.getString("isConsumed") );
                            productMap.putString("paymentActionTypeFBCG", object.getString("paymentActionType") );
                            // purchasePrice is a nested object, passed on as JSON text.
                            productMap.putString("purchasePriceFBCG", object.getJSONObject("purchasePrice").toString() );
                            
                            sendEvent("purchase-updated",productMap);
                            Log.d(TAG, "sending item:"+productMap.toString());
                            purchases.pushMap(productMap);
                        } catch (JSONException e) {  
                            e.printStackTrace();
                        } catch (Exception e) {  
                            e.printStackTrace();
                        }
                    }

                    Log.d(TAG, "resolving to "+purchases);
                    // The resolved array holds only the entries that reached pushMap.
                    promise.resolve(purchases);
                }else {
                    // handle success here
                    Log.d(TAG, "no unconsumed purchased (empty array)");
                    promise.resolve(null);
                }
            }
        };

        // Retrieve unconsumed purchased items.
        Log.d(TAG, "requesting unconsumed purchases");
        InAppPurchaseLibrary.getPurchases(reactContext, null, daemonCallbackJava);
    }

    @ReactMethod
    public void buyItemByType(String type, String productId, String oldProductId, String developerPayload, Integer replacementMode, String offerToken, String vrProductId, final Promise promise) throws JSONException {
        Log.d(TAG, "buying item");
        DaemonRequest.Callback daemonCallbackJava = new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response == null){
                    Log.d(TAG, "null response");
                    promise.resolve(null);
                } else if (response.getError() != null) {
                    // handle error here
                    Log.d(TAG, "error: " + response.getError());
                    WritableMap errorMap = Arguments.createMap();
                    errorMap.putString("error", response.getError().getErrorType());
                    // The error type goes to event listeners while the promise is rejected with
                    // the error message, so both a listener and an awaiting caller are told.
                    sendEvent("purchase-error", errorMap );
                    promise.reject("error", response.getError().getErrorMessage());
                } else if (response.getJSONObject() != null){
                    // handle success here
                    Log.d(TAG, "success: " + response.getJSONObject().toString() );
                    JSONObject object = response.getJSONObject();
                    WritableMap map = Arguments.createMap();

                    // If a field is missing, the map keeps only the fields set before it and is
                    // still emitted and resolved. For example, a response lacking developerPayload
                    // yields productId through signatureAndroid only.
                    try {
                        map.putString("productId", object.getString("productID"));
                        map.putString("transactionDate", object.getString("purchaseTime") );
                        map.putString("transactionReceipt", object.getString("signedRequest") );
                        map.putString("purchaseToken", object.getString("purchaseToken") );
                        map.putString("dataAndroid", object.toString() );
                        map.putString("signatureAndroid", object.getString("signedRequest") );
                        map.putString("developerPayload", object.getString("developerPayload") );
                        map.putString("paymentIdFBCG", object.getString("paymentID") );
                        map.putString("isConsumedFBCG", object.getString("isConsumed") );
                        map.putString("paymentActionTypeFBCG", object.getString("paymentActionType") );
                        map.putString("purchasePriceFBCG", object.getJSONObject("purchasePrice").toString() );

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Emitted before resolving, so listeners learn of the purchase before the
                    // awaiting caller resumes.
                    sendEvent("purchase-updated", map);
                    promise.resolve(map);
                }
            }
        };

        // A JSONException from put propagates to the bridge caller, because this method declares
        // it rather than catching it.
        InAppPurchaseLibrary.purchase(reactContext, new JSONObject().put("productID", productId), daemonCallbackJava);
    }

    @ReactMethod
    public void clearTransactionIOS() {
    }

    @ReactMethod
    public void consumeProduct(String purchaseToken, String developerPayload, final Promise promise) throws JSONException {
        Log.d(TAG, "consuming item");
        DaemonRequest.Callback daemonCallbackJava = new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A null response resolves null, an error rejects with its message, and a JSON
                // body resolves as its JSON text rather than a map.
                if (response == null){
                    promise.resolve(null);
                } else if (response.getError() != null) {
                    // handle error here
                    promise.reject("error", response.getError().getErrorMessage());
                } else if (response.getJSONObject() != null){
                    // handle success here
                    promise.resolve(response.getJSONObject().toString());
                }
            }
        };

        // Only the purchase token is sent; developerPayload is not included in the request.
        InAppPurchaseLibrary.consumePurchase(reactContext, new JSONObject().put("purchaseToken", purchaseToken), daemonCallbackJava);
    }

}
