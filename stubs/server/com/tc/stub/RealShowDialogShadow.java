/*
 * A shadow that keeps ShadowActivity's behaviour except for showDialog(int, Bundle), which runs
 * Activity's real code.
 */
package com.tc.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity.showDialog asks only onCreateDialog(int), never
 * onCreateDialog(int, Bundle) as Android does: this one lets Android's own showDialog run.
 */
@Implements(Activity.class)
public class RealShowDialogShadow extends ShadowActivity {
  @RealObject private Activity activity;

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    return reflector(ActivityReflector.class, activity).showDialog(id, args);
  }

  @ForType(Activity.class)
  interface ActivityReflector {
    @Direct
    boolean showDialog(int id, Bundle args);
  }
}
