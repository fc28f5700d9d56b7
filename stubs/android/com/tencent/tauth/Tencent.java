package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the QQ SDK's Tencent class (the SDK is not served by Maven Central). A share to QQ
 * or Qzone is accepted: its parameters are kept in lastRequest (so a run can show what was
 * shared) and the listener is told it completed.
 */
public class Tencent {
	/** 最近一次分享到 QQ / QQ 空间的参数 */
	public static Bundle lastRequest;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * Completes at once, passing params; the SDK opens QQ and answers later.
	 */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastRequest = params;
		listener.onComplete(params);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		lastRequest = params;
		listener.onComplete(params);
	}
}
