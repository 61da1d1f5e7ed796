/*
 * Exercises the city list screen and the city download service under Robolectric against a stub
 * server that serves city packages, can publish other versions or slow its chunks with chunkDelay,
 * and records in rangeStarts where each request for a city began. Each test starts with YS_ROOT
 * deleted, opens CityActivity, waits for its five rows, and taps a row's right button to start,
 * stop or restart a download. It then checks the rows' visible texts, the files on disk, and each
 * city's TCDownloadData2 in Host.cityService. Downloads and unzips run on other threads, so every
 * check polls through Host.waitUntil. waitFor also moves the main looper's clock, so the screen's
 * refresh can redraw the rows.
 */
package com.tc.yuanshi.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.stub.Host;
import com.tc.stub.NoSdkSandboxShadow;
import com.tc.stub.RealTabActivityShadow;
import com.tc.stub.RealTabHostShadow;
import com.tc.stub.StubServer;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.activity.TabsActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class, RealTabActivityShadow.class, NoSdkSandboxShadow.class })
public class CityActivityTest {
	// Package versions in epoch seconds: date() turns them into the yyyy-MM-dd text the rows show,
	// and basictimestamp holds them as text. V1 is what the cities list at first; V2 is published
	// by tests as a newer version.
	private static final int V1 = 1765800000, V2 = 1765900000;
	private StubServer server;
	private Application app;
	private CityActivity cityActivity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Removes cities left on disk by earlier tests before the app starts, so each test begins
		// with only what the first start puts there.
		TCUtil.deleteDir(YSUtil.YS_ROOT);
		server = StubServer.start();
		app = Host.start();
	}

	@After
	public void tearDown() {
		// the app's exit: downloads still running stop before the server goes
		Host.cityService.onDestroy();
		server.stop();
	}

	/** The first start (the bundled city 32 and city list), and the main screen it opens behind the city list. */
	private ActivityController<TabsActivity> tabs() throws Exception {
		Host.launch();
		// The main screen is left paused behind the city list; tests resume it later to see what
		// it does on return, such as the deferred unzip or the CITY_DATA_CHANGED broadcast.
		return Robolectric.buildActivity(TabsActivity.class).setup().pause();
	}

	private void open(Intent intent) throws Exception {
		cityActivity = Robolectric.buildActivity(CityActivity.class, intent).setup().get();
		list = (ListView) cityActivity.findViewById(R.id.city_list);
		// The list is ready once five rows are drawn; row 0 and row 4 begin with a province header
		// text.
		Host.waitUntil(() -> list.getChildCount() == 5);
	}

	/** Lets the screen's refresh tick run until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		Host.waitUntil(() -> {
			// Each poll moves the main looper 500 ms on, running whatever is due on it, before
			// checking the condition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return condition.call();
		});
	}

	private List<String> row(int i) {
		return texts(list.getChildAt(i), new ArrayList<String>());
	}

	// Collects non-empty texts depth first; an invisible or gone view is skipped with its whole
	// subtree, so hidden parts of a row never show up in the lists the tests compare.
	private static List<String> texts(View view, List<String> texts) {
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	private void tapButton(int i) {
		// The same button starts, stops or restarts the row's download, depending on its state.
		list.getChildAt(i).findViewById(R.id.city_item_right0_btn).performClick();
	}

	private TCDownloadData2 city(String id) {
		return Host.cityService.downloadDataHashMap.get(id);
	}

	/** Some of the city's package is on disk, not all of it. */
	private boolean partlyOnDisk(String id) {
		File[] cache = new File(YSUtil.YS_ROOT + id + "/Cache/").listFiles();
		// True only when Cache holds one file whose length lies strictly between 0 and the number
		// in the third underscore-separated field of its name; for a file named a_b_4096, 1000
		// bytes counts, but 0 or 4096 doesn't.
		return cache != null && cache.length == 1 && cache[0].length() > 0 && cache[0].length() < Long.parseLong(cache[0].getName().split("_")[2]);
	}

	private String size(String id, int version) throws Exception {
		// The byte length of the stub's basic zip for that city and version, formatted as the rows
		// show sizes.
		return CityDownloadUtil.getDownloadFileSize(server.zip(id, "basic", version).length);
	}

	private static String date(int seconds) {
		// Multiplying by a long keeps the product from overflowing, since V1 times 1000 exceeds
		// the int range.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000L));
	}

	@Test
	public void downloadsACityAndMakesItTheDefault() throws Exception {
		ActivityController<TabsActivity> tabs = tabs();
		open(new Intent());
		// Row 0 is the bundled city 32, already downloaded; a city not yet downloaded shows its
		// date before its size, while a downloaded one shows size, then date, then the done
		// status.
		assertEquals(Arrays.asList("海南", "三亚 ", size("32", V1), date(V1), "已下载"), row(0));
		assertEquals(Arrays.asList("海口 ", date(V1), size("33", V1)), row(1));
		assertEquals("广西", row(4).get(0));

		tapButton(1);
		// getView with no view to reuse builds the row fresh from the adapter's current state,
		// before the list redraws: the second text is a percentage and the fourth the running
		// status.
		List<String> running = texts(list.getAdapter().getView(1, null, list), new ArrayList<String>());
		assertTrue(running.toString(), running.get(1).matches("\\d+%") && running.get(3).equals("下载中"));
		waitFor(() -> row(1).contains("已下载"));
		assertEquals(Arrays.asList("海口 ", size("33", V1), date(V1), "已下载"), row(1));
		assertTrue(new File(YSUtil.YS_ROOT + "33/guides/guides.json").exists());
		// A single request starting at 0 is one fresh, uninterrupted download.
		assertEquals(Arrays.asList(0L), server.rangeStarts.get("33"));

		// Tapping a downloaded row makes it the default city and closes the list; the broadcast is
		// seen only after the tabs resume and the main looper runs.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals("33", CityDownloadUtil.getDefaultCityId(app));
		assertTrue(cityActivity.isFinishing());
		tabs.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "CITY_DATA_CHANGED".equals(intent.getAction())));
	}

	@Test
	public void resumesFromTheBytesOnDisk() throws Exception {
		server.chunkDelay = 250;
		open(new Intent().putExtra("NO_BACK", true));
		// NO_BACK makes the back button invisible.
		assertEquals(View.INVISIBLE, cityActivity.findViewById(R.id.ys_action_bar_left_btn).getVisibility());
		// stopped from its row half way: the bytes are dropped and a new start begins at 0
		tapButton(1);
		// A chunkDelay of 250 keeps the transfer slow enough to stop it after at least 128 bytes.
		waitFor(() -> city("33").getDownloadedSize() >= 128);
		tapButton(1);
		assertFalse(new File(YSUtil.YS_ROOT + "33/Cache").exists());
		tapButton(1);
		// After a stop from the row, the second request again starts at 0, as asserted below.
		waitFor(() -> server.rangeStarts.get("33").size() == 2 && city("33").getDownloadedSize() >= 128);
		// stopped with the service (the app's exit) half way: the bytes stay for the next start
		Host.cityService.onDestroy();
		// A new start of the app, whose service finds the partial file left on disk.
		Host.start();
		open(new Intent().putExtra("NO_BACK", true));
		tapButton(1);
		waitFor(() -> city("33").isDownloaded() && city("33").isPaused());
		List<Long> starts = server.rangeStarts.get("33");
		assertEquals(Arrays.asList(0L, 0L), starts.subList(0, 2));
		// The third request resumes from the kept bytes: at least 128 and short of the whole zip.
		assertTrue(starts.toString(), starts.size() == 3 && starts.get(2) >= 128 && starts.get(2) < server.zip("33", "basic", V1).length);
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/city/33/readme.txt")), "UTF-8"),
				TCUtil.file2String(YSUtil.YS_ROOT + "33/readme.txt"));

		list.performItemClick(list.getChildAt(1), 1, 0);
		// In NO_BACK mode, tapping a downloaded city starts TabsActivity.
		assertEquals(TabsActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void downloadsThreeAtOnceFallBackToTheNewestAndPauseOnFailure() throws Exception {
		server.chunkDelay = 250;
		open(new Intent());
		// City 33 still lists V1 while the server now has V2, and city 36 gets version 0.
		server.publish("33", "basic", V2);
		server.publish("36", "basic", 0);
		for (int i = 1; i <= 4; i++) {
			tapButton(i);
		}
		// three transfers at one moment; the fourth waits
		waitFor(() -> partlyOnDisk("33") && partlyOnDisk("34") && partlyOnDisk("35"));
		// City 36 has made no request while the other three hold the transfers.
		assertEquals(null, server.rangeStarts.get("36"));
		assertTrue(row(4).contains("等待中"));

		waitFor(() -> city("33").isPaused() && city("34").isPaused() && city("35").isPaused() && city("36").isPaused());
		// 404 for the listed version: the package's newest version is downloaded instead
		assertEquals(Arrays.asList(0L, 0L), server.rangeStarts.get("33"));
		assertEquals(String.valueOf(V2), TCUtil.file2String(YSUtil.YS_ROOT + "33/basictimestamp"));
		assertTrue(new File(YSUtil.YS_ROOT + "33/version.txt").exists());
		assertTrue(city("34").isDownloaded() && city("35").isDownloaded());
		// the fourth started when a slot was free; no version held at all: the city is paused, not
		// downloaded, and offers its download again
		assertTrue(server.rangeStarts.containsKey("36"));
		assertFalse(city("36").isDownloaded() || city("36").isDownloading());
		// City 36's row goes back to its listed date and size, ready to start again.
		assertEquals(Arrays.asList("广西", "桂林 ", date(V1), size("36", V1)), row(4));
	}

	@Test
	public void defersTheUnzipOfTheDefaultCityToTheMainScreen() throws Exception {
		// Published before the first start, so the bundled city 32 lists V2 and offers its
		// download.
		server.publish("32", "basic", V2);
		ActivityController<TabsActivity> tabs = tabs();
		open(new Intent());
		assertEquals(Arrays.asList("海南", "三亚 ", date(V2), size("32", V2)), row(0));

		tapButton(0);
		// The default city's unzip waits in wait4unzip, and version.txt is not written yet.
		waitFor(() -> Host.cityService.wait4unzip.contains("32") && row(0).contains("正在解压…"));
		assertFalse(new File(YSUtil.YS_ROOT + "32/version.txt").exists());
		// A slower second download keeps running while the list is closed.
		server.chunkDelay = 500;
		tapButton(1);
		waitFor(() -> partlyOnDisk("33"));

		cityActivity.findViewById(R.id.ys_action_bar_left_btn).performClick();
		assertTrue(cityActivity.isFinishing());
		tabs.resume();
		// Resuming the main screen shows a dialog while the deferred unzip runs.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the unzip doesn't wait for the other city's download
		Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// City 33 is still partly on disk, so the unzip finished while that download was still
		// running.
		assertTrue(partlyOnDisk("33"));
		assertTrue(Host.cityService.wait4unzip.isEmpty());
		assertEquals(String.valueOf(V2), TCUtil.file2String(YSUtil.YS_ROOT + "32/basictimestamp"));
		assertTrue(new File(YSUtil.YS_ROOT + "32/version.txt").exists());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "CITY_DATA_CHANGED".equals(intent.getAction())));
	}

	@Test
	public void aDownloadCutOffRetriesUntilTheServerIsBackAndResumes() throws Exception {
		server.chunkDelay = 250;
		open(new Intent());
		tapButton(1);
		waitFor(() -> partlyOnDisk("33"));
		// The old address is put back and the new server is bound to the same port, so the
		// service's retries reach it at the URL they already use.
		String address = System.getProperty("ys.server");
		server.stop();
		// the same address, refusing for a moment
		System.setProperty("ys.server", address);
		// For 1.5 s nothing listens, so the download's attempts fail in this gap.
		Thread.sleep(1500);
		server = StubServer.start(Integer.parseInt(address.split(":")[1]));
		waitFor(() -> city("33").isPaused());
		assertTrue(city("33").isDownloaded());
		assertEquals(1, server.rangeStarts.get("33").size());
		// The new server saw one request starting past 0: the download resumed from disk instead
		// of restarting.
		assertTrue(server.rangeStarts.get("33").get(0) > 0);
		assertTrue(new File(YSUtil.YS_ROOT + "33/guides/guides.json").exists());
	}

	@Test
	public void anUnzipUnderWayWhenTheServiceStopsStillFinishes() throws Exception {
		open(new Intent());
		// holds AsyncTask's serial executor, so the unzip waits behind it until the service is gone
		final CountDownLatch gate = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return null;
			}
		}.execute();
		TCDownloadData2 haikou = city("33");
		tapButton(1);
		// Waits until the download is done and its unzip is marked, though still queued behind the
		// gate.
		Host.waitUntil(() -> haikou.isUnzipping());
		Host.cityService.onDestroy();
		// The service is already destroyed when the gate opens, so the unzip runs afterwards;
		// drainTasks waits for it, and basictimestamp holding V1 shows it completed.
		gate.countDown();
		Host.drainTasks();
		assertFalse(haikou.isUnzipping());
		assertEquals(String.valueOf(V1), TCUtil.file2String(YSUtil.YS_ROOT + "33/basictimestamp"));
	}
}
