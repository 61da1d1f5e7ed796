/*
 * Reads type and image_path before setContentView because initActionBar, run from it, uses type
 * for the title. Send checks whether the chosen account is bound: if so upload posts the current
 * text and image, otherwise the bind screen opens and a RESULT_OK return posts right away. The
 * upload listener hides the progress and either closes the screen with a success toast or stays
 * open with an error toast.
 */
package com.tc.yuanshi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.WeiboBindActivity;
import com.tc.weibo.WeiboStatusListener;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSBitmapUtil;

/**
 * Edits and posts a text with an image to Sina or Tencent weibo (extras content, type "sina" or
 * "tencent", image_path); an unbound account is bound first through the bind screen.
 */
public class WeiboActivity extends YSBaseActivity {
	private static final int BIND_REQUEST = 1;

	private String type;
	private String image_path;
	private EditText weibo_edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		image_path = getIntent().getStringExtra("image_path");
		setContentView(R.layout.weibo_activity);
		weibo_edit = (EditText) findViewById(R.id.weibo_edit);
		weibo_edit.setText(getIntent().getStringExtra("content"));
		((ImageView) findViewById(R.id.weibo_image)).setImageBitmap(YSBitmapUtil.getBitmapFromFile(image_path, 200, 200));
	}

	private boolean isSina() {
		// Any type other than "sina", including a missing one, is treated as Tencent.
		return "sina".equals(type);
	}

	private void handleSendOnClick() {
		if (isSina() ? SinaWeibo.isBound() : TencentWeibo.isBound()) {
			upload();
		} else {
			Intent intent = new Intent(this, WeiboBindActivity.class);
			intent.putExtra(WeiboBindActivity.BIND_TYPE, isSina() ? "SINA" : "TENCENT");
			startActivityForResult(intent, BIND_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled bind posts nothing and leaves the edited text for another try.
		if (requestCode == BIND_REQUEST && resultCode == RESULT_OK) {
			upload();
		}
	}

	private void upload() {
		showProgress();
		WeiboStatusListener listener = new WeiboStatusListener() {
			@Override
			public void onWeiboStatus(int status, Object object) {
				dismissProgress();
				if (status == WeiboBindActivity.SUCCESS) {
					showMyToast(R.drawable.success, R.string.weibo_send_successful);
					finish();
				} else {
					showMyToast(R.drawable.fail, R.string.weibo_send_error);
				}
			}
		};
		// Read at send time, so edits made after the screen opened are posted.
		String text = weibo_edit.getText().toString();
		if (isSina()) {
			SinaWeibo.upload(text, image_path, listener);
		} else {
			TencentWeibo.upload(text, image_path, listener);
		}
	}

	@Override
	protected void initActionBar() {
		setTitleText(getString(isSina() ? R.string.sina_weibo : R.string.tencent_weibo));
		setLeftAction(R.drawable.ys_action_bar_cross, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		}, NONE, NONE, null);
		setRightAction(R.drawable.ys_action_bar_sure, R.drawable.ys_action_bar_blue_bt_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSendOnClick();
			}
		}, NONE, NONE, null);
	}
}
