package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's WXWebpageObject (the SDK is not served by Maven Central): the
 * address of a shared web page.
 */
public class WXWebpageObject {
	/**
	 * Lacks the SDK's url constructor.
	 */
	public String webpageUrl;
}
