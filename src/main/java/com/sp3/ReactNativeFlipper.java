/*
 * Provides an initializeFlipper entry point that accepts a context and instance manager and does
 * nothing.
 */
package com.sp3;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
