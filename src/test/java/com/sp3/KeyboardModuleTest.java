/*
 * Checks that keyboard height changes reach JS as KEYBOARD_CHANGED events, in density-independent
 * units and as a string.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;

import com.sp3.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class KeyboardModuleTest {
    @Test
    public void keyboardHeightIsSentInScaledPixelsAsItOpensAndCloses() throws Exception {
        Host.launch();
        // At xxhdpi the density is 3, so 840 pixels is sent as 280.0, and a closed keyboard is
        // sent as 0.0.
        Host.run("keyboard 840");
        Host.run("keyboard 0");
        assertInOrder("js RCTDeviceEventEmitter.emit [\"KEYBOARD_CHANGED\",{\"height\":\"280.0\"}]",
                "js RCTDeviceEventEmitter.emit [\"KEYBOARD_CHANGED\",{\"height\":\"0.0\"}]");
    }
}
