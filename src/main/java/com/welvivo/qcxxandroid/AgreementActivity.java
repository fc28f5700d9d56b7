/*
 * Shows the bundled page txthtml.html in a WebView with form-data saving and zoom turned off.
 */
package com.welvivo.qcxxandroid;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welvivo.qcxxandroid.base.BaseActivity;

public class AgreementActivity extends BaseActivity {
	private WebView htmltxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitygreemen);
		htmltxt = (WebView) findViewById(R.id.txthtml);
		WebSettings webSettings = htmltxt.getSettings();
		webSettings.setSaveFormData(false);// 不保存表单
		webSettings.setSupportZoom(false);// 禁止放大或缩小网页
		htmltxt.loadUrl("file:///android_asset/txthtml.html");
	}

}
