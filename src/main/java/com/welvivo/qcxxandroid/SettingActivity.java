/*
 * Drives the settings screen: it checks for app updates, opens the message, account and home
 * screens, and handles logout. An XmppService is bound in onCreate and unbound in onDestroy. While
 * bound, logout can sign the user out of chat. Logout first shows NewDialog for a result, and only
 * a "result" answer clears the preferences. The cleared preferences keep the saved number and
 * pWord. The logout then closes every tracked activity and opens the login screen.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.NewDialog;
import com.welvivo.qcxxandroid.base.Welcome;
import com.welvivo.qcxxandroid.chat.MsgSettingActivity;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.AppUtils;
import com.welvivo.qcxxandroid.util.ThreadUtil;
import com.welvivo.qcxxandroid.util.UpdateManager;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

public class SettingActivity extends BaseActivity {
	public static Welcome instance=null; 
	/**
	 * One Intent is reused for every navigation, so extras put on it for the dialog stay on it for
	 * later starts.
	 */
	Intent intent = new Intent();
	Bundle bundle = new Bundle();
	public TextView  backer;
	private ThreadUtil threadUtil;
	private XmppService mXmppService;
	private ServiceConnection mServiceConnection;
	private RelativeLayout joinClass;

	@SuppressLint("HandlerLeak")
	Handler updatahandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				try {
					JSONArray jsonArray = new JSONArray(returnJson);
					// A returnStr of "false" means the server reports nothing newer.
					if (returnJson.equals("[{\"returnStr\":\"false\"}]")) {
						toast("已是最新版本",getApplicationContext());
					} else {
						// Any difference between the server's version and the installed version
						// name starts UpdateManager with the given url.
						if (!jsonArray.getJSONObject(0)
								.getString("version")
								.equals(AppUtils.getVersionName(getApplicationContext()))) {
							new UpdateManager(SettingActivity.this, jsonArray.getJSONObject(0)
										.getString("url"), jsonArray.getJSONObject(0)
										.getString("version")).checkUpdateInfo();
						} else {
							toast("已是最新版本",getApplicationContext());
						}
					}
				} catch (Exception e) {
					// A null reply, malformed JSON or a missing key all end here and show the
					// network failure message.
					toast("网络连接失败，请检查网络",getApplicationContext());
				}
				break;
			default:
				break;
			}
		}
	};

	public void checkAPK() {
		threadUtil = new ThreadUtil(updatahandler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'getCurrVersion'}]";
		// The request sends the numeric version code, while the reply is compared against the
		// version name.
		String jsonParamStr = "[{'version':'"
				+ AppUtils.getVersionCode(getApplicationContext()) + "'}]";
		threadUtil.doStartWebServicerequestWebService(SettingActivity.this, jsonParamStr, methodStr, false);
		
	}
	
	public void updateMessage(View v){
		checkAPK();
	}
	
	public void newMessage(View v){
		intent.setClass(SettingActivity.this, MsgSettingActivity.class);
		startActivity(intent);
	}
	
	public void yinsi(View v){
		Toast.makeText(getApplicationContext(), "隐私", 3000).show();
	}
	
	public void zhanghao(View v){
		intent.setClass(SettingActivity.this, ZhanghaoActivity.class);
		startActivity(intent);
	}
	
	public void jrbji(View v){
		intent.setClass(getApplicationContext(), HomeActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once a class is stored the join row is hidden; it is never shown again on resume.
		if(StringUtils.isNotEmpty(sp.getString("classes", ""))){
			joinClass.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		MyActivityManager.getInstance().addActivity(SettingActivity.this);
		
		joinClass = (RelativeLayout) findViewById(R.id.join_class);
		// The join row is made visible only when no class is stored yet.
		if(StringUtils.isEmpty(sp.getString("classes", ""))){
			joinClass.setVisibility(View.VISIBLE);
		}
		
		backer=(TextView)findViewById(R.id.backer);
		backer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				intent.putExtra("msg", "确认退出?");
				  intent.putExtra("enter", "确认");
				  intent.putExtra("exit", "取消");
				  intent.setClass(getApplicationContext(), NewDialog.class);
				  // Request code 1; the answer comes back through onActivityResult.
				  startActivityForResult(intent, 1);
			}
		});
		
		// mXmppService stays null until the binding connects and is reset to null when it drops.
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mXmppService = null;
			}

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mXmppService = ((XmppService.XmppBinder) service).getService();
			}
		};
		bindXMPPService();
	}
	
	private void bindXMPPService() {
		// Bound through the application context, so unbinding must use the same context; the log
		// shows whether binding started.
		Log.e("绑定service", getApplicationContext().bindService(new Intent(SettingActivity.this, XmppService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE)+"");
	}

	private void unbindXMPPService() {
		try {
			// Throws IllegalArgumentException when the connection is not bound, which is caught
			// and logged.
			getApplicationContext().unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e("unbindXMPPService", "Service wasn't bound!");
		}
	}
	@Override
	protected void onDestroy() {
		unbindXMPPService();
		super.onDestroy();
	}
	
	 @Override  
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         
         // 101 is returned by the confirmation dialog; "result" means the user confirmed logging out
         if (resultCode==101) {
        	 // A "code" answer means the dialog was dismissed without confirming, so nothing
        	 // happens.
        	 if(data.getStringExtra("code").equals("code")){
  			}else{
  				if(data.getStringExtra("code").equals("result")){
  					// The login number and pWord are read from sp and written through remedit
  					// before editor is cleared, so these reads must come first.
  					remedit.putString("number", sp.getString("number", ""));
  					remedit.putString("pWord", sp.getString("pWord", ""));
  					remedit.commit();
  					editor.clear().commit();
  					// Closes every activity registered with MyActivityManager, including this one
  					// added in onCreate.
  					MyActivityManager.getInstance().exit();
  					mXmppService.Loginout();
  					intent.setClass(this, LoginActivity.class);
  					// Clears any activities above LoginActivity in the task so that login becomes
  					// the top screen.
  					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  					startActivity(intent);
  					finish();
     	        }
 			}
		}
	}
}
