/*
 * Answers false for any intent, so no activity counts as sandboxed.
 */
package com.tc.stub;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * API 35 ActivityThread.performLaunchActivity() (reached from LocalActivityManager) asks
 * SdkSandboxActivityAuthority with ActivityThread.mSystemContext, which is null in Robolectric.
 */
@Implements(
    className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
    isInAndroidSdk = false)
public class NoSdkSandboxShadow {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    return false;
  }
}
