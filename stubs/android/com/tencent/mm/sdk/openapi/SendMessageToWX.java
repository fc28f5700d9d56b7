package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's SendMessageToWX (the SDK is not served by Maven Central): the
 * share request and its scenes.
 */
public class SendMessageToWX {

	/**
	 * Req has no BaseReq parent here, unlike the SDK.
	 */
	public static class Req {
		/** 发给好友 */
		public static final int WXSceneSession = 0;
		/** 发到朋友圈 */
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
