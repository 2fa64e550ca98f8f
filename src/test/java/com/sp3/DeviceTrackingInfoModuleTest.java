/*
 * Checks that the app set ID resolves as a 36-character lowercase hex-and-dash ID, while the
 * advertising ID request rejects, here without Google Play services.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static org.junit.Assert.assertTrue;

import com.sp3.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTrackingInfoModuleTest {
    @Test
    public void appSetIdResolvesAndAdvertisingIdRejectsWithoutPlayServices() throws Exception {
        Host.launch();
        Host.run("RNDeviceTrackingInfo.getAppSetId");
        // Half a second of app time lets the app set ID answer before the second call is made.
        Host.pass(500);
        Host.run("RNDeviceTrackingInfo.getAdvertisingId");
        assertInOrder("resolve RNDeviceTrackingInfo.getAppSetId {\"id\":\"", "reject RNDeviceTrackingInfo.getAdvertisingId error");
        assertTrue(Host.js().lines().stream().anyMatch(line ->
                line.matches("resolve RNDeviceTrackingInfo.getAppSetId \\{\"id\":\"[0-9a-f-]{36}\"}")));
    }
}
