/*
 * Publishes a dynamic Android sharing shortcut for a person so it can show up as a direct-share
 * target, and exposes this to JavaScript as a React Native module. The single JS-callable method
 * downloads the person's picture synchronously and decodes it into the icon, falling back to a
 * bundled mipmap. It then pushes a shortcut keyed by the person's id through
 * ShortcutManagerCompat.
 */
package com.sp3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharingShortcutsModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "SharingShortcuts";

    private static final String CATEGORY_TEXT_SHARE_TARGET = "com.sp3.category.TEXT_SHARE_TARGET";
    private static final String CATEGORY_IMAGE_SHARE_TARGET = "com.sp3.category.IMAGE_SHARE_TARGET";

    /**
     * Static, so each constructed module overwrites it and all instances share the last context
     * passed in.
     */
    private static ReactApplicationContext reactContext;
    private int maxShortcuts;

    SharingShortcutsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        SharingShortcutsModule.reactContext = reactContext;
        // Read once, when the module is built.
        maxShortcuts = ShortcutManagerCompat.getMaxShortcutCountPerActivity(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * No constants are exported to JS; the map is always empty.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }

    @ReactMethod
    void pushDirectShareTarget(String name, String profilePicUrl, String person_id, final Callback callback) {
        Bitmap bitmap;
        try {
            URLConnection connection = new URL(profilePicUrl).openConnection();
            try (InputStream stream = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
        } catch (IOException e) {
            callback.invoke(e.toString());
            bitmap = null;
        }
        IconCompat icon;
        // A null bitmap covers both a failed download and bytes that BitmapFactory could not
        // decode; the second case does not invoke the callback.
        if (bitmap != null) {
            icon = IconCompat.createWithBitmap(bitmap);
        } else {
            icon = IconCompat.createWithResource(reactContext, R.mipmap.player_default);
        }

        // Shortcuts must carry an intent, so a bare VIEW intent with no data or target is
        // attached.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // Setting both categories tags the shortcut for text and image share targets alike.
        Set<String> categories = new HashSet<>();
        categories.add(CATEGORY_TEXT_SHARE_TARGET);
        categories.add(CATEGORY_IMAGE_SHARE_TARGET);

        ShortcutInfoCompat shortcutInfoCompat =
                new ShortcutInfoCompat.Builder(reactContext, "sp3Conversation_" + person_id)
                        .setShortLabel(name)
                        .setIcon(icon)
                        .setIntent(intent)
                        .setLongLived(false)
                        .setCategories(categories)
                        .setPerson(new Person.Builder().setName(name).build())
                        .build();

        ShortcutManagerCompat.pushDynamicShortcut(reactContext, shortcutInfoCompat);
    }
}
