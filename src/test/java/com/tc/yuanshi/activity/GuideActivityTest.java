/*
 * Robolectric tests of the guide tab and what it opens, run against the stub server with the real
 * tab host shadows: the tab's rows for guides, items, weather and city, the guide page's WebView
 * links, and the POI, conf and item readers over the unzipped city. The helpers build the path
 * step by step: guideTab launches the app and waits for the city, click taps a row and returns the
 * next started intent, and guidePage opens guide 1 and waits for its init call. init splits the
 * page's last javascript:init URL into the favourites and shares JSON, and link passes a URL to
 * the page's WebViewClient as if it were tapped.
 */
package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.tc.TCUtil;
import com.tc.stub.Host;
import com.tc.stub.NoSdkSandboxShadow;
import com.tc.stub.RealTabActivityShadow;
import com.tc.stub.RealTabHostShadow;
import com.tc.stub.StubServer;
import com.tc.weather.WeatherActivity;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.FavoriteHandler;
import com.tc.yuanshi.ShareHandler;
import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityActivity;
import com.tc.yuanshi.data.item.PoiConf;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.data.item.PoiItems;
import com.tc.yuanshi.data.item.YSItem;
import com.tc.yuanshi.data.item.YSItems;
import com.tc.yuanshi.record.RecordMainActivity;
import com.tc.yuanshi.record.RecordUtil;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.RealTabSpecShadow.class, RealTabActivityShadow.class, NoSdkSandboxShadow.class })
public class GuideActivityTest {
	// Both arguments must be single-quoted, with exactly " , " between them, or init returns null.
	private static final Pattern INIT = Pattern.compile("javascript:init\\('(.*)' , '(.*)'\\)");
	private StubServer server;
	private YSApplication app;

