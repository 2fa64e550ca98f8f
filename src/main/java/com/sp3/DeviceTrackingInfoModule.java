/*
 * Gives JavaScript two device identifiers, each resolving a promise with a map holding "id".
 * getAppSetId works asynchronously through the Play services Task listeners. getAdvertisingId
 * calls the blocking advertising-id lookup directly on the thread that invoked the bridge method.
 * Both reject with the code "error" and the exception's message.
 */
package com.sp3;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class DeviceTrackingInfoModule extends ReactContextBaseJavaModule {
  private static ReactApplicationContext reactContext;

  DeviceTrackingInfoModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @ReactMethod
  public void getAppSetId(Promise promise) {
      // Uses the application context, so the lookup does not depend on an attached activity.
      AppSetIdClient client = AppSet.getClient(reactContext.getApplicationContext());
      Task<AppSetIdInfo> task = client.getAppSetIdInfo();

      // The success and failure listeners are attached to the same task, and only one of them
      // settles the promise.
      task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
          @Override
          public void onSuccess(AppSetIdInfo info) {
              String id = info.getId();
              WritableMap params = Arguments.createMap();
              params.putString("id", id);
              promise.resolve(params);
          }
      });

      task.addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            // The message may be null, and it is passed to reject as is.
            promise.reject("error", e.getMessage());
          }
      });
  }

  @ReactMethod
  public void getAdvertisingId(Promise promise) {
    Context context = reactContext.getApplicationContext();
    try {
      // Blocks until Play services answers. This is why it cannot run on the main thread.
      String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
      WritableMap params = Arguments.createMap();
      params.putString("id", advertisingId);
      promise.resolve(params);
    } catch (IOException e) {
      // Each of the three checked exceptions rejects the same way. Runtime exceptions are not
      // caught here.
      promise.reject("error", e.getMessage());
    } catch (GooglePlayServicesNotAvailableException e) {
      promise.reject("error", e.getMessage());
    } catch (GooglePlayServicesRepairableException e) {
      promise.reject("error", e.getMessage());
    }
  }

  @Override
  public String getName() {
      // JavaScript finds this module under the name "RNDeviceTrackingInfo".
      return "RNDeviceTrackingInfo";
  }
}
