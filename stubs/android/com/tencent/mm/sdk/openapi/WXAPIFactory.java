package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory (the SDK is not served by Maven Central). Its IWXAPI
 * accepts every request and keeps the last one in lastRequest, so a run can show what was shared.
 */
public class WXAPIFactory {
	/** 最近一次发给微信的分享请求 */
	public static SendMessageToWX.Req lastRequest;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				// Never opens WeChat and always returns true, unlike the SDK.
				lastRequest = req;
				return true;
			}
		};
	}
}
