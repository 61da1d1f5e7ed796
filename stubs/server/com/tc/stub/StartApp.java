/*
 * The start command (see README): runs the app as its host would, against the stub server, and
 * prints the screen it opens: the activity's class and its visible texts. Not a test: surefire
 * runs it only when named (-Dtest=StartApp).
 */
package com.tc.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class, RealTabActivityShadow.class, NoSdkSandboxShadow.class })
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		try {
			Host.start();
			Intent next = Host.launch();
			// Android would start the next screen itself from the Intent; here it is built and set
			// up by hand with that Intent.
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			if (screen instanceof TabActivity) {
				LocalActivityManager tabs = ((TabActivity) screen).getLocalActivityManager();
				Activity tab = tabs.getCurrentActivity();
				Host.waitUntil(() -> Host.visibleTexts(tab).size() > 1);
			}
			shadowOf(android.os.Looper.getMainLooper()).idle();
			System.out.println("SCREEN " + screen.getClass().getName());
			for (String text : Host.visibleTexts(screen)) {
				System.out.println("  " + text);
			}
		} finally {
			server.stop();
		}
	}
}
