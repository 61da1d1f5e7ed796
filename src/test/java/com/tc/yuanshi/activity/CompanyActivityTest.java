/*
 * Tests the first start through CompanyActivity. With the stub server up, the bundled city is
 * unzipped, made the default and opened in the tabs, and CityService and WeatherService are
 * started. With the server down and an unreadable city list, the start ends at the bad-network
 * dialog and starts nothing. setUp wipes the data root, so every test begins as a fresh install.
 */
package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.tc.TCUtil;
import com.tc.stub.Host;
import com.tc.stub.StubServer;
import com.tc.weather.WeatherService;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {
	private StubServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		TCUtil.deleteDir(YSUtil.YS_ROOT);
		server = StubServer.start();
		// Host.start returns the application, which serves as the context for every check.
		app = Host.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void firstStartUnzipsTheCityAndOpensTheTabs() throws Exception {
		assertEquals(TabsActivity.class.getName(), Host.launch().getComponent().getClassName());
		assertEquals("32", CityDownloadUtil.getDefaultCityId(app));
		assertEquals("1765800000", TCUtil.file2String(YSUtil.YS_ROOT + "32/basictimestamp"));
		// The default city is marked downloaded in CityService's map right after the unzip.
		assertTrue(Host.cityService.downloadDataHashMap.get("32").isDownloaded());
		List<String> services = new ArrayList<String>();
		// The shadow queue hands out started services one at a time until it is empty.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			services.add(service.getComponent().getClassName());
		}
		assertTrue(services.contains(CityService.class.getName()) && services.contains(WeatherService.class.getName()));
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.startsWith("StartCity")));
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The notification is fetched in the background, so the test waits for it instead of
		// asserting at once.
		Host.waitUntil(() -> shadowOf(notificationManager).size() == 1);

		// a second start keeps what the first unzipped
		new File(YSUtil.YS_ROOT + "32/guides/guides.json").delete();
		assertEquals(TabsActivity.class.getName(), Host.launch().getComponent().getClassName());
		assertFalse(new File(YSUtil.YS_ROOT + "32/guides/guides.json").exists());
	}

	@Test
	public void unreadableCityListShowsTheBadNetDialog() throws Exception {
		// The server is stopped first, so the city list cannot be fetched again and the cached
		// file must be read.
		server.stop();
		TCUtil.mkDir(YSUtil.YS_ROOT);
		// A lone "{" is an incomplete JSON document, so parsing the cached list fails.
		TCUtil.inputStream2File(new java.io.ByteArrayInputStream("{".getBytes()), YSUtil.YS_ROOT + "cityguidelist_1");
		Robolectric.buildActivity(CompanyActivity.class).setup();
		// Waits for a dialog whose message is the first_bad_net_info string.
		Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& app.getString(R.string.first_bad_net_info).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// Once the dialog is shown, no activity or service has been started.
		assertEquals(null, Host.nextStarted());
	}
}
