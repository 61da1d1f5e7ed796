/*
 * Gives every screen the shared pieces it needs: onCreate keeps the application and its context,
 * setContentView fills the action bar right after the layout exists, and onStart and onStop open
 * and close the analytics session in pairs. Helpers set bar buttons, show a reused progress dialog
 * and an icon toast, and run small checks. Because initActionBar runs inside setContentView, a
 * subclass must read every value its action bar needs before calling setContentView.
 */
package com.tc.yuanshi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.ys.sanya.R;

import java.util.regex.Pattern;

/**
 * Base of every screen: the application, the action bar of the layout (ys_action_bar), progress,
 * toasts and the analytics session. initActionBar runs once the content view is set.
 */
public abstract class YSBaseActivity extends Activity {
	/** Stands for "no drawable" in the action setters. */
	public static final int NONE = -7;
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	protected YSApplication ysApplication;
	protected Context applicationContext;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cast to YSApplication, so the application class of the app must be YSApplication or
		// every screen fails here.
		ysApplication = (YSApplication) getApplication();
		applicationContext = getApplicationContext();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Runs after super so findViewById can reach the bar's views; PoiActivity and
		// WeiboActivity read their extras before this call for that reason.
		initActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		TCFlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	protected void onStop() {
		super.onStop();
		TCFlurryAgent.onEndSession(this);
	}

	protected abstract void initActionBar();

	/**
	 * The left button keeps its layout background, because bgRes is fixed to NONE here; passing
	 * NONE as secondIconRes adds no second button.
	 */
	protected void setLeftAction(int iconRes, View.OnClickListener onClickListener, int secondIconRes, int secondBgRes, View.OnClickListener secondOnClickListener) {
		setAction(R.id.ys_action_bar_left_btn, iconRes, NONE, onClickListener);
		addSecondAction(R.id.ys_action_bar_left, secondIconRes, secondBgRes, secondOnClickListener);
	}

	protected void setRightAction(int iconRes, int bgRes, View.OnClickListener onClickListener, int secondIconRes, int secondBgRes, View.OnClickListener secondOnClickListener) {
		setAction(R.id.ys_action_bar_right_btn, iconRes, bgRes, onClickListener);
		addSecondAction(R.id.ys_action_bar_right, secondIconRes, secondBgRes, secondOnClickListener);
	}

	private void setAction(int viewId, int iconRes, int bgRes, View.OnClickListener onClickListener) {
		ImageView button = (ImageView) findViewById(viewId);
		// NONE leaves the layout's image or background as it is, while the listener is always
		// replaced and the button always made visible.
		if (iconRes != NONE) {
			button.setImageResource(iconRes);
		}
		if (bgRes != NONE) {
			button.setBackgroundResource(bgRes);
		}
		button.setOnClickListener(onClickListener);
		button.setVisibility(View.VISIBLE);
	}

	/** A second button beside the first, only when an icon is given. */
	private void addSecondAction(int containerId, int iconRes, int bgRes, View.OnClickListener onClickListener) {
		// Each call with an icon appends a new view to the container, so calling this twice adds
		// two buttons.
		if (iconRes != NONE) {
			ImageView button = new ImageView(this);
			button.setImageResource(iconRes);
			if (bgRes != NONE) {
				button.setBackgroundResource(bgRes);
			}
			button.setOnClickListener(onClickListener);
			((LinearLayout) findViewById(containerId)).addView(button);
		}
	}

	public void setTitleText(String title) {
		((TextView) findViewById(R.id.ys_action_bar_title)).setText(title);
	}

	public void showProgress() {
		// Created once on first use and reused, so repeated calls show the same dialog.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.loading));
		}
		progressDialog.show();
	}

	public void dismissProgress() {
		// Does nothing when showProgress was never called or the dialog is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void showMyToast(int iconRes, int textRes) {
		TextView text = new TextView(this);
		text.setText(textRes);
		text.setGravity(Gravity.CENTER_VERTICAL);
		// The icon sits left of the text; the zeros mean no drawable on the other three sides.
		text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		text.setBackgroundResource(R.color.toast_bg);
		text.setTextColor(getResources().getColor(R.color.toast_text));
		Toast toast = new Toast(applicationContext);
		toast.setView(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	public boolean isNetAvailable() {
		NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable.
		return networkInfo != null && networkInfo.isConnected();
	}

	public boolean emailAvailable(String email) {
		// The domain must have at least one dot-separated part after its first label, so a domain
		// without a dot fails.
		return EMAIL_PATTERN.matcher(email).matches();
	}

	/** "hotel" becomes "Hotel". */
	public String firstCharUpperCase(String string) {
		// Needs at least one character; an empty string makes substring(0, 1) throw.
		return string.substring(0, 1).toUpperCase() + string.substring(1);
	}
}
