/*
 * Wraps the WeChat SDK so callers can check whether WeChat can take a share, and then send text,
 * an image path or a web page link to it. The constructor creates and registers one IWXAPI, and
 * every later check and send goes through that handle. The share methods send without checking, so
 * callers are expected to run isWeiXinInstalledOrSupport or isTimeLineSupport first. Each share
 * wraps a media object in a WXMediaMessage, puts that in a SendMessageToWX.Req, and picks the chat
 * or timeline scene from one boolean.
 */
package com.tc.weibo;

import android.content.Context;
import android.widget.Toast;

import com.tc.ys.sanya.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WeiXin {

    /**
     * The same app id is used both to create the API handle and to register with WeChat.
     */
    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    private IWXAPI iwxapi;

    /**
     * Registration happens here, before any share method can be called on this instance.
     */
    public WeiXin(Context context) {
	iwxapi = WXAPIFactory.createWXAPI(context, WEIXIN_APP_ID);
	iwxapi.registerApp(WEIXIN_APP_ID);
    }

    /**
     * Returns true only when WeChat is installed and reports API support. Otherwise it shows a
     * short toast, but only when autoTip is set and context is non-null; with a null context it
     * just returns false.
     */
    public boolean isWeiXinInstalledOrSupport(Context context, boolean autoTip) {
	boolean isSupported=false;
	if (iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI()) {
	    isSupported=true;
	}
	
	if(!isSupported){
	    if (context != null && autoTip) {
			Toast.makeText(context, R.string.weixin_not_support, Toast.LENGTH_SHORT).show();
		    }
	}
	return isSupported;
    }

    /**
     * The general check runs first, so a missing or unsupported install shows that toast rather
     * than the timeline one. Only after it passes is the reported API level compared with the
     * timeline minimum.
     */
    public boolean isTimeLineSupport(Context context, boolean autoTip) {
	boolean isTimeLineSupported=isWeiXinInstalledOrSupport(context, autoTip);
	if(isTimeLineSupported){
	    isTimeLineSupported=false;
	    // minimum WeChat API level that supports sharing to the timeline
	    if (iwxapi.getWXAppSupportAPI() >= 0x21020001) {
    		isTimeLineSupported=true;
    	    }
	    if (!isTimeLineSupported) {
		if (autoTip && context != null) {
		    Toast.makeText(context, R.string.weixin_timeline_not_support, Toast.LENGTH_SHORT).show();
		}
	    }
	}
	return isTimeLineSupported;
    }

    public void shareText2WeiXin(String text, boolean weiXinOrTimeLine) {
	WXTextObject textObj = new WXTextObject();
	textObj.text = text;

	WXMediaMessage msg = new WXMediaMessage();
	msg.mediaObject = textObj;
	msg.description = text;

	SendMessageToWX.Req req = new SendMessageToWX.Req();
	req.message = msg;
	// The current time in milliseconds is the transaction id, so two requests made in the same
	// millisecond share an id.
	req.transaction = String.valueOf(System.currentTimeMillis());
	// true sends to a chat session, false to the timeline.
	req.scene = weiXinOrTimeLine ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

	iwxapi.sendReq(req);
    }

    public void shareImg2WeiXin(String img, boolean weiXinOrTimeLine) {
	WXImageObject imgObj = new WXImageObject();
	// Only the image path is set; no title, description or thumbnail is attached.
	imgObj.imagePath = img;
	WXMediaMessage msg = new WXMediaMessage();
	msg.mediaObject = imgObj;

	SendMessageToWX.Req req = new SendMessageToWX.Req();
	req.message = msg;
	req.transaction = String.valueOf(System.currentTimeMillis());
	req.scene = weiXinOrTimeLine ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
	
	iwxapi.sendReq(req);
    }

    public void shareWebpage2WeiXin(final String title, final String description, final byte[] thumbBytes, final String url,boolean weiXinOrTimeLine) {
	WXWebpageObject webPage = new WXWebpageObject(url);
	

	WXMediaMessage msg = new WXMediaMessage();
	msg.mediaObject = webPage;

	msg.title = title;
	msg.description = description;
	// Thumbnail bytes are passed on as given, with no resizing here.
	msg.thumbData = thumbBytes;

	SendMessageToWX.Req req = new SendMessageToWX.Req();
	req.message = msg;
	req.transaction = String.valueOf(System.currentTimeMillis());
	req.scene = weiXinOrTimeLine ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

	iwxapi.sendReq(req);
    }
}
