/*
 * Installs a font received from JavaScript as base64 so React Native text can use it, together
 * with a fallback font bundled under assets/fonts, which setFallbackFontFamily must name before
 * registerFont runs. registerFont saves the font to app storage and builds a typeface with the
 * fallback. On Android 10 and later it uses a custom fallback chain; before that it swaps the
 * Typeface defaults through reflection. It then registers the typeface with ReactFontManager under
 * the family name read from the font's own name table, and after one success later calls return at
 * once.
 */
package com.sp3;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.views.text.ReactFontManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RNEmojiFont extends ReactContextBaseJavaModule {
    /**
     * Used whenever the family name cannot be read from the file.
     */
    private static String defaultEmojiFontFamily = "SongPopEmoji";
    /**
     * Static and null until setFallbackFontFamily runs; while null, the asset path becomes
     * fonts/null.ttf.
     */
    private static String fontFamilyFallback;
    /**
     * Set only after a registration succeeds, so a failed attempt can be retried.
     */
    private static boolean isInitialized = false;
    private ReactApplicationContext context;

    public RNEmojiFont(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void registerFont(String base64Font, Callback callback) {
        if (isInitialized) {
            Log.d(getName(), "Font already registered.");
            callback.invoke((Object) null);
            return;
        }

        try {
            // An empty string writes nothing and reuses a customFont.ttf left by an earlier call,
            // if one exists.
            boolean isSkipAdding = base64Font.length() == 0;

            File customFontFile = new File(context.getFilesDir(), "customFont.ttf");
            if (!isSkipAdding) {
                byte[] decodedBytes = Base64.getDecoder().decode(base64Font);

                try (FileOutputStream fos = new FileOutputStream(customFontFile)) {
                    fos.write(decodedBytes);
                }
            }

            if (!customFontFile.exists()) {
                callback.invoke("Font file doesn't exist");
                return;
            }

            AssetManager assetManager = context.getAssets();
            String fontFamilyFallbackName = String.format("fonts/%s.ttf", fontFamilyFallback);

            final Typeface fontTypeface;
            // Typeface.CustomFallbackBuilder exists from Android 10 (API 29); older versions take
            // the reflection branch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Font fallbackFontPart = new Font.Builder(assetManager, fontFamilyFallbackName).build();
                FontFamily fontFamilyFallbackBuilt = new FontFamily.Builder(fallbackFontPart).build();

                Font emojiFontPart = new Font.Builder(customFontFile).build();
                FontFamily emojiFamilyBuilt = new FontFamily.Builder(emojiFontPart).build();

                // Glyphs are looked up in the custom font first, then in the fallback asset font,
                // then in the system serif family.
                Typeface.CustomFallbackBuilder typefaceBuilder = new Typeface.CustomFallbackBuilder(emojiFamilyBuilt);

                fontTypeface = typefaceBuilder.addCustomFallback(fontFamilyFallbackBuilt)
                        .setSystemFallback("serif")
                        .build();

            } else {
                // Older versions cannot chain fallbacks, so the custom font stands alone and the
                // fallback asset becomes the process-wide default instead.
                fontTypeface = Typeface.createFromFile(customFontFile);

                Typeface fallbackTypeface = Typeface.createFromAsset(assetManager, fontFamilyFallbackName);
                if (fallbackTypeface == null) {
                    String err = String.format("Fallback font with name: %s is not found", fontFamilyFallback);
                    Log.d(getName(), err);
                    callback.invoke(err);
                    return;
                }


                for (String field_name : new String[]{"DEFAULT", "SANS_SERIF"})
                {
                    // Overwrites the static DEFAULT and SANS_SERIF fields, so text drawn with
                    // either default uses the fallback font.
                    Field field = Typeface.class.getDeclaredField(field_name);
                    field.setAccessible(true);
                    field.set(null, fallbackTypeface);
                }
            }
            // The typeface is registered under the name the font declares, which JavaScript must
            // then use as its fontFamily.
            String fontFamilyName = getFontFamilyName(customFontFile);
            Log.d(getName(), "FontFanilyName: "+fontFamilyName);
            ReactFontManager.getInstance().addCustomFont(fontFamilyName, fontTypeface);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(e.getLocalizedMessage());
            return;
        }
        isInitialized = true ;
        callback.invoke((Object) null);
    }

    /**
     * Reads the family name from the font's name table, returning defaultEmojiFontFamily if the
     * file cannot be read or holds no such entry.
     */
    private String getFontFamilyName(File customFontFile) {
        byte[] fontFileBytes = new byte[(int) customFontFile.length()];
        try (FileInputStream fs = new FileInputStream(customFontFile)){
           fs.read(fontFileBytes);
        } catch (IOException e) {
          Log.w(getName(), e.getLocalizedMessage());
          return defaultEmojiFontFamily;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(fontFileBytes)
                .order(ByteOrder.BIG_ENDIAN);

        ((Buffer) byteBuffer).position(4);
        // The table count sits at byte 4 of the offset table, after the 4-byte version.
        short numberOfTables = byteBuffer.getShort();

        int nameTableOffset = -1;
        ((Buffer) byteBuffer).position(12); // Skip the 12-byte offset table header
        // Each table record is 16 bytes (tag, checksum, offset, length), so the third record
        // starts at 12 + 2 × 16 = 44.
        for (int i = 0; i < numberOfTables; i++) {
            int tableTag = byteBuffer.getInt();
            byteBuffer.getInt();
            int tableOffset = byteBuffer.getInt();

            if (tableTag == 0x6E616D65) { // 'name' table
                nameTableOffset = tableOffset;
                break;
            }
            ((Buffer) byteBuffer).position(byteBuffer.position() + 4); // Skip the table length field
        }

        if (nameTableOffset == -1) {
          return defaultEmojiFontFamily; // Name table not found
        }

        ((Buffer) byteBuffer).position(nameTableOffset);
        byteBuffer.getShort(); // format selector
        short nameRecordCount = byteBuffer.getShort();
        // Offset of the string storage, counted from the start of the name table.
        short stringOffset = byteBuffer.getShort();

        // Move to the beginning of the name records
        int recordStart = byteBuffer.position();
        // Each name record is 12 bytes: platform, encoding, language, name id, length and offset.
        for (int i = 0; i < nameRecordCount; i++) {
            ((Buffer) byteBuffer).position(byteBuffer.position() + 6); // Skip platformID, encodingID, languageID

            short nameID = byteBuffer.getShort();
            if (nameID == 1) { // Font Family Name
                short length = byteBuffer.getShort();
                short nameOffset = byteBuffer.getShort();

                // With the name table at 400, string storage at 66 and this name at 10, the bytes
                // are read from offset 476.
                int absoluteNameOffset = nameTableOffset + stringOffset + nameOffset;
                byte[] nameBytes = new byte[length];
                ((Buffer) byteBuffer).position(absoluteNameOffset);
                byteBuffer.get(nameBytes);
                // The first record with name id 1 wins; its bytes are decoded as UTF-16BE and
                // trimmed.
                return new String(nameBytes, StandardCharsets.UTF_16BE).trim(); // Decode the name
            }
            // recordStart steps to the next record, so the position is right however many bytes
            // the reads above consumed.
            recordStart = recordStart + 12;
            ((Buffer) byteBuffer).position(recordStart);
        }

        return defaultEmojiFontFamily;
    }

    @Override
    public String getName() {
        return "RNEmojiFont";
    }

    @ReactMethod
    public void setFallbackFontFamily(String fontFamilyName) {
        fontFamilyFallback = fontFamilyName;
    }
}
