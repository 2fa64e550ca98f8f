/*
 * Checks that a player pushed as a direct share target becomes one dynamic shortcut. Its id is
 * built from the player id, its label and person are the name, and it carries the text and image
 * share categories. Its icon is the downloaded picture or, when that fails, the default player
 * image.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.sp3.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharingShortcutsModuleTest {
    private static List<ShortcutInfo> shortcuts() {
        return Host.js().getContext().getSystemService(ShortcutManager.class).getDynamicShortcuts();
    }

    private static Icon icon(ShortcutInfo shortcut) {
        // getIcon is not public API on ShortcutInfo, so it is called by reflection.
        return ReflectionHelpers.callInstanceMethod(shortcut, "getIcon");
    }

    @Test
    public void playerBecomesADirectShareTargetWithTheirPicture() throws Exception {
        Host.launch();
        String server = Host.serve(Paths.get("../stubs/data"), 0);
        Host.run("SharingShortcuts.pushDirectShareTarget [\"Ada\", \"" + server + "/player.png\", \"42\"]");

        ShortcutInfo shortcut = shortcuts().get(0);
        // The id is sp3Conversation_ followed by the third argument.
        assertEquals("sp3Conversation_42", shortcut.getId());
        assertEquals("Ada", shortcut.getShortLabel());
        assertEquals("Ada", shortcut.getPersons()[0].getName());
        assertEquals(new HashSet<>(Arrays.asList("com.sp3.category.TEXT_SHARE_TARGET", "com.sp3.category.IMAGE_SHARE_TARGET")),
                shortcut.getCategories());
        assertEquals(Icon.TYPE_BITMAP, icon(shortcut).getType());
        // A successful push sends no callback line at all.
        assertTrue(Host.js().lines().stream().noneMatch(line -> line.startsWith("callback SharingShortcuts")));
    }

    @Test
    public void badPictureFallsBackToTheDefaultAndTheSamePersonIsReplaced() throws Exception {
        Host.launch();
        Host.run("SharingShortcuts.pushDirectShareTarget [\"Ada\", \"not a url\", \"42\"]");
        Host.run("SharingShortcuts.pushDirectShareTarget [\"Ada Lovelace\", \"not a url\", \"42\"]");

        // The bad URL's exception text comes back through the callback, yet the shortcut is still
        // pushed.
        assertInOrder("callback SharingShortcuts.pushDirectShareTarget [\"java.net.MalformedURLException: no protocol: not a url\"]");
        // The same id replaces the earlier shortcut, leaving one shortcut with the new name.
        assertEquals(1, shortcuts().size());
        assertEquals("Ada Lovelace", shortcuts().get(0).getShortLabel());
        assertEquals(R.mipmap.player_default, icon(shortcuts().get(0)).getResId());
    }
}
