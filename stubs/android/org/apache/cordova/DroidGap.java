package org.apache.cordova;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for Apache Cordova's DroidGap activity, which is not served by Maven Central: an
 * Activity whose content is a WebView with JavaScript on. The splash time given to loadUrl is
 * accepted; no splash screen is shown.
 */
public class DroidGap extends Activity {
	protected WebView appView;

	@SuppressLint("SetJavaScriptEnabled")
	public void init() {
		// A plain WebView without Cordova's JavaScript-to-native plugin bridge, unlike the real
		// DroidGap.
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接留在本 WebView 中打开
		appView.setWebViewClient(new WebViewClient());
		setContentView(appView);
	}

	public void loadUrl(String url, int splashMillis) {
		if (appView == null) {
			init();
		}
		appView.loadUrl(url);
	}
}
