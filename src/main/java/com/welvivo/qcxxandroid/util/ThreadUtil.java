/*
 * Runs one form POST to Globals.serverUrl per call on a new thread and reports the outcome to the
 * handler given to the constructor, optionally showing a loading dialog on the main thread
 * meanwhile. The worker builds the message, posts the dialog dismissal to the main looper, and
 * only then sends the message. A handler on the main looper therefore sees the dialog gone first.
 */
package com.welvivo.qcxxandroid.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvivo.qcxxandroid.base.FlippingLoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 在子线程中向服务器 POST 接口请求（表单字段 methodStr、jsonParamStr），
 * 成功时给 handler 发 what=1，Bundle 中 "returnJson" 为返回内容；任何失败发 what=2。
 */
public class ThreadUtil {

	private Handler handler;

	public ThreadUtil(Handler handler) {
		this.handler = handler;
	}

	public void doStartWebServicerequestWebService(Context context,
			final String jsonParamStr, final String methodStr, boolean showDialog) {
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		final Activity activity = (showDialog && context instanceof Activity) ? (Activity) context : null;
		// A one-element array lets the main-thread runnable store the dialog where the worker's
		// dismissal runnable can read it; it stays null when the activity was already finishing.
		final FlippingLoadingDialog[] dialog = new FlippingLoadingDialog[1];
		if (activity != null) {
			// 加载框只能在主线程创建和显示
			Runnable show = new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						dialog[0] = new FlippingLoadingDialog(activity, "请稍候...");
						dialog[0].show();
					}
				}
			};
			// On the main thread the dialog is shown at once, otherwise it is posted; in the
			// posted case the dismissal, posted later to the same looper, still runs after it.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				show.run();
			} else {
				uiHandler.post(show);
			}
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					String returnJson = post(methodStr, jsonParamStr);
					Bundle data = new Bundle();
					data.putString("returnJson", returnJson);
					msg.what = 1;
					msg.setData(data);
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 2;
				}
				if (activity != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (dialog[0] != null) {
								try {
									dialog[0].dismiss();
								} catch (IllegalArgumentException e) {
									// 界面已关闭，加载框已不在窗口上
								}
							}
						}
					});
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	private static String post(String methodStr, String jsonParamStr) throws Exception {
		StringBuilder params = new StringBuilder();
		params.append("methodStr=").append(URLEncoder.encode(methodStr, "UTF-8"));
		// A null jsonParamStr leaves that field out entirely rather than sending an empty value.
		if (jsonParamStr != null) {
			params.append("&jsonParamStr=").append(URLEncoder.encode(jsonParamStr, "UTF-8"));
		}
		byte[] body = params.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(Globals.serverUrl).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length streaming sends the exact byte count as Content-Length instead of
			// buffering the body.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int code = conn.getResponseCode();
			// Any status other than 200 is thrown, so the caller reports what=2.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
