/*
 * Builds a menu screen from the more_array string resource: each entry becomes a rounded row whose
 * tap is routed by the row's tag to the about screen, the feedback screen or a share dialog. The
 * share dialog is created through onCreateDialog and kept in recommendDialog, so the share
 * listener can dismiss it after sending by email, SMS, a weibo edit screen or WeiXin. The action
 * bar's right button opens settings.
 */
package com.tc.yuanshi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSMainNoMapActivity;
import com.tc.yuanshi.YSUtil;

import java.io.File;

public class MoreActivity extends YSMainNoMapActivity implements OnClickListener{
	private static final String TAG = MoreActivity.class.getSimpleName();
	/**
	 * Id passed to showDialog in onClick and matched in onCreateDialog.
	 */
	private static final int MULTI_CHOICE_DIALOG_ID = 10000;
	private String[] more_array;
	private LinearLayout parent_conainer;

	private Dialog recommendDialog;
	/**
	 * Image read into bytes as the thumbnail for both WeiXin shares.
	 */
	private static final String ICON = YSUtil.YS_ROOT + "commonres/guides/icon2.png";

	/**
	 * Handed to TCUtil.getRecommendDialog; each button tag must be a numeric string, since a
	 * non-numeric tag makes parseInt throw NumberFormatException, while numbers outside 0 to 5
	 * only dismiss the dialog.
	 */
	private OnClickListener recommendOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String email_title = String.format(getString(R.string.email_title), getString(R.string.share_name));
			String email_format = String.format(getString(R.string.email_format), getString(R.string.share_name), getString(R.string.app_url));
			int type = Integer.parseInt(((String)v.getTag()));
			switch (type) {
			case 0:// email
				String file_path = ysApplication.getYSRootPath() + "commonres/guides/cover.jpg";
				TCUtil.sendEmail(MoreActivity.this, email_title, email_format, file_path);
				break;
			case 1:// sms
				TCUtil.sendSMS(MoreActivity.this, email_title, email_format);
				break;
			case 2:// sina
				startWeiboEditActivity("sina");
				break;
			case 3:// tencent
				startWeiboEditActivity("tencent");
				break;
			case 4:// weixin
				// Sharing happens only when the support check passes; the last argument, true here
				// and false for the timeline case, picks the share target.
				if(ysApplication.weiXin.isWeiXinInstalledOrSupport(getApplicationContext(), true)){
					ysApplication.weiXin.shareWebpage2WeiXin(email_title, email_format, TCUtil.file2Bytes(ICON), getString(R.string.app_url), true);
				}
				break;
			case 5:// weixin timeline
				if(ysApplication.weiXin.isTimeLineSupport(getApplicationContext(), true)){
					ysApplication.weiXin.shareWebpage2WeiXin(email_title, email_format, TCUtil.file2Bytes(ICON), getString(R.string.app_url), false);
				}
				break;

			default:
				break;
			}
			
