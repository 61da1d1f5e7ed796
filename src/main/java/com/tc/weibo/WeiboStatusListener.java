/*
 * Callback through which weibo sign-in and uploads report their outcome.
 */
package com.tc.weibo;

public interface WeiboStatusListener {
	/**
	 * status is BindActivity.SUCCESS or BindActivity.FAILED.
	 */
	public void onWeiboStatus(int status, Object object);
}
