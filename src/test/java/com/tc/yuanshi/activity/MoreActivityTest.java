/*
 * Drives the more screen end to end under Robolectric against a local stub server, which records
 * the feedback issues and weibo posts that reach it. Each test clicks a row, a recommend button or
 * the action bar button, takes the Intent that click started from Host.nextStarted, and builds the
 * target screen from it with open. setUp prepares the paths, the default city and both weibo
 * instances before MoreActivity is built, because setup() runs its create, start and resume at
 * once. The bind helper plays the sign-in WebView and hands the bind screen's result back to the
 * screen that asked for it.
 */
package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.stub.Host;
import com.tc.stub.RealShowDialogShadow;
import com.tc.stub.StubServer;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.WeiboBindActivity;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityDownloadUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealShowDialogShadow.class)
public class MoreActivityTest {
	private StubServer server;
	private Application app;
	private MoreActivity more;
	/**
	 * The expected share text, built from the same email_format string filled with share_name and
	 * app_url; every channel's text is compared against it.
	 */
	private String share;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		app = Host.start();
		// what CompanyActivity does at start
		YSUtil.initYSPath(app);
		CityDownloadUtil.setDefaultCityId(app, "32");
		SinaWeibo.createInstance(app);
		TencentWeibo.createInstance(app);
		more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		share = app.getString(R.string.email_format, app.getString(R.string.share_name), app.getString(R.string.app_url));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Checks that the intent names type before building the activity, so a click that started the
	 * wrong screen fails here; the intent becomes the new activity's getIntent, extras included.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Intent clickRow(String key) {
		// Rows are found by a tag made of the key, a colon and the key's value in
		// ys_type_name_map. When the click starts nothing, Host.nextStarted gives null, which
		// weChatTimelineNeedsItsApiLevel relies on.
		more.getWindow().getDecorView().findViewWithTag(key + ":" + ((YSApplication) app).ys_type_name_map.get(key)).performClick();
		return Host.nextStarted();
	}

	private Intent recommend(int button) {
		clickRow("recommend");
		// The button is a position tag inside recommend_buttons: 0 email, 1 SMS, 2 and 3 the weibo
		// screen (3 with type tencent), 4 and 5 the com.tencent.mm shares, as the tests below
		// show.
		ShadowDialog.getLatestDialog().findViewById(R.id.recommend_buttons).findViewWithTag(String.valueOf(button)).performClick();
		return Host.nextStarted();
	}

	private static String toast() {
		View view = ShadowToast.getLatestToast().getView();
		// A toast with its own TextView holds its text there; otherwise the shadow's recorded text
		// is read.
		return view instanceof TextView ? ((TextView) view).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	private static void send(Activity activity) {
		activity.findViewById(R.id.ys_action_bar_right_btn).performClick();
	}

	/**
	 * Plays the WebView of the bind screen asked for result: it follows the server's sign-in page to
	 * the redirect (else a redirect with an unknown code); the screen's result goes back to from.
	 */
	private int bind(Activity from, String type, boolean withServerRedirect) throws Exception {
		// Must follow the click that asked for a bind, since it takes the next pending for-result
		// start of from.
		ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type, forResult.intent.getStringExtra(WeiboBindActivity.BIND_TYPE));
		WeiboBindActivity bind = open(WeiboBindActivity.class, forResult.intent);
		WebView webView = (WebView) bind.findViewById(R.id.bind_webview);
		String url = shadowOf(webView).getLastLoadedUrl();
		// Without the server's redirect, the redirect_uri from the loaded URL gets code=unknown,
		// and bindFailureReturnsCanceled shows the screen then ends with RESULT_CANCELED.
		String redirect = Uri.parse(url).getQueryParameter("redirect_uri") + "?code=unknown";
		if (withServerRedirect) {
			// Requests the same path and query from the stub server at ys.server without following
			// redirects, so the Location header carries the redirect the server itself issues.
			HttpURLConnection page = (HttpURLConnection) new URL("http://" + System.getProperty("ys.server") + new URL(url).getFile()).openConnection();
			page.setInstanceFollowRedirects(false);
			redirect = page.getHeaderField("Location");
		}
		// Handing the redirect to the WebViewClient's onPageStarted stands in for the navigation;
		// the bind screen then finishes, which the next line waits for.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
		Host.waitUntil(bind::isFinishing);
		int result = shadowOf(bind).getResultCode();
		// Robolectric does not pass results back by itself; receiveResult delivers the bind
		// screen's code, with no data, to from's onActivityResult.
		shadowOf(from).receiveResult(forResult.intent, result, null);
		return result;
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = open(AboutActivity.class, clickRow("about"));
		assertTrue(Host.visibleTexts(about).containsAll(Arrays.asList("关于", "三亚指南", "版本 1.0")));
	}

	@Test
	public void feedbackReachesServerWithDeviceAndVersion() throws Exception {
		FeedbackActivity feedback = open(FeedbackActivity.class, clickRow("feedback"));
		assertEquals("意见反馈", ((TextView) feedback.findViewById(R.id.ys_action_bar_title)).getText().toString());
		// A send with both fields empty is refused with a toast and reaches no server.
		send(feedback);
		assertEquals("请填写反馈内容", toast());
		((EditText) feedback.findViewById(R.id.email_edit)).setText("a@b.c");
		((EditText) feedback.findViewById(R.id.feedback_edit)).setText("hello");
		send(feedback);
		// Only after the screen finishes is the issue sure to have reached the server.
		Host.waitUntil(feedback::isFinishing);
		assertEquals(1, server.issues.size());
		assertEquals("a@b.c", server.issues.get(0)[0]);
		String issue = server.issues.get(0)[1];
		// The issue text starts with the device model, carries product and version, and ends with
		// a colon and the entered text.
		assertTrue(issue, issue.startsWith("机型：" + Build.MODEL) && issue.contains("产品：三亚指南  版本 1.0") && issue.endsWith(":hello"));
	}

	@Test
	public void feedbackEmailIsChecked() throws Exception {
		FeedbackActivity feedback = open(FeedbackActivity.class, clickRow("feedback"));
		((EditText) feedback.findViewById(R.id.email_edit)).setText("a@b");
		((EditText) feedback.findViewById(R.id.feedback_edit)).setText("hello");
		send(feedback);
		assertEquals("邮箱格式不正确", toast());
		((EditText) feedback.findViewById(R.id.email_edit)).setText("");
		// An empty email is accepted, unlike a malformed one, and the issue reaches the server
		// with an empty address.
		send(feedback);
		Host.waitUntil(() -> server.issues.size() == 1);
		assertEquals("", server.issues.get(0)[0]);
	}

	@Test
	public void recommendByEmailAndSms() {
		Intent email = recommend(0);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(share, email.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("commonres/guides/cover.jpg"));
		Intent sms = recommend(1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// smsto: with no number leaves the recipient open; the text travels in sms_body.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(share, sms.getStringExtra("sms_body"));
	}

	@Test
	public void bindSinaInSettings() throws Exception {
		send(more);
		SettingActivity setting = open(SettingActivity.class, Host.nextStarted());
		assertTrue(Host.visibleTexts(setting).contains("新浪微博：未绑定"));
		setting.findViewById(R.id.sina_button).performClick();
		// A server redirect makes the bind succeed, and the settings screen redraws its Sina line
		// afterwards.
		assertEquals(Activity.RESULT_OK, bind(setting, "SINA", true));
		assertTrue(Host.visibleTexts(setting).contains("新浪微博：已绑定"));
		assertTrue(SinaWeibo.isBound());
	}

	@Test
	public void bindFailureReturnsCanceled() throws Exception {
		WeiboActivity weibo = open(WeiboActivity.class, recommend(2));
		send(weibo);
		// Sending while unbound first asks for a bind; here it fails, so the screen stays open and
		// nothing is posted.
		assertEquals(Activity.RESULT_CANCELED, bind(weibo, "SINA", false));
		assertEquals("新浪微博绑定失败", ShadowToast.getTextOfLatestToast());
		assertTrue(!weibo.isFinishing() && server.posts.isEmpty());
	}

	@Test
	public void unboundPostingBindsFirstThenReachesServer() throws Exception {
		Intent intent = recommend(3);
		assertEquals("tencent", intent.getStringExtra("type"));
		WeiboActivity weibo = open(WeiboActivity.class, intent);
		send(weibo);
		assertEquals(Activity.RESULT_OK, bind(weibo, "TENCENT", true));
		// The successful bind carries on with the pending post, so the screen finishes only once
		// the post is sent.
		Host.waitUntil(weibo::isFinishing);
		assertEquals(1, server.posts.size());
		assertEquals("tencent", server.posts.get(0)[0]);
		assertEquals(share, server.posts.get(0)[1]);
		// The post's third field is the image's size in bytes, compared with the file named by
		// image_path.
		assertEquals(String.valueOf(new File(intent.getStringExtra("image_path")).length()), server.posts.get(0)[2]);
	}

	private void installWeChat(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.versionCode = versionCode;
		// Registers the package with the shadow package manager, so the app's lookup of
		// com.tencent.mm sees that version code.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void weChatSendsWebpage() {
		installWeChat(0x21020001);
		Intent intent = recommend(4);
		assertEquals("com.tencent.mm", intent.getPackage());
		assertEquals("WXWebpageObject", intent.getStringExtra("type"));
		assertEquals(app.getString(R.string.app_url), intent.getStringExtra("content"));
		assertEquals(share, intent.getStringExtra("description"));
		assertTrue(intent.getByteArrayExtra("thumbData").length > 0);
	}

	@Test
	public void weChatTimelineNeedsItsApiLevel() {
		// With no package installed, button 4 starts nothing and toasts. With 0x21020000, button 5
		// is still refused. With 0x21020001 it starts, with scene 1.
		assertNull(recommend(4));
		assertEquals("未安装微信或微信版本过低", ShadowToast.getTextOfLatestToast());
		installWeChat(0x21020000);
		assertNull(recommend(5));
		assertEquals("当前微信版本不支持分享到朋友圈", ShadowToast.getTextOfLatestToast());
		installWeChat(0x21020001);
		assertEquals(1, recommend(5).getIntExtra("scene", -1));
	}
}
