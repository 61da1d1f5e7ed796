/*
 * Checks RecordUtil's record store under Robolectric, with the stub server running and the host's
 * services bound. setUp starts StubServer before Host.start, so the ys.server property the server
 * sets is already in place when the services are created. It also wipes YSUtil.YS_ROOT, so files
 * left by an earlier test don't carry over. Tests write through save and read through getRecords
 * or byContent. The city-name test loads the city list through readCityList and replaces the
 * Geocoder with SanyaGeocoder.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.tc.TCUtil;
import com.tc.stub.Host;
import com.tc.stub.StubServer;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.activity.TabsActivity;
import com.tc.yuanshi.city.CityService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class RecordUtilTest {
	private StubServer server;
	private Application app;
	private CityService cs;

	/** The host's geocoder: "Sanya" inside the city's box, an address with no locality (the sea) south of it, nothing elsewhere. */
	@Implements(Geocoder.class)
	public static class SanyaGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double la, double lo, int max) {
			Address address = new Address(Locale.CHINA);
			address.setLocality(la > 18.0 ? "Sanya" : null);
			// The box spans 17 to 18.6 north and 108.9 to 110.2 east. (18.2, 109.6) gives Sanya,
			// (17.5, 109.5) gives an address whose locality is null, and Paris at (48.8, 2.3)
			// gives an empty list.
			return la > 17.0 && la < 18.6 && lo > 108.9 && lo < 110.2 ? Arrays.asList(address) : new ArrayList<Address>();
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		TCUtil.deleteDir(YSUtil.YS_ROOT);
		app = Host.start();
		cs = Host.cityService;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Every record gets the same fixed middle arguments; with them, getSignedPOIInfo reads
	 * "Site_2_" in the first test. A draft value of 1 makes a draft and 0 a record.
	 */
	private void save(String city, float la, float lo, String content, String image, int draft, int time) {
		RecordUtil.record2DB(cs, city, la, lo, 1, 2, "", content, "", image, draft, 1, time);
	}

	/**
	 * This makes one unfiltered getRecords call, so it sees at most one page (30 in the paging
	 * test). A repeated content keeps only the last record read.
	 */
	private Map<String, RecordData> byContent() {
		ArrayList<RecordData> list = new ArrayList<RecordData>();
		RecordUtil.getRecords(app, null, list);
		Map<String, RecordData> map = new HashMap<String, RecordData>();
		for (RecordData r : list) {
			map.put(r.content, r);
		}
		return map;
	}

	private void readCityList() throws Exception {
		// A one-element array is used because the lambda can only capture effectively final
		// locals. If the callback reports false, waitUntil fails after its 20 seconds.
		final boolean[] ok = new boolean[1];
		cs.initTCDownload(done -> ok[0] = done);
		Host.waitUntil(() -> ok[0]);
		Host.drainTasks();
	}

	@Test
	public void savedRecordsReadBackAfterTheStart() throws Exception {
		// Launching through CompanyActivity is expected to open TabsActivity and leave one sample
		// record (三亚, with 天涯海角 in its text) plus sample.jpg.
		assertEquals(TabsActivity.class.getName(), Host.launch().getComponent().getClassName());
		ArrayList<RecordData> list = new ArrayList<RecordData>();
		RecordUtil.getRecords(app, null, list);
		RecordData sample = list.get(0);
		assertEquals(1, list.size());
		assertEquals("三亚", sample.cityName);
		assertTrue(sample.content.contains("天涯海角"));
		assertTrue(new File(RecordUtil.RECORD_ROOT + "sample.jpg").exists());

		save("Sanya", 18.25f, 109.5f, "beach", "", 0, 0);
		save("", 0, 0, "draft", "", 1, 0);
		list.clear();
		RecordUtil.getRecords(app, null, list);
		RecordData beach = list.get(0);
		assertEquals(2, list.size());
		// Saved as "Sanya", the record reads back as 三亚 with archived 1. locInfo joins la and lo
		// with a comma.
		assertEquals("三亚 beach 18.25 109.5 18.25,109.5 1", beach.cityName + " " + beach.content + " " + beach.la + " " + beach.lo + " " + beach.locInfo + " " + beach.archived);
		assertEquals("beach", RecordUtil.getRecordById(app, beach.id).content);
		// The list runs newest first, [beach, sample]. So the record before the sample is beach,
		// the one after beach in 三亚 is the sample, and nothing lies after the sample or before
		// beach.
		assertEquals(beach.id, RecordUtil.getPreRecord(app, null, sample.id).id);
		assertEquals(sample.id, RecordUtil.getNextRecord(app, "三亚", beach.id).id);
		assertNull(RecordUtil.getNextRecord(app, null, sample.id));
		assertNull(RecordUtil.getPreRecord(app, "三亚", beach.id));
		ArrayList<RecordData> cities = new ArrayList<RecordData>();
		RecordUtil.getRecordCitys(app, cities);
		// createDate carries each city's record count here: 2 for 三亚, the sample and beach, so the
		// draft is left out.
		assertEquals("三亚 2", cities.get(0).cityName + " " + cities.get(0).createDate);
		assertEquals("Site_2_", RecordUtil.getSignedPOIInfo(app));
		assertEquals(1, RecordUtil.getDraftCount(app));
		// list still holds the two earlier records, yet the draft is expected at index 0. Saved
		// with no city and no place, it reads back as 三亚.
		RecordUtil.getDrafts(app, list);
		assertEquals("draft 三亚", list.get(0).content + " " + list.get(0).cityName);
		assertEquals(2, RecordUtil.dbTime2String1(app, beach.createDate).length);
	}

	@Test
	public void pagesContinueFromWhatWasReadAndMarkSameCitySameDay() {
		// This is local midnight of 1 March in epoch seconds, which fits an int. Hours 0 to 23
		// fall on that day and 24 to 30 on the next.
		int midnight = (int) (new GregorianCalendar(2026, Calendar.MARCH, 1).getTimeInMillis() / 1000);
		for (int hour = 0; hour <= 30; hour++) {
			save("A", 1, 1, "h" + hour, "", 0, midnight + hour * 3600);
		}
		save("B", 1, 1, "other city", "", 0, midnight + 23 * 3600 + 1);
		ArrayList<RecordData> list = new ArrayList<RecordData>();
		// Pages hold 30 records. The second call adds just one record yet still returns true; only
		// the third, with nothing left, returns false.
		assertTrue(RecordUtil.getRecords(app, "A", list));
		assertEquals(30, list.size());
		assertTrue(RecordUtil.getRecords(app, "A", list));
		assertEquals(31, list.size());
		assertFalse(RecordUtil.getRecords(app, "A", list));
		StringBuilder firstOfDay = new StringBuilder();
		for (RecordData r : list) {
			firstOfDay.append(r.isSameCityAsPre ? "" : r.content + " ");
		}
		// newest first; the day changes after h24, and h0 on the second page follows h1
		assertEquals("h30 h23 ", firstOfDay.toString());
		list.clear();
		// Unfiltered, the 31 "A" records and the "B" one take two calls, 30 then 2, for 32 in all.
		RecordUtil.getRecords(app, null, list);
		RecordUtil.getRecords(app, null, list);
		assertEquals(32, list.size());
	}

	@Test
	@Config(shadows = SanyaGeocoder.class)
	public void cityNamesMatchGoogleNamesNowOrWhenTheListIsRead() throws Exception {
		save("Sanya", 18.3f, 109.5f, "named early", "", 0, 0);
		save(null, 18.2f, 109.6f, "unnamed", "", 0, 0);
		save("Paris", 48.8f, 2.3f, "abroad", "", 0, 0);
		save("", 17.5f, 109.5f, "at sea", "", 0, 0);
		assertEquals("Sanya 0", byContent().get("named early").cityName + " " + byContent().get("named early").archived);

		// Once the list is read, records are expected as 三亚 with archived 1, even those saved
		// before it: "unnamed" through the geocoder's Sanya, "named late" from 三亚市, and "no
		// place", which has no city and sits at 0, 0.
		readCityList();
		save("三亚市", 18.4f, 109.4f, "named late", "", 0, 0);
		save("", 0, 0, "no place", "", 0, 0);
		Map<String, RecordData> records = byContent();
		for (String content : new String[] { "named early", "unnamed", "named late", "no place" }) {
			assertEquals(content, "三亚 1", records.get(content).cityName + " " + records.get(content).archived);
		}
		// Paris lies outside the geocoder box, so "abroad" keeps its name and archived 0. "At sea"
		// gets an address with no locality and an empty name.
		assertEquals("Paris 0", records.get("abroad").cityName + " " + records.get("abroad").archived);
		assertEquals(" 0", records.get("at sea").cityName + " " + records.get("at sea").archived);
	}

	private int changes() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += RecordUtil.RECORD_DB_CHANGED.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void onlyNonDraftsBroadcastAChange() {
		String picture = RecordUtil.RECORD_ROOT + "1.jpg";
		// A one-byte image under RECORD_ROOT, which deleting the draft is expected to remove
		// without any broadcast.
		TCUtil.inputStream2File(new ByteArrayInputStream(new byte[1]), picture);
		save("A", 1, 1, "draft", picture, 1, 0);
		ArrayList<RecordData> drafts = new ArrayList<RecordData>();
		RecordUtil.getDrafts(app, drafts);
		RecordUtil.deleteRecordById(app, drafts.get(0).id);
		assertEquals(0, changes());
		assertFalse(new File(picture).exists());
		assertEquals(0, RecordUtil.getDraftCount(app));

		save("A", 1, 1, "record", "", 0, 0);
		assertEquals(1, changes());
		RecordUtil.deleteRecordById(app, byContent().get("record").id);
		assertEquals(2, changes());
		assertTrue(byContent().isEmpty());
	}

	@Test
	public void mapSummaryCountsPhotosCitiesAndKilometres() {
		save("三亚", 18.0f, 109.0f, "a", "a.jpg", 0, 100);
		save("三亚", 18.0f, 110.0f, "b", "", 0, 200);
		save("海口", 19.0f, 110.0f, "c", "c.jpg", 0, 300);
		save("三亚", 0, 0, "no place", "d.jpg", 0, 400);
		save("桂林", 25.0f, 110.0f, "draft", "e.jpg", 1, 500);
		ArrayList<SimplifyRecordData> points = new ArrayList<SimplifyRecordData>();
		String[] figures = new String[3];
		RecordUtil.getAllMapRecords(app, points, figures);
		// Only a, b and c count, since "no place" at 0, 0 and the draft are left out. c, saved
		// last at time 300, comes third.
		assertEquals(3, points.size());
		assertEquals(19.0f, points.get(2).la, 0);
		// 1° of longitude at 18° north, then 1° of latitude
		assertEquals("2 2", figures[0] + " " + figures[1]);
		// At about 111.2 km per degree, a to b is 111.2 × cos 18° ≈ 105.8 km, then b to c is 111.2
		// km, about 217 km in all.
		assertEquals(217.1, Double.parseDouble(figures[2]), 0.5);
	}

	@Test
	public void defaultAreaFindsTheCityAndKeepsTheLocalCopyWhenNotModified() throws Exception {
		RecordUtil.initDefaultArea();
		Host.drainTasks();
		assertEquals("三亚", RecordUtil.getHardcodeGoogleAddress(18.3f, 109.5f));
		assertEquals("海口", RecordUtil.getHardcodeGoogleAddress(20.0f, 110.5f));
		assertEquals("", RecordUtil.getHardcodeGoogleAddress(30.0f, 109.5f));

		String[] files = new File(YSUtil.YS_ROOT).list((dir, name) -> name.startsWith("defaultArea_"));
		String local = YSUtil.YS_ROOT + files[0];
		// Rewrites the local copy so its 三亚 area reads 本地. The lookup gives 本地 only if the second
		// initDefaultArea keeps this copy rather than replacing it.
		TCUtil.inputStream2File(new ByteArrayInputStream(TCUtil.file2String(local).replace("三亚", "本地").getBytes("UTF-8")), local);
		RecordUtil.initDefaultArea();
		Host.drainTasks();
		assertEquals("本地", RecordUtil.getHardcodeGoogleAddress(18.3f, 109.5f));
	}
}
