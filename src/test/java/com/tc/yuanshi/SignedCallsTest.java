/*
 * Tests the app's requests to the stub server: CGQuotas points and quotas with their cache in
 * shared preferences, YSPoiQuota's per-POI counts, and the first start's notification and
 * analytics event. Each test gets a new stub server, stopped in tearDown, and uses the Robolectric
 * application as the context for each requester.
 */
package com.tc.yuanshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.tc.TCUtil;
import com.tc.stub.Host;
import com.tc.stub.StubServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignedCallsTest {
	private StubServer server;
	private YSApplication app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		app = (YSApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * A new requester is made on every call, so any answer carried between calls comes from stored
	 * preferences, not from the object.
	 */
	private CGQuotas cg() {
		CGQuotas cg = new CGQuotas();
		cg.init(app, app, "cg");
		return cg;
	}

	@Test
	public void cgPointsComeFromTheServerAndTheCacheWhenItIsDown() throws Exception {
		// The answer is a comma-joined list of key=value pairs.
		assertEquals("1=3,2=5", cg().getCGPriority("cgPoints", "32", "Site"));
		String address = System.getProperty("ys.server");
		server.stop();
		// the same port, now closed
		System.setProperty("ys.server", address);
		// With the server down, the value cached by the first call is returned.
		assertEquals("1=3,2=5", cg().getCGPriority("cgPoints", "32", "Site"));
		// A category that was never fetched has no cache, so the answer is empty.
		assertEquals("", cg().getCGPriority("cgPoints", "32", "Hotel"));
	}

	@Test
	public void zeroPointsAreNoPointsAndReplaceTheCache() {
		// The cache is preset to "1=1" under a file and key built from the city and the lower-case
		// category, e.g. cgpoints_32_restaurant.
		app.getSharedPreferences("cgpoints_32_restaurant", Context.MODE_PRIVATE).edit().putString("cgpoints_32_restaurant", "1=1").commit();
		assertEquals("", cg().getCGPriority("cgPoints", "32", "Restaurant"));
		// The zero-point answer overwrites the old cache with an empty string instead of leaving
		// it in place.
		assertEquals("", app.getSharedPreferences("cgpoints_32_restaurant", Context.MODE_PRIVATE).getString("cgpoints_32_restaurant", null));
	}

	@Test
	public void cgQuotasMapTheCategoriesAndAReusedRequesterSignsAgain() {
		CGQuotas cg = cg();
		assertEquals("1=3,2=5", cg.getCGPriority("cgPoints", "32", "Site"));
		// the parameters now hold the last m and t, which the new signature leaves out
		Map<String, List<String>> quotas = cg.getCGQuotas("cgQuotas", "32");
		// The TreeMap sorts the keys so that the string does not depend on hash order; one
		// category, Site, maps to two ids.
		assertEquals("{Fun=[9], Restaurant=[3], Shopping=[7], Site=[1, 2]}", new TreeMap<String, List<String>>(quotas).toString());
	}

	@Test
	public void poiQuotaFillsTheMapForEachPoi() {
		// The stub reports 4 favourites for site 2 and none for the other POIs.
		server.favorites.put("site:2", 4);
		YSPoiQuota quota = new YSPoiQuota();
		quota.init(app, app, YSRequester.POIQUOTA_METHOD);
		// The request names a type and its ids, as in "Site:1,2"; poi_map is keyed by lower-case
		// type and id, e.g. site:1 and site:2.
		assertTrue(quota.request("Site:1,2"));
		assertEquals(Arrays.asList(1, 2), Arrays.asList(quota.poi_map.get("site:1").poiid, quota.poi_map.get("site:2").poiid));
		assertEquals(4, quota.poi_map.get("site:2").favorite);
		// ids without a type: the server answers with an error, not the method's object
		assertFalse(quota.request("1,2"));
	}

	@Test
	public void theStartShowsTheNotificationOnceAndReportsTheCity() throws Exception {
		// Wiping the data root makes this a first start.
		TCUtil.deleteDir(YSUtil.YS_ROOT);
		Host.start();
		Host.launch();
		// Running the queued background tasks lets the notification fetch finish before the
		// checks.
		Host.drainTasks();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("三亚攻略已更新，新增海滨一日游路线。", shadowOf(shown.get(0)).getContentText());
		// The start event reaches the analytics log with the default city's name.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("event StartCity {cityname=三亚}")));

		manager.cancelAll();
		// A second pull after the first notification was cleared shows nothing, so the same
		// notification appears only once.
		Host.cityService.pullNotification();
		Host.drainTasks();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}
}