	@Before
	public void setUp() throws Exception {
		// Wiping the data root makes every test start from the bundled city.
		TCUtil.deleteDir(YSUtil.YS_ROOT);
		server = StubServer.start();
		app = (YSApplication) Host.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The start as the user sees it, up to the guide tab with the city bound. */
	private GuideActivity guideTab() throws Exception {
		TabActivity tabs = (TabActivity) Robolectric.buildActivity(TabsActivity.class, Host.launch()).setup().get();
		// The guide tab is the tab activity's current child activity right after the tabs are set
		// up.
		GuideActivity tab = (GuideActivity) tabs.getLocalActivityManager().getCurrentActivity();
		Host.waitUntil(() -> Host.visibleTexts(tab).contains("三亚"));
		return tab;
	}

	private static Intent click(Activity tab, int position) {
		((ListView) tab.findViewById(R.id.guide_list)).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return Host.nextStarted();
	}

	/** Guide "1" opened from the tab's guide list, once its favourites and shares are sent. */
	private ActivityController<YSHtmlActivityNoMapLoadData> guidePage() throws Exception {
		GuideActivity tab = guideTab();
		// The first tap on row 0 opens the guide list inside the tab and starts nothing; the
		// second tap, on the first guide, opens guide 1.
		assertNull(click(tab, 0));
		Host.waitUntil(() -> Host.visibleTexts(tab).containsAll(Arrays.asList("攻略", "三亚海滨一日游", "三亚购物与玩乐")));
		Intent intent = click(tab, 0);
		assertEquals("三亚", intent.getStringExtra(YSHtmlActivityNoMapLoadData.KEY_CITY_NAME));
		ActivityController<YSHtmlActivityNoMapLoadData> page = Robolectric.buildActivity(YSHtmlActivityNoMapLoadData.class, intent).setup();
		Host.waitUntil(() -> init(page.get()) != null);
		return page;
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** The favourites and shares of the page's last init call, or null. */
	private static String[] init(Activity page) {
		String url = shadowOf(webView(page)).getLastLoadedUrl();
		// A null URL is matched as an empty string, so the helper returns null instead of
		// throwing.
		Matcher m = INIT.matcher(url == null ? "" : url);
		return m.matches() ? new String[] { m.group(1), m.group(2) } : null;
	}

	private static boolean link(Activity page, String url) {
		return shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
	}

	@Test
	public void guidePageShowsItsFavouritesAndShares() throws Exception {
		// "Site:12," must not count as site 1; restaurant goes to the page as "rest"
		new FavoriteHandler(app).insertPoi("32", "Site", 12);
		new FavoriteHandler(app).insertPoi("32", "Restaurant", 3);
		new ShareHandler(app).insertPoi("32", "hotel", 5);
		YSHtmlActivityNoMapLoadData page = guidePage().get();

		// The second visible text is the guide's title.
		assertEquals("三亚海滨一日游", Host.visibleTexts(page).get(1));
		String data = shadowOf(webView(page)).getLastLoadDataWithBaseURL().data;
		// The page HTML is loaded with an initial-scale viewport, and without a fixed width of
		// 640.
		assertTrue(data.contains("initial-scale=") && !data.contains("width=640"));
		// The base URL is guide 1's folder, so relative links in the page resolve inside it.
		assertEquals("file://" + YSUtil.YS_ROOT + "32/guides/1/", shadowOf(webView(page)).getLastLoadDataWithBaseURL().baseUrl);
		// Site 12 is absent from the page, so site 1's entries do not match it by prefix.
		assertEquals("{\"rest\":[\"3\"]}", new JSONObject(init(page)[0]).toString());
		assertEquals("{\"hotel\":[\"5\"]}", new JSONObject(init(page)[1]).toString());
	}

	@Test
	public void favouriteLinkTogglesThePoiHereAndOnTheServer() throws Exception {
		ActivityController<YSHtmlActivityNoMapLoadData> controller = guidePage();
		YSHtmlActivityNoMapLoadData page = controller.get();
		// Both init arguments are empty when nothing is favourited or shared.
		assertEquals("", init(page)[0] + init(page)[1]);

		// true means the page handles the favorite scheme itself: it stores the POI, shows a toast
		// and then updates the server in the background.
		assertTrue(link(page, "favorite://site:1"));
		assertTrue(new FavoriteHandler(app).hasPoi("32", "Site", 1));
		assertNotNull(ShadowToast.getLatestToast());
		Host.waitUntil(() -> server.favorites.getOrDefault("site:1", 0) == 1);
		controller.pause().resume();
		// the quota asked again on resume reports the new count
		Host.waitUntil(() -> page.poi_quota.poi_map.containsKey("site:1") && page.poi_quota.poi_map.get("site:1").favorite == 1 && init(page)[0].contains("site"));

		// A second tap on the same link removes the favourite locally and lowers the server's
		// count to 0.
		link(page, "favorite://site:1");
		assertFalse(new FavoriteHandler(app).hasPoi("32", "Site", 1));
		Host.waitUntil(() -> server.favorites.get("site:1") == 0);
	}

	@Test
	public void sharingAPoiSavesARecordAndMarksItShared() throws Exception {
		YSHtmlActivityNoMapLoadData page = guidePage().get();
		// The page's type name "rest" is turned into "restaurant" in the intent that starts
		// RecordMainActivity.
		assertTrue(link(page, "share://rest:3"));
		Intent intent = Host.nextStarted();
		assertEquals("restaurant", intent.getStringExtra("COMMENT_POI_TYPE"));
		// The record's picture is the POI's image file inside the guide folder.
		assertEquals(YSUtil.YS_ROOT + "32/guides/1/2.jpg", intent.getStringExtra("RECORD_PIC"));
		assertTrue(intent.getStringExtra("RECORD_CONTENT").contains("三亚") && intent.getStringExtra("RECORD_CONTENT").endsWith("guide/2.html"));

		RecordMainActivity record = Robolectric.buildActivity(RecordMainActivity.class, intent).setup().get();
		// Idling lets the CityService connection arrive; without it, the confirm tap would be
		// ignored.
		shadowOf(Looper.getMainLooper()).idle();
		record.findViewById(R.id.ys_action_bar_right_btn).performClick();
		assertTrue(record.isFinishing());
		// After the save, the guide page's shares list includes the restaurant.
		Host.waitUntil(() -> init(page)[1].contains("rest"));
		assertEquals("{\"rest\":[\"3\"]}", new JSONObject(init(page)[1]).toString());
		assertTrue(new ShareHandler(app).hasPoi("32", "restaurant", 3));

		// The restaurant's record is stored with poitypeid 2, type 2 and isdraft 0.
		Cursor c = SQLiteDatabase.openDatabase(RecordUtil.RECORD_DB_NAME, null, SQLiteDatabase.OPEN_READONLY)
				.rawQuery("SELECT cityname, content, imagename, la, locinfo FROM record WHERE poitypeid = 2 AND poiid = 3 AND type = 2 AND isdraft = 0", null);
		assertTrue(c.moveToFirst());
		assertEquals("三亚", c.getString(0));
		assertEquals(intent.getStringExtra("RECORD_CONTENT"), c.getString(1));
		// The stored image name is a copy under RecordUtil.RECORD_ROOT, and that file exists.
		assertTrue(c.getString(2).startsWith(RecordUtil.RECORD_ROOT) && TCUtil.fileExists(c.getString(2)));
		// The latitude was narrowed to float before it was stored, so it is compared with a
		// tolerance.
		assertEquals(18.254, c.getDouble(3), 0.001);
		assertEquals("三亚市天涯区新建街第一市场", c.getString(4));
		c.close();
	}

	@Test
	public void poiLinkShowsThePoiAndHomeClosesTheGuidePage() throws Exception {
		ActivityController<YSHtmlActivityNoMapLoadData> controller = guidePage();
		assertTrue(link(controller.get(), "poi://restaurant:3"));
		Intent intent = Host.nextStarted();
		// The poi link's lower-case "restaurant" reaches PoiActivity as "Restaurant".
		assertEquals("Restaurant", intent.getStringExtra("poi_type"));

		PoiActivity poi = Robolectric.buildActivity(PoiActivity.class, intent).setup().get();
		assertTrue(Host.visibleTexts(poi).containsAll(Arrays.asList("三亚", "第一市场海鲜加工", "人均 : 80 元", "三亚市天涯区新建街第一市场", "0898-88250000", "10:00-23:00")));
		assertEquals("file://" + YSUtil.YS_ROOT + "32/restaurant/3/intro/introduce.html", shadowOf(webView(poi)).getLastLoadedUrl());
		// The POI page's right button returns RESULT_OK, and feeding that result to the guide page
		// makes it finish.
		poi.findViewById(R.id.ys_action_bar_right_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(poi).getResultCode());
		shadowOf(controller.get()).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void itemRowListsItsItemsAndAnItemOpensItsPage() throws Exception {
		GuideActivity tab = guideTab();
		// Row 1 opens the item list inside the tab and starts nothing.
		assertNull(click(tab, 1));
		Host.waitUntil(() -> Host.visibleTexts(tab).containsAll(Arrays.asList("交通", "机场", "公交")));
		Intent intent = click(tab, 0);
		String url = "file://" + YSUtil.YS_ROOT + "32/traffic/1.html";
		// The item's page URL is a file URL under the city's traffic folder.
		assertEquals(url, intent.getStringExtra(HtmlActivity.KEY_URL));
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(url, shadowOf(webView(html)).getLastLoadedUrl());
		assertTrue(TCUtil.file2String(url.substring("file://".length())).contains("机场"));
	}

	@Test
	public void rowsOpenWeatherAndCityBackReturnsToThemAndCityChangeReloads() throws Exception {
		GuideActivity tab = guideTab();
		// Row 2 opens the weather screen and row 3 opens the city screen.
		assertEquals(WeatherActivity.class.getName(), click(tab, 2).getComponent().getClassName());
		assertEquals(CityActivity.class.getName(), click(tab, 3).getComponent().getClassName());
		click(tab, 1);
		// Back after opening the item list returns the tab to its top rows.
		tab.onBackPressed();
		Host.waitUntil(() -> Host.visibleTexts(tab).containsAll(Arrays.asList("三亚", "攻略", "城市")));

		// guides.json is replaced by a single guide with id 3, to show that the list is read
		// again.
		TCUtil.inputStream2File(new ByteArrayInputStream("[{\"id\":\"3\",\"title\":\"新攻略\",\"uri\":\"guides/1/index.html\",\"items\":[]}]".getBytes("UTF-8")),
				YSUtil.YS_ROOT + "32/guides/guides.json");
		click(tab, 0);
		// CITY_DATA_CHANGED makes the tab reload, and the wait for "城市" shows the top rows again.
		app.sendBroadcast(new Intent("CITY_DATA_CHANGED"));
		Host.waitUntil(() -> Host.visibleTexts(tab).contains("城市"));
		click(tab, 0);
		// Opening the first guide now gives id 3, so the reload read the new file.
		assertEquals("3", click(tab, 0).getStringExtra(YSHtmlActivityNoMapLoadData.CURRENT_GUIDE_ID));
	}

	@Test
	public void guideLinksOpenGuidesFilesAndStreamsAndCloseAllClosesEveryPage() throws Exception {
		YSHtmlActivityNoMapLoadData page = guidePage().get();
		link(page, "image://1.jpg");
		Intent image = Host.nextStarted();
		assertEquals("file://" + YSUtil.YS_ROOT + "32/guides/1/1.jpg", image.getDataString());
		assertEquals("image/*", image.getType());
		link(page, "tcvideo://media.example/sanya.mp4");
		// The tcvideo scheme is replaced by http for the player.
		assertEquals("http://media.example/sanya.mp4", Host.nextStarted().getDataString());

		link(page, "guide://2");
		YSHtmlActivityNoMapLoadData page2 = Robolectric.buildActivity(YSHtmlActivityNoMapLoadData.class, Host.nextStarted()).setup().get();
		assertEquals("三亚购物与玩乐", Host.visibleTexts(page2).get(1));
		// Close-all on the second page also finishes the first page.
		page2.findViewById(R.id.title_left_closeall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing() && page2.isFinishing());
	}

	@Test
	public void poiItemsQueryReadsRowsTypesAndCostsSortedByGbName() throws Exception {
		TCUtil.unzip("src/main/assets/city.zip", YSUtil.YS_ROOT + "32");
		PoiItems poiItems = new PoiItems(app, app);
		poiItems.clearItems(app, "32");
		// The categories to query include All and Favorite as well as the real POI types.
		poiItems.newQuery(app, "32", Arrays.asList("All", "Favorite", "Site", "Restaurant"));
		StringBuilder names = new StringBuilder();
		for (PoiItem item : poiItems.items) {
			names.append(item.getCHName()).append(",");
		}
		// The order is that of the GB-encoded names, which differs from plain Unicode order for
		// these names.
		assertEquals("第一市场海鲜加工,三亚湾椰子鸡,天涯海角,亚龙湾,", names.toString());
		// ids_map holds each type's ids as "Type:id,id", the form that YSPoiQuota.request takes.
		assertEquals("Site:1,2", poiItems.ids_map.get("Site").toString());
		PoiItem site = poiItems.getItem("Site", 1);
		assertEquals("天涯区", site.region);
		assertEquals("海滨风光,海湾沙滩", site.poi_type);
		// The cost line is formatted per POI: a site with a price shows its ticket price, a free
		// site shows 免费, and a restaurant shows a per-person price.
		assertEquals("门票 : 81 元", site.conf.average_cost);
		assertEquals("免费", poiItems.getItem("Site", 2).conf.average_cost);
		assertEquals("人均 : 60 元", poiItems.getItem("Restaurant", 4).conf.average_cost);
	}

	@Test
	public void confXmlFillsItsFieldsByItemIcon() throws Exception {
		TCUtil.unzip("src/main/assets/city.zip", YSUtil.YS_ROOT + "32");
		// PoiConf takes the type and id, and parseConfXml reads that POI's conf file from city 32.
		PoiConf site = new PoiConf("Site", "1");
		site.parseConfXml(app, "32");
		assertEquals("三亚市天涯区天涯海角游览区", site.address);
		assertEquals("0898-88910131", site.phone);
		assertEquals("07:30-18:30", site.open_close_time);
		assertEquals("市区乘25路公交可到", site.exit_entrance);
		assertEquals("天涯海角", site.taxiCardHashMap.get("name"));
		// The icon becomes a file URL under the POI's type and id folder.
		assertEquals("file://" + YSUtil.YS_ROOT + "32/site/1/icon.jpg", site.icon);
		// The introduction page can differ per POI: guide.html for this site and introduce.html
		// for the hotel.
		assertTrue(site.getIntroducePath(app, "32").endsWith("site/1/intro/guide.html"));
		PoiConf hotel = new PoiConf("Hotel", "5");
		hotel.parseConfXml(app, "32");
		assertEquals("http://www.example.com", hotel.web_site_url);
		assertEquals("酒店网站", hotel.web_site);
		assertTrue(hotel.getIntroducePath(app, "32").endsWith("hotel/5/intro/introduce.html"));
	}

	@Test
	public void itemXmlListsItemsWithTheirPathsAndAlbums() throws Exception {
		// Three items, one of them of type album, with img children carrying the thumb and title
		// attributes and the image as their text.
		String xml = "<city><item id=\"1\" name=\"机场\" type=\"html\" url=\"traffic/1.html\" icon=\"1.png\"/>"
				+ "<item id=\"2\" name=\"图\" type=\"album\" url=\"a.html\" icon=\"a.png\"><img thumb=\"t0\">i0</img></item>"
				+ "<item id=\"3\" name=\"公交\" type=\"html\" url=\"x/2.html\" icon=\"2.png\"><img thumb=\"t1\" title=\"站\">i1</img></item></city>";
		TCUtil.inputStream2File(new ByteArrayInputStream(xml.getBytes("UTF-8")), YSUtil.YS_ROOT + "99/traffic/traffic.xml");
		YSItems items = new YSItems(app, app, 1);
		items.init(99);
		List<YSItem> list = items.itemList;
		// The item of type album is left out, so only the two html items remain.
		assertEquals(2, list.size());
		String root = YSUtil.YS_ROOT + "99/traffic/";
		// url becomes a file URL relative to the XML's folder, while icon stays a plain path.
		assertEquals("file://" + root + "1.html", list.get(0).url);
		assertEquals(root + "1.png", list.get(0).icon);
		assertEquals("file://" + root + "x/2.html", list.get(1).url);
		assertEquals(0, list.get(0).album.size());
		// The img element's text becomes img, and its attributes fill thumb and title.
		assertEquals("i1", list.get(1).album.get(0).img);
		assertEquals("站", list.get(1).album.get(0).title);
	}
}
