package com.tc.stub;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's fake ShadowTabHost so the real TabHost code runs. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
  /** Replaces ShadowTabHost.ShadowTabSpec so the real TabSpec (indicator/content strategies) runs. */
  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpecShadow {}
}
