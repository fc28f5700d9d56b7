package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's IWXAPI (the SDK is not served by Maven Central): sends a share
 * request. The stand-in made by WXAPIFactory keeps the request instead of opening WeChat.
 */
public interface IWXAPI {
	/**
	 * Only sendReq, unlike the SDK's IWXAPI.
	 */
	boolean sendReq(SendMessageToWX.Req req);
}
