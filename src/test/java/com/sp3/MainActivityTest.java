/*
 * Launches the main activity and checks that the splash layout is shown and the JS app named sp3
 * is started. It also checks that pausing and resuming keep the ad SDK's resumed state and the
 * notification shade in step.
 */
package com.sp3;

import static com.sp3.JsLines.assertInOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.ironsource.mediationsdk.IronSource;
import com.sp3.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsSplashRunsAppAndClearsNotificationsOnResume() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(com.zoontek.rnbootsplash.R.id.bootsplash_layout_id));
        assertInOrder("js AppRegistry.runApplication [\"sp3\",{\"rootTag\":");

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        controller.pause();
        assertFalse(IronSource.isResumed());
        // A notification on the round channel is posted while the activity is paused, so the
        // resume that follows must clear it.
        notifications.notify(1, new Notification.Builder(activity, "round").setSmallIcon(R.mipmap.player_default).build());
        assertEquals(1, shadowOf(notifications).size());

        controller.resume();
        assertEquals(0, shadowOf(notifications).size());
        // One resume both clears every shown notification and resumes the ad SDK.
        assertTrue(IronSource.isResumed());
    }
}
