package com.sp3;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.facebook.gamingservices.GamingPayload;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.ironsource.mediationsdk.IronSource;
import com.zoontek.rnbootsplash.RNBootSplash;

public class MainActivity extends ReactActivity {

  @Override
  protected void onResume() {
      super.onResume();
      //cancel all notifications
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Clears every notification the app has posted whenever the activity comes to the
      // foreground.
      notificationManager.cancelAll();
      // IronSource must be told about resume and pause to keep its lifecycle in step with the
      // activity.
      IronSource.onResume(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null discards saved state, so React screens are rebuilt from scratch rather than
    // restored.
    super.onCreate(null);
    // The launch of a game request carries its payload, which getGamingPayload reads.
    GamingPayload.loadPayloadFromIntent(getIntent());
    // The boot splash is initialized after super.onCreate so that the activity's window exists.
    RNBootSplash.init(R.drawable.background_splash, MainActivity.this);
  }

  @Override
  protected void onPause() {
      super.onPause();
      IronSource.onPause(this);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "sp3";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. We use {@link
   * DefaultReactActivityDelegate} which allows you to enable New Architecture with a single boolean
   * flags {@link DefaultNewArchitectureEntryPoint#getFabricEnabled()}
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.getFabricEnabled()); // fabricEnabled
  }
}