			// Runs after every case; recommendDialog is already set because this listener is only
			// reachable from the dialog built in onCreateDialog.
			recommendDialog.dismiss();
		}
	};

	/**
	 * Both known types put the same content; any other type starts the activity with no content
	 * extra.
	 */
	private void startWeiboEditActivity(String type) {
		Intent intent = new Intent(MoreActivity.this, WeiboActivity.class);
		String file_path = ysApplication.getYSRootPath() + "commonres/guides/cover.jpg";
		if (type.equals("sina")) {
			intent.putExtra("content", String.format(getString(R.string.email_format), getString(R.string.share_name), getString(R.string.app_url)));
		} else if (type.equals("tencent")) {
			intent.putExtra("content", String.format(getString(R.string.email_format), getString(R.string.share_name), getString(R.string.app_url)));
		}
		intent.putExtra("type", type);
		intent.putExtra("image_path", file_path);
		startActivity(intent);
	}

	private void sendEMail(File image_file, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		// The attachment and the image/png type are set only when the file exists; otherwise a
		// plain text share is sent.
		if (image_file != null && image_file.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image_file));
			intent.setType("image/png");
		}
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		if (id == MULTI_CHOICE_DIALOG_ID) {
			recommendDialog = TCUtil.getRecommendDialog(this, recommendOnClickListener);
			dialog = recommendDialog;
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		more_array = getResources().getStringArray(R.array.more_array);
		setContentView(R.layout.more_activity);
		
		parent_conainer = (LinearLayout) findViewById(R.id.parent_conainer);
		
		LayoutInflater li = getLayoutInflater();
		String defPackage = this.getPackageName();
		for (int i = 0; i < more_array.length; i++) {
			RelativeLayout more_item = (RelativeLayout)li.inflate(R.layout.ys_corner_items_item, null);
			// Row height is 50 density-independent units in pixels, e.g. density 2.0 gives 100 px.
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * ysApplication.density));
			more_item.setPadding(2, 2, 2, 2);
			params.leftMargin = 2;
			params.rightMargin = 2;
			// First row gets the top-rounded background and top margin, last row the bottom ones;
			// with a single entry only the first branch runs, so that row has top corners only.
			if(i == 0){
				params.topMargin = 2;
				more_item.setBackgroundResource(R.drawable.bg_corners_top);
			} else if(i == more_array.length - 1){
				more_item.setBackgroundResource(R.drawable.bg_corners_bottom);
				params.bottomMargin = 2;
			} else {
				more_item.setBackgroundResource(R.drawable.bg_corners_center);
			}
			
			more_item.setLayoutParams(params);
			
			// Only the text before the first colon is used, e.g. "about:x" gives "about", which
			// serves as drawable name, map key and routing key.
			String icon_tag = more_array[i].split(":")[0];
			
			ImageView icon = (ImageView) more_item.findViewById(R.id.icon_image);
			TextView title = (TextView) more_item.findViewById(R.id.title);
			
			// getIdentifier returns 0 when no drawable has that name.
			int resId = getResources().getIdentifier(icon_tag, "drawable", defPackage);
			icon.setImageResource(resId);
			
			String title_text = ysApplication.ys_type_name_map.get(icon_tag);
			title.setText(title_text);
			
			parent_conainer.addView(more_item);
			
			// A divider follows every row but the last, so n rows get n - 1 dividers.
			if(i != more_array.length - 1){
				View divider_line = li.inflate(R.layout.h_divider_line, null);
				params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
				params.leftMargin = 2;
				params.rightMargin = 2;
				divider_line.setLayoutParams(params);
				parent_conainer.addView(divider_line);
			}
			
			more_item.setOnClickListener(this);
			// Rebuilt as tag and title joined by a colon and split again in onClick; a missing
			// title becomes the text "null", and a title containing a colon reaches onClick cut at
			// that colon.
			more_item.setTag(icon_tag + ":" + title_text);
		}
		
	}

	@Override
	public void onClick(View v) {
		String more_tag = (String)v.getTag();
		// A row without a tag is only logged; a tag with no colon would make sa[1] throw.
		if(!TextUtils.isEmpty(more_tag)){
			String[] sa = more_tag.split(":");
			String icon_tag = sa[0];
			String title_tag = sa[1];
			if("about".equals(icon_tag)){
				Intent intent = new Intent(this, AboutActivity.class);
	    		intent.putExtra("title", title_tag);
	    		startActivity(intent);
			} else if("feedback".equals(icon_tag)){
				Intent intent = new Intent(this, FeedbackActivity.class);
	    		intent.putExtra("title", title_tag);
	    		startActivity(intent);
			} else if("recommend".equals(icon_tag)){
				// The dialog is built on the first call through onCreateDialog and reused
				// afterwards.
				showDialog(MULTI_CHOICE_DIALOG_ID, null);
			} else {
				Log.e(TAG, "XXXXXXXX TAG Error!!!" + icon_tag);
			}
		} else {
			Log.e(TAG, "XXXXXXXX TAG Error!!!");
		}
	}

	@Override
	protected void onCityServiceBind() {
	}

	@Override
	protected void onCityDataChanged() {
	}

	@Override
	protected void initActionBar() {
		// Only the right action is set, opening SettingActivity with the localized setting title.
		setRightAction(R.drawable.ys_action_bar_setting, NONE, new OnClickListener() {
            @Override
            public void onClick(View v) {
        		Intent intent = new Intent(MoreActivity.this, SettingActivity.class);
        		intent.putExtra("title", getString(R.string.setting));
        		startActivity(intent);
            }
            
        }, NONE, NONE, null);
	}
}
