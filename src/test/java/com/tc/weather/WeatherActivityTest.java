/*
 * Robolectric tests of the weather screen. The first starts the app against a stub server, opens
 * the screen, checks the default city's values, refreshes, and then stops the server to check that
 * a failed refresh keeps the old weather. The second runs with no server: it checks the empty
 * state, then puts a one-day forecast into the service and sends WEATHER_EVENT to redraw. Host
 * launches the app and waits for background work, and the two helpers read a view's text or
 * visibility by id.
 */
package com.tc.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.stub.Host;
import com.tc.stub.StubServer;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.activity.TabsActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	private static String text(WeatherActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int shown(WeatherActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Start as the app does, open the weather screen, refresh, then refresh with the server down. */
	@Test
	public void showsTheDefaultCitysWeatherAndKeepsItWhenRefreshFails() throws Exception {
		// The stub is started before the app so that the app's requests go to it; the finally
		// block stops it even when an assertion fails.
		StubServer server = StubServer.start();
		try {
			Host.start();
			// Launching as the app does ends on TabsActivity and starts the services that the
			// weather screen reads.
			assertEquals(TabsActivity.class.getName(), Host.launch().getComponent().getClassName());
			WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
			// The footer shows the update time only after the weather has arrived, so waiting for
			// it puts the later checks after the load.
			Host.waitUntil(() -> text(activity, R.id.weather_activity_footer).equals("更新时间：2026-12-15    18:00"));
			List<String> texts = Host.visibleTexts(activity);
			// containsAll checks the content without depending on layout order, and the failure
			// message prints every visible text.
			assertTrue(texts.toString(), texts.containsAll(Arrays.asList("三亚    晴", "12-15    星期二", "28°", "22°/29°", "东北风 3级",
					"湿度 70%", "紫外线 强", "星期三", "12-16", "23°/28°", "星期六", "12-19", "更新时间：2026-12-15    18:00")));
			// Today's day fills the head of the screen, so the list holds only the later days;
			// compare the one-day case below, which lists no row.
			assertEquals(4, ((ListView) activity.findViewById(R.id.weather_activity_forecast)).getCount());
			// The background is chosen from the weather condition: a sunny day gives
			// weather_sunny_bg.
			assertEquals(R.drawable.weather_sunny_bg, shadowOf(activity.findViewById(R.id.weather_activity).getBackground()).getCreatedFromResId());
			assertEquals(View.GONE, shown(activity, R.id.weather_activity_today_no_weather));

			View refresh = activity.findViewById(R.id.ys_action_bar_right_btn);
			refresh.performClick();
			// While the refresh runs, the progress bar shows and the refresh button is hidden.
			assertEquals(View.VISIBLE, shown(activity, R.id.weather_activity_head_progessbar));
			assertEquals(View.INVISIBLE, refresh.getVisibility());
			// In both outcomes, the button becoming visible again marks the end of the refresh.
			Host.waitUntil(() -> refresh.getVisibility() == View.VISIBLE);
			assertEquals("更新时间：2026-12-15    18:00", text(activity, R.id.weather_activity_footer));

			// The address is saved and restored around stop, so the next refresh goes to the same
			// port, now closed, and fails.
			String address = System.getProperty("ys.server");
			server.stop();
			System.setProperty("ys.server", address);
			refresh.performClick();
			Host.waitUntil(() -> refresh.getVisibility() == View.VISIBLE);
			assertEquals(View.INVISIBLE, shown(activity, R.id.weather_activity_head_progessbar));
			// The footer's failure text replaces the update time, while the weather shown earlier
			// stays on screen.
			assertEquals("天气更新失败", text(activity, R.id.weather_activity_footer));
			assertTrue(Host.visibleTexts(activity).containsAll(Arrays.asList("三亚    晴", "28°", "22°/29°", "星期三", "23°/28°")));
			// a new service starts from the saved weather
			assertEquals("三亚", Robolectric.buildService(WeatherService.class).create().get().weather.getCityName());
		} finally {
			// This also runs after the stop above, so stop is called twice on the normal path.
			server.stop();
		}
	}

	/** No saved weather shows the no-weather image and "no data"; a forecast of one day lists no row. */
	@Test
	public void emptyWeatherAndOneDayForecast() throws Exception {
		// No stub server is started, so the first update fails and the screen shows its empty
		// state.
		Host.start();
		WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
		Host.waitUntil(() -> text(activity, R.id.weather_activity_footer).equals("天气更新失败"));
		assertEquals(View.VISIBLE, shown(activity, R.id.weather_activity_today_no_weather));
		assertEquals(View.GONE, shown(activity, R.id.weather_activity_today_temperature));
		assertEquals("暂无数据", text(activity, R.id.weather_activity_today_temperatures));

		// The service's weather is replaced directly with a parsed forecast of one day, whose
		// condition "rainy" is shown as 雨.
		Host.weatherService.weather = new WeatherService.Weather(new JSONObject("{\"city\":\"三亚\",\"condition\":\"rainy\",\"temperature\":\"25\","
				+ "\"forecast\":[{\"low\":\"19\",\"high\":\"26\",\"condition\":\"rainy\",\"dayOfWeek\":\"星期二\",\"date\":\"12-15\"}]}"));
		// The broadcast makes the activity read the service's weather again.
		activity.sendBroadcast(new Intent("WEATHER_EVENT").putExtra("WEATHER_EVENT", true));
		// Today's low and high are taken from the only forecast day.
		Host.waitUntil(() -> text(activity, R.id.weather_activity_today_temperatures).equals("19°/26°"));
		assertEquals(0, ((ListView) activity.findViewById(R.id.weather_activity_forecast)).getCount());
		assertEquals("三亚    雨", text(activity, R.id.weather_activity_today_info_0));
		assertEquals(View.VISIBLE, shown(activity, R.id.weather_activity_footer));
	}
}
