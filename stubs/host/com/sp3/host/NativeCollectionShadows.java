// Stand-in for React Native's JNI bridge: the native halves of RN's map and array classes, kept in
// Java collections so that the app's code and RN's own Java code can build and read JS values on a JVM.
package com.sp3.host;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NativeCollectionShadows {
    private NativeCollectionShadows() {}

    /** Writes a JS value as JSON; whole numbers lose their ".0", as JavaScript prints them. */
    public static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && !Double.isInfinite((Double) value)) {
            return Long.toString(((Double) value).longValue());
        }
        return value.toString();
    }

    private static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Double) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableNativeMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    @Implements(value = NativeMap.class, isInAndroidSdk = false)
    public static class ShadowNativeMap {
        final Map<String, Object> entries = new LinkedHashMap<>();

        @Implementation
        public String toString() {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
    }

    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap extends ShadowNativeMap {
        @Implementation
        protected String[] importKeys() {
            return entries.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return entries.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            return entries.values().stream().map(NativeCollectionShadows::typeOf).toArray();
        }
    }

    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @RealObject WritableNativeMap realMap;

        /**
         * Returns null where the real class creates its native C++ counterpart through JNI, so no
         * native state exists here; every value this map holds lives only in the Java entries map
         * the shadow keeps.
         */
        @Implementation
        protected static HybridData initHybrid() {
            return null;
        }

        private void put(String key, Object value) {
            entries.put(key, value);
            // ReadableNativeMap keeps what it imported; a write makes it import again.
            ReflectionHelpers.setField(ReadableNativeMap.class, realMap, "mKeys", null);
            ReflectionHelpers.setField(ReadableNativeMap.class, realMap, "mLocalMap", null);
            ReflectionHelpers.setField(ReadableNativeMap.class, realMap, "mLocalTypeMap", null);
        }

        @Implementation
        public void putBoolean(String key, boolean value) {
            put(key, value);
        }

        @Implementation
        public void putDouble(String key, double value) {
            put(key, value);
        }

        @Implementation
        public void putInt(String key, int value) {
            put(key, (double) value);
        }

        @Implementation
        public void putNull(String key) {
            put(key, null);
        }

        @Implementation
        public void putString(String key, String value) {
            put(key, value);
        }

        @Implementation
        protected void putNativeMap(String key, ReadableNativeMap value) {
            put(key, value);
        }

        @Implementation
        protected void putNativeArray(String key, ReadableNativeArray value) {
            put(key, value);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            ShadowNativeMap from = Shadow.extract(source);
            for (Map.Entry<String, Object> entry : from.entries.entrySet()) put(entry.getKey(), entry.getValue());
        }
    }

    @Implements(value = NativeArray.class, isInAndroidSdk = false)
    public static class ShadowNativeArray {
        final List<Object> items = new ArrayList<>();

        @Implementation
        public String toString() {
            StringBuilder out = new StringBuilder("[");
            for (Object item : items) {
                if (out.length() > 1) out.append(',');
                out.append(json(item));
            }
            return out.append(']').toString();
        }
    }

    @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeArray extends ShadowNativeArray {
        @Implementation
        protected Object[] importArray() {
            return items.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            return items.stream().map(NativeCollectionShadows::typeOf).toArray(ReadableType[]::new);
        }
    }

    @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        @RealObject WritableNativeArray realArray;

        /**
         * As with the map, no native counterpart is made, unlike React Native, which allocates one
         * through JNI; pushed values live only in the Java items list, and the cached arrays are
         * cleared after each push so the next read imports them again.
         */
        @Implementation
        protected static HybridData initHybrid() {
            return null;
        }

        private void push(Object value) {
            items.add(value);
            ReflectionHelpers.setField(ReadableNativeArray.class, realArray, "mLocalArray", null);
            ReflectionHelpers.setField(ReadableNativeArray.class, realArray, "mLocalTypeArray", null);
        }

        @Implementation
        public void pushNull() {
            push(null);
        }

        @Implementation
        public void pushBoolean(boolean value) {
            push(value);
        }

        @Implementation
        public void pushDouble(double value) {
            push(value);
        }

        @Implementation
        public void pushInt(int value) {
            push((double) value);
        }

        @Implementation
        public void pushString(String value) {
            push(value);
        }

        @Implementation
        protected void pushNativeArray(ReadableNativeArray value) {
            push(value);
        }

        @Implementation
        protected void pushNativeMap(ReadableNativeMap value) {
            push(value);
        }
    }
}
