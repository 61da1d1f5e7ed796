/*
 * Puts the email and text into the inherited parameters, posts them, and reports whether the
 * answer's status is OK.
 */
package com.tc.yuanshi;

/**
 * Sends a feedback text and the optional email.
 */
public class YSIssues extends YSRequester {

	public boolean request(String email, String issue) {
		parameters.put(EMAIL_PARAM, email);
		parameters.put(ISSUE_PARAM, issue);
		return isStatusOK(requestPost());
	}
}
