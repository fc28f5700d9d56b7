/*
 * Shows the members of the user's class in a grid and sends one group text message to all of their
 * phone numbers. On create it asks a web service for the class list, and the reply arrives on
 * myhanlder, which fills jsonArr and the grid adapter. The send button rebuilds mobileNum from
 * jsonArr and calls sendMsg, whose reply is handled by handler. The activity also binds to
 * XmppService on create and unbinds on destroy.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.GridPicAdapter;
import com.welvivo.qcxxandroid.base.MyClassotherGridview;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaillistActivity extends BaseActivity {
	
	private GridPicAdapter adapter;  
 	private MyClassotherGridview grdview;  
	private ThreadUtil thread;
	LinearLayout msg_layout;//消息输入区域
	EditText edit_msg_txt;//消息输入文本框
	TextView btn_msg_send;//发送消息按钮
	/**
	 * Member list of the class read from the reply; it stays null until the list request succeeds,
	 * so tapping send before then finds no numbers.
	 */
	JSONArray jsonArr;
	String mobileNum = "";//号码列表，多个手机号码之间用“,”分隔
	public XmppService mXmppService;
	
	@SuppressLint("HandlerLeak")
	Handler myhanlder = new Handler(){
		@Override
		public void handleMessage(   android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1://成功获取数据
				
				String returnJson = msg.getData().getString("returnJson");
				try {
					// Expects a reply shaped like [{"userClassList":{key:[members]}}]; only the
					// first array element's userClassList object is read.
					JSONObject userClassList = new JSONArray(returnJson).getJSONObject(0).getJSONObject("userClassList");
					Iterator iterator = userClassList.keys();

					// only the first class list is used
					String json_key = (String) iterator.next();

					jsonArr = userClassList.getJSONArray(json_key);

					 adapter = new GridPicAdapter(MaillistActivity.this,
						jsonArr);  
			 	 	grdview.setAdapter(adapter);  

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case 2:
				toast("服务繁忙，请稍后再试", MaillistActivity.this);
				break;
			default:
				break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(   android.os.Message msg) {
			switch (msg.what) {
			case 1://成功获取数据
				// Success is recognized only when the reply text equals this exact JSON string;
				// any other reply, even one that differs only in spacing, shows the busy message.
				if (msg.getData().getString("returnJson").equals("[{\"returnStr\":\"true\"}]")) {
					toast("群发短信成功!", MaillistActivity.this);
					// The input is cleared only after a confirmed send, so the text survives a
					// failed attempt.
					edit_msg_txt.setText("");
				} else {
					toast("服务繁忙，请稍后再试", MaillistActivity.this);
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", MaillistActivity.this);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitymail);
		grdview = (MyClassotherGridview) findViewById(R.id.grdview);
		msg_layout = (LinearLayout) findViewById(R.id.msg_layout);
		edit_msg_txt = (EditText) findViewById(R.id.edit_msg_txt);
		edit_msg_txt.requestFocus();
		btn_msg_send = (TextView) findViewById(R.id.btn_msg_send);
		init();
		requestClassesPerson();
		// bind to the XMPP service
		bindXMPPService();
	}
	
	/**
	 * 初始化控件
	 */
	private void init(){
		btn_msg_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The number list is rebuilt on every tap from jsonArr; for example, members with
				// phones a, b and c give "a,b,c". An entry without userInfo or phoneNum is skipped
				// by the catch.
				if (jsonArr!=null && jsonArr.length()>0) {
					// Reset so that numbers from an earlier tap are not appended a second time.
					mobileNum = "";
					for (int i = 0; i < jsonArr.length(); i++) {
						try {
							String phone = jsonArr.getJSONObject(i).getJSONObject("userInfo").getString("phoneNum");
							if (i==jsonArr.length()-1) {
								mobileNum += phone;
							} else {
								mobileNum += phone + ",";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} 
				// If jsonArr is still null or empty, mobileNum keeps its previous value; before
				// any list has loaded that value is "" and the no-users toast appears.
				if (!mobileNum.trim().equals("")) {
					String msg = edit_msg_txt.getText().toString().trim();
					if (msg.equals("")) {
						Toast.makeText(MaillistActivity.this, "消息内容不能为空！", 2000).show();
					} else {
						sendMsg(msg);
					}
				} else {
					toast("当前没有用户，无法发送短信！", MaillistActivity.this);
				}
				
			}
		});
		
	}
	
	/**
	 * 请求班级个人的通讯录
	 */
	private void requestClassesPerson(){
		// Each request creates a new ThreadUtil bound to the handler that will read its reply, so
		// the list reply goes to myhanlder.
		thread = new ThreadUtil(myhanlder);
		String methodStr="[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'listOfClass'}]";
    	
		JSONArray jsonParamStr = new JSONArray();
		
		JSONObject param = new JSONObject();
		
		try {
			// The other values come from sp, and each falls back to an empty string when the key
			// is absent.
			param.put("flag", 2);
			param.put("userId", sp.getString("userId", ""));
			param.put("inSchool", sp.getString("myinSchool", ""));
			param.put("prof", sp.getString("myprof", ""));
			param.put("classes", sp.getString("classes", ""));
			
			jsonParamStr.put(param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		thread.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
	}
	
	/**
	 * 发送短信
	 */
	private void sendMsg(String body){
		// The send reply is routed to handler instead of myhanlder, so it is checked for the
		// success string rather than parsed as a class list.
		thread = new ThreadUtil(handler);
		String methodStr="[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'sendMsg'}]";
    	
		JSONArray jsonParamStr = new JSONArray();
		
		JSONObject param = new JSONObject();
		
		try {
			// mobileNum is the comma-separated list built by the click listener just before this
			// call.
			param.put("tel", mobileNum);
			param.put("param", body);
			param.put("qunfa", "1");
			
			jsonParamStr.put(param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		thread.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
	}
	 
	
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The cast requires the bound service to return an XmppService.XmppBinder.
			XmppService.XmppBinder binder = (XmppService.XmppBinder) service;
			mXmppService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// mXmppService can therefore be null after an unexpected disconnect, even while the
			// binding is still held.
			mXmppService = null;
		}
	};

	private void unbindXMPPService() {

		try {
			// unbindService throws IllegalArgumentException when this connection is not bound; the
			// exception is logged so onDestroy still completes.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e("unbindXMPPService", "Service wasn't bound!");
		}

	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this,
				XmppService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; mXmppService is set later,
		// asynchronously, in onServiceConnected.
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        unbindXMPPService();
    }
}
