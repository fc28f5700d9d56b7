/*
 * Hosts a Cordova page from the app's assets in a WebView and registers this activity with its
 * JavaScript as "cl". The page can close the activity, read the stored user id and nickname, and
 * place an order. buy() builds a one-element JSON parameter array from the "qcxx" preferences and
 * the page's arguments. It passes that array and a method descriptor to a ThreadUtil built around
 * handler. The handler then turns the reply into a toast and, on success, calls the page back.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScorePlazaActivity extends DroidGap{
	private ThreadUtil threadUtil;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				try {
					// The match is on the exact string, so a reply that differs in spacing or key
					// order counts as a failure.
					if("[{\"returnStr\":\"true\"}]".equals(returnJson))
					{
						Toast.makeText(ScorePlazaActivity.this, "下单成功", Toast.LENGTH_SHORT).show();
						// Calls back into the loaded page so it can react to the completed order.
						appView.loadUrl("javascript:buyBack()");
					}else
					{
						Toast.makeText(ScorePlazaActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
				break;
			case 2:
				Toast.makeText(ScorePlazaActivity.this, "服务繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		super.init();
		 super.loadUrl("file:///android_asset/www/plaza-index.html",3000);
		 // Registered after the page load starts; page scripts reach the public
		 // @JavascriptInterface methods below through the "cl" object.
		 appView. addJavascriptInterface(this, "cl");  
	}

	@JavascriptInterface
	public void back() {
		finish();
	}
	
	@JavascriptInterface
	public void buy(String address,String goodsId,String price,String num) {
		// A new ThreadUtil is made on every call and bound to this activity's handler, so each
		// reply arrives on handler.
		threadUtil = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'saveUserOrder'}]";
		JSONArray jsonParamStr = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		// Keys not yet stored read as empty strings, so the order is still sent with blank user
		// fields.
		SharedPreferences sp = getSharedPreferences("qcxx", Context.MODE_PRIVATE);
		try {
			jsonObject.put("userId", sp.getString("userId", ""));
			jsonObject.put("userName", sp.getString("nickName", ""));
			jsonObject.put("phone", sp.getString("userId", ""));
			jsonObject.put("address", address);
			jsonObject.put("goodsId", goodsId);
			jsonObject.put("price", price);
			jsonObject.put("num", num);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The server expects an array, so the single order object is wrapped before serialising.
		jsonParamStr.put(jsonObject);
		threadUtil.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
	}
	
	@JavascriptInterface
	public String getUserInfo()
	{
		SharedPreferences sp = getSharedPreferences("qcxx", Context.MODE_PRIVATE);
		// The page receives "userId,nickName" joined by one comma; with nothing stored it gets
		// just ",".
		return sp.getString("userId", "")+","+sp.getString("nickName", "");
	}
}
