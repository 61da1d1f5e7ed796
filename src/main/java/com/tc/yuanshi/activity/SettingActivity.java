/*
 * Each weibo has a status line and a button, and showBindStatus rewrites both from isBound, so
 * every path that may change a binding ends by calling it. A bound account is unbound at once. An
 * unbound one opens WeiboBindActivity, and the screen redraws when that returns.
 */
package com.tc.yuanshi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.WeiboBindActivity;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSBaseActivity;

/**
 * Binds or unbinds the Sina and Tencent weibo accounts (binding through the bind screen) and shows
 * whether each is bound.
 */
public class SettingActivity extends YSBaseActivity implements OnClickListener {
	private static final int BIND_REQUEST = 1;

	private TextView sina_status, tencent_status;
	private Button sina_button, tencent_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		sina_status = (TextView) findViewById(R.id.sina_status);
		tencent_status = (TextView) findViewById(R.id.tencent_status);
		sina_button = (Button) findViewById(R.id.sina_button);
		tencent_button = (Button) findViewById(R.id.tencent_button);
		sina_button.setOnClickListener(this);
		tencent_button.setOnClickListener(this);
		showBindStatus();
	}

	private void showBindStatus() {
		showBindStatus(sina_status, sina_button, R.string.sina_weibo, SinaWeibo.isBound());
		showBindStatus(tencent_status, tencent_button, R.string.tencent_weibo, TencentWeibo.isBound());
	}

	private void showBindStatus(TextView status, Button button, int nameRes, boolean bound) {
		// weibo_status_format takes the weibo's name and its bound or unbound word, and the button
		// offers the opposite action.
		status.setText(getString(R.string.weibo_status_format, getString(nameRes), getString(bound ? R.string.weibo_bound : R.string.weibo_unbound)));
		button.setText(bound ? R.string.weibo_unbind : R.string.weibo_bind);
	}

	@Override
	public void onClick(View v) {
		// Any view but the Sina button counts as Tencent, since only these two buttons use this
		// listener.
		boolean sina = v == sina_button;
		if (sina ? SinaWeibo.isBound() : TencentWeibo.isBound()) {
			if (sina) {
				SinaWeibo.unbind();
			} else {
				TencentWeibo.unbind();
			}
			showBindStatus();
		} else {
			Intent intent = new Intent(this, WeiboBindActivity.class);
			intent.putExtra(WeiboBindActivity.BIND_TYPE, sina ? "SINA" : "TENCENT");
			// BIND_TYPE takes the upper-case names, unlike the lower-case type extra that
			// WeiboActivity reads.
			startActivityForResult(intent, BIND_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BIND_REQUEST) {
			// Redraws whatever the result code is, so a cancelled bind shows the status unchanged
			// and a completed one shows it as bound.
			showBindStatus();
		}
	}

	@Override
	protected void initActionBar() {
		setTitleText(getIntent().getStringExtra("title"));
	}
}
