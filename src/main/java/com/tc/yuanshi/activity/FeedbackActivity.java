/*
 * Feedback form. It takes an optional email address and a required message and validates them on
 * the send button. Device and app details are prepended to the message, which is posted through
 * YSIssues on a background task. The user sees a toast for each outcome, and the screen closes
 * only after a successful send. At most one send task is kept; a new send or onDestroy cancels the
 * previous one.
 */
package com.tc.yuanshi.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSIssues;

public class FeedbackActivity extends YSBaseActivity{
	private static final String TAG = FeedbackActivity.class.getSimpleName();

	private EditText email_edit, feedback_edit;
	private YSIssues ys_issues;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);

		// Sets up the issue sender, with "issues" passed as its name, before any send can happen.
		ys_issues = new YSIssues();
		ys_issues.init(ysApplication, applicationContext, "issues");

		email_edit = (EditText) findViewById(R.id.email_edit);
		feedback_edit = (EditText) findViewById(R.id.feedback_edit);
	}

	private SendFeedbackTask asyncTask;

	/**
	 * An empty email is allowed, but a non-empty one must pass emailAvailable. The trimmed message
	 * must not be empty. The network is checked only after both fields pass.
	 */
	protected void handleSendOnClick(View v) {
		String emailString = email_edit.getText().toString().trim();
		String contentString = feedback_edit.getText().toString().trim();

		if (!TextUtils.isEmpty(emailString)
				&& !emailAvailable(emailString)) {
			showMyToast(R.drawable.fail, R.string.feedback_email_error);
		} else if (TextUtils.isEmpty(contentString)) {
			showMyToast(R.drawable.fail, R.string.feedback_error);
		} else {

			// The sent text becomes model, OS release, app name and formatted version, followed by
			// the user's message, so the report carries device details without the user typing
			// them.
			contentString = getString(R.string.model) + Build.MODEL
					+ "  " + getString(R.string.version)
					+ Build.VERSION.RELEASE + "  "
					+ getString(R.string.production)
					+ getString(R.string.app_name) + "  "
					+ String.format(getString(R.string.verson_format),ysApplication.app_ver_name)
					+ "  " + getString(R.string.feedback_hint)
					+ ":" + contentString;
			if (!isNetAvailable()) {
				showMyToast(R.drawable.fail, R.string.feedback_net_error);
			} else {
				stopSendFeedbackTask();
				asyncTask = new SendFeedbackTask();
				asyncTask.execute(emailString, contentString);
			}
		}

	}

	/**
	 * cancel(false) does not interrupt a request already running. It only stops that task's
	 * onPostExecute, so a stale result shows no toast and does not close the screen.
	 */
	private void stopSendFeedbackTask() {
		if (asyncTask != null && !asyncTask.isCancelled()) {
			asyncTask.cancel(false);
		}
		asyncTask = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		stopSendFeedbackTask();
	}

	/**
	 * Returns "OK" only when YSIssues.request reports success, and an empty string otherwise.
	 */
	private class SendFeedbackTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			// 关于 软件 版本号，手机型号，系统版本。 要上传上去。
			String status = "";

			String email = params[0];
			String issue = params[1];

			if (ys_issues.request(email, issue)) {
				status = "OK";
			}

			return status;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgress();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			dismissProgress();

			if ("OK".equals(result)) {
				showMyToast(R.drawable.success, R.string.feedback_send_successful);
				finish();
			} else {
				showMyToast(R.drawable.fail, R.string.feedback_send_error);
			}
		}

	}

	/**
	 * Title comes from the "title" intent extra. The cross button acts as back, and the confirm
	 * button runs the same validation and send as handleSendOnClick.
	 */
	@Override
	protected void initActionBar() {
		setTitleText(getIntent().getStringExtra("title"));
		setLeftAction(R.drawable.ys_action_bar_cross, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		}, NONE, NONE, null);
		setRightAction(R.drawable.ys_action_bar_sure, R.drawable.ys_action_bar_blue_bt_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSendOnClick(v);
			}
		}, NONE, NONE, null);
	}

}
