/*
 * First step of password recovery: the user enters a phone number and asks the server to send a
 * verification code. The send button is enabled and turns white only while the field holds exactly
 * 11 characters. On a tap, sendCode stores the number in preferences and starts the web request.
 * The handler then compares the reply with fixed JSON strings to decide whether to open
 * NextFindActivity or show an error.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.ThreadUtil;

/**
 * 忘记密码界面填写手机号界面
 * 
 */
public class FindActivity extends BaseActivity {
	// 手机号码输入框
	EditText photoedt;
	Button find;
	ThreadUtil thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityfind);
		photoedt = (EditText) findViewById(R.id.photoedt);
		find = (Button) findViewById(R.id.find);
		// Starts disabled and gray because the field is empty at first.
		find.setEnabled(false);
		find.refreshDrawableState();
		find.setTextColor(getResources().getColor(R.color.gray_font));
		photoedt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts characters, not digits, so any 11 characters enable the button.
				if (photoedt.getText().length() != 11) {
					find.setEnabled(false);
					find.refreshDrawableState();
					find.setTextColor(getResources().getColor(R.color.gray_font));
				} else {
					find.setEnabled(true);
					find.refreshDrawableState();
					find.setTextColor(getResources().getColor(R.color.white));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		find.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//判断号码是否存在
				sendCode(photoedt.getText().toString().trim());
			}
		});
	}

	private void sendCode(String pN) {
		thread = new ThreadUtil(handler);
		// The number is saved under pn with commit before the request is sent, so it stays stored
		// after this screen closes.
		editor.putString("pn", pN);
		editor.commit();
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'sendMsg'}]";
		// 拼接参数，验证码由服务端生成并发送
		String jsonParamStr = "[{'tel':'" + pN + "','flag':'forget'}]";
		thread.doStartWebServicerequestWebService(FindActivity.this, jsonParamStr, methodStr, true);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				// Matching is by exact text, so a reply with extra spaces or fields falls through
				// to the generic failure message.
				if (returnJson.equals("[{\"returnStr\":\"true\"}]")) {
					toast("短信发送成功，请填写正确的验证码", FindActivity.this);
					startActivity(new Intent(getApplicationContext(), NextFindActivity.class));
					// Finishing here means going back from the next screen skips this one.
					finish();
				} else if (returnJson.equals("[{\"returnStr\":\"false\"}]")) {
					toast("该号码不存在，请填写正确的电话号码", FindActivity.this);
				} else {
					toast("发送失败", FindActivity.this);
				}
				break;
			// What 2 means the request itself failed, not that the number was rejected.
			case 2:
				toast("服务繁忙，请稍后再试", FindActivity.this);
				break;
			}
		}
	};
}
