/*
 * Registers a real TrueType font through the emoji font module and checks which family name it is
 * stored under in React Native's custom typeface cache. A system family set beforehand serves as
 * the fallback. Registration state is static, so it is reset before every launch.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static org.junit.Assert.assertTrue;

import com.facebook.react.views.text.ReactFontManager;
import com.sp3.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RNEmojiFontTest {
    private byte[] font;

    @Before
    public void launch() throws Exception {
        // Registration succeeds once per process; each test is a new process of the app.
        ReflectionHelpers.setStaticField(RNEmojiFont.class, "isInitialized", false);
        // The bytes are read before launch so that a test can edit them, as the family-name test
        // does.
        font = Files.readAllBytes(Paths.get("../stubs/data/NotoSansLydian-Regular.ttf"));
        Host.launch();
    }

    private static Map<String, ?> customFonts() {
        return ReflectionHelpers.getField(ReactFontManager.getInstance(), "mCustomTypefaceCache");
    }

    private void register(byte[] fontFile) throws Exception {
        Host.run("RNEmojiFont.registerFont [\"" + Base64.getEncoder().encodeToString(fontFile) + "\"]");
    }

    @Test
    public void fontRegistersUnderItsFamilyNameWithTheAssetFallbackOnce() throws Exception {
        Host.run("RNEmojiFont.setFallbackFontFamily [\"DejaVuSans\"]");
        register(font);
        register(font);
        // Registering the same font twice answers success both times.
        assertInOrder("callback RNEmojiFont.registerFont [null]", "callback RNEmojiFont.registerFont [null]");
        assertTrue(customFonts().keySet().stream().anyMatch(name -> name.startsWith("Noto Sans Lydian")));
    }

    @Test
    public void fontWithoutFamilyNameRegistersUnderTheDefault() throws Exception {
        // The one family-name record (name id 1) becomes a subfamily record (name id 2).
        String text = new String(font, java.nio.charset.StandardCharsets.ISO_8859_1);
        // In the table directory each entry holds a 4-byte tag, checksum, offset and length, so
        // the name table's offset sits 8 bytes after its tag.
        int nameTable = java.nio.ByteBuffer.wrap(font).getInt(text.indexOf("name") + 8);
        // The name table starts with 6 bytes of format, count and string offset, then 12-byte
        // records whose big-endian name id is at bytes 6 and 7.
        for (int record = nameTable + 6; ; record += 12) {
            if (font[record + 6] == 0 && font[record + 7] == 1) {
                font[record + 7] = 2;
                break;
            }
        }
        Host.run("RNEmojiFont.setFallbackFontFamily [\"DejaVuSans\"]");
        register(font);
        // With no family name the font is stored under SongPopEmoji.
        assertTrue(customFonts().containsKey("SongPopEmoji"));
    }

    @Test
    public void missingFontFileAndMissingFallbackAreReported() throws Exception {
        Host.run("RNEmojiFont.registerFont [\"\"]");
        Host.run("RNEmojiFont.setFallbackFontFamily [\"NoSuchFont\"]");
        register(font);
        // An empty font argument and an unknown fallback family both fail; for the second failure,
        // only the presence of an error string is checked.
        assertInOrder("callback RNEmojiFont.registerFont [\"Font file doesn't exist\"]",
                "callback RNEmojiFont.registerFont [\"");
        assertTrue(Host.js().lines().stream().noneMatch(line -> line.equals("callback RNEmojiFont.registerFont [null]")));
    }
}
