/*
 * Sends a friend request. When send is tapped with a non-blank message, init builds a one-object
 * JSON array holding the user id from sp, the message text and the "youid" extra. It hands that
 * array and a service/method descriptor to a ThreadUtil bound to handler. Handler closes the
 * screen only on an exact success reply and shows the failure toast for any other reply or for
 * what 2.
 */
package com.welvivo.qcxxandroid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFrdActivity extends BaseActivity {

	/** 发送消息*/
	private TextView send;
    /** 正文*/
	private EditText text;
    /** 线程*/
	private ThreadUtil thread ;  
    
    /**
     * Message what 1 carries a "returnJson" string in its data bundle, and what 2 is treated as a
     * failed request.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// 獲取json
				String returnJson = msg.getData().getString("returnJson");
				// 判断当前请求是否成功
				if (returnJson.equals("[{\"returnStr\":\"true\"}]")) {
					toast("消息已发送，等待好友添加", getApplicationContext());
					AddFrdActivity.this.finish();
				} else {
					toast("消息发送失败，请检查网络", getApplicationContext());
				}
				break;
			case 2:
				toast("消息发送失败，请检查网络", getApplicationContext());
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfrd);
		send = (TextView) findViewById(R.id.send);
		text = (EditText) findViewById(R.id.msg);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only text is rejected here, but init sends the untrimmed text.
				if (text.getText().toString().trim().equals("")) {
					toast("消息不能为空", getApplicationContext());
				}else {
					init();
				}
			}
		});
	}

	public void init() {
		// A new ThreadUtil is made on each send, and each one reports to the same handler.
		thread = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'requestFriend'}]";
		// 用JSON对象构建参数，避免消息中的引号破坏请求
		JSONArray jsonParamStr = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("meId", sp.getString("userId", ""));
			jsonObject.put("actionMemo", text.getText().toString());
			jsonObject.put("yourId",
					String.valueOf(getIntent().getExtras().getString("youid")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonParamStr.put(jsonObject);
		thread.doStartWebServicerequestWebService(this, jsonParamStr.toString(),
				methodStr, false);
	}

    /**
     * 返回事件
     * @param v
     */
	@Override
	public void back(View v) {
		this.finish();
	}
}
