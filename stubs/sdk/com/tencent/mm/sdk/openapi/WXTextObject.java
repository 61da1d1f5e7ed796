/*
 * Stand-in for the WeChat open SDK: shared text.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
	public String text;

	@Override
	public String toString() {
		return text;
	}
}
