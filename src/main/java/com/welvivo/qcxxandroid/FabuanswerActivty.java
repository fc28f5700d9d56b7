/*
 * Posts a new question, sending the typed text as its title through ThreadUtil to a common-topic
 * save method. It reuses the hot-topic post layout and changes the header label to say this screen
 * posts a question. The publish button only checks that the text is not empty, and handlerPub
 * reads the reply: a returnStr of true closes the screen, and any other result shows a busy
 * message.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布问题界面
 * 
 */
public class FabuanswerActivty extends BaseActivity {
	private TextView pub, back;
	private EditText content;

	private ThreadUtil threadUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_topic_fabu);
		// The back view is used here only as a title label.
		back = (TextView) findViewById(R.id.back);
		back.setText("发布问题");
		pub = (TextView) findViewById(R.id.pub);
		content = (EditText) findViewById(R.id.content);
		pub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only text is not empty and is sent as it is; no length limit is
				// checked here.
				if (StringUtils.isEmpty(content.getText().toString())) {
					Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
				} else {
					saveTopic(content.getText().toString());
				}
			}
		});
	}

	/**
	 * 保存问题
	 */
	private void saveTopic(String title) {
		threadUtil = new ThreadUtil(handlerPub);
		// 拼接请求
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonTopic'}]";
		// 拼接参数
		JSONArray jsonParamStr;
		try {
			jsonParamStr = new JSONArray();
			JSONObject jObject = new JSONObject();
			jObject.put("userId", sp.getString("userId", ""));
			// Topic type 1 is sent with the user id and title.
			jObject.put("topicType", 1);
			jObject.put("title", title);
			jsonParamStr.put(jObject);
			// The reply is handled later on handlerPub; this method does not wait for it.
			threadUtil.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
		} catch (Exception e) {
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handlerPub = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String returnStr;
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				try {
					JSONArray jsonArray = new JSONArray(returnJson);
					JSONObject object = jsonArray.getJSONObject(0);
					// Only an exact string true counts as success; a missing key or bad JSON ends
					// in the catch.
					returnStr = object.getString("returnStr");
					if ("true".equals(returnStr)) {
						toast("发布成功", FabuanswerActivty.this);
						// Closes without setting a result, unlike the post screen, so the caller
						// gets no refresh flag.
						finish();
					} else {
						toast("服务繁忙，请稍后再试", FabuanswerActivty.this);
					}
				} catch (Exception e) {
					toast("服务繁忙，请稍后再试", FabuanswerActivty.this);
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", FabuanswerActivty.this);
				break;
			}
		}
	};
}
