// Stand-in for React Native's native libraries: on a JVM there are none to load, so SoLoader's start
// and loads do nothing and the bridge's static start is skipped.
package com.sp3.host;

import android.content.Context;

import com.facebook.react.bridge.ReactBridge;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }

    /**
     * Reports success for any name without loading anything.
     */
    @Implementation
    public static boolean loadLibrary(String name) {
        return true;
    }

    @Implements(value = ReactBridge.class, isInAndroidSdk = false)
    public static class ShadowReactBridge {
        @Implementation
        public static void staticInit() {
        }
    }
}
