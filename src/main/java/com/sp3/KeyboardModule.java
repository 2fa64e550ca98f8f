/*
 * Reports keyboard height changes to JavaScript as KEYBOARD_CHANGED events, using a HeightProvider
 * attached to the current activity when the module initializes; heights arrive in pixels and are
 * sent in scaled units as a string.
 */
package com.sp3;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class KeyboardModule extends ReactContextBaseJavaModule {

    public static final String EVENT_KEYBOARD_CHANGED = "KEYBOARD_CHANGED";

    private static ReactApplicationContext reactContext;

    KeyboardModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    @ReactMethod
    public void initialize() {
        // The provider is attached only if an activity exists at initialization; with none, this
        // module instance sends no events.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            new HeightProvider(activity).init().setHeightListener(new HeightProvider.HeightListener() {
                @Override
                public void onHeightChanged(int height) {
                    // Skips the event while there is no activity or no live JavaScript instance to
                    // receive it.
                    if (getCurrentActivity() != null && reactContext.hasActiveCatalystInstance()) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        WritableMap params = Arguments.createMap();
                        // Divides pixels by the scaled density: 840 px at scaledDensity 2.625 is
                        // sent as "320.0".
                        params.putString("height", Float.toString(height / displayMetrics.scaledDensity));
                        reactContext
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(EVENT_KEYBOARD_CHANGED, params);
                    }
                }
            });
        }
    }

    @Override
    public String getName() {
        return "Keyboard";
    }
}
