/*
 * Stand-in for the WeChat open SDK: a shared image file.
 */
package com.tencent.mm.sdk.openapi;

public class WXImageObject {
	public String imagePath;

	@Override
	public String toString() {
		return imagePath;
	}
}
