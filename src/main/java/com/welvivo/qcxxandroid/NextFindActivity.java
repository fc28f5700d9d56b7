/*
 * Second step of password recovery. It sends the SMS code and the new password for the phone
 * number stored in sp under pn. On success it saves that pair to remsp and returns to
 * LoginActivity. next checks the fields in order and shows one toast for the first problem; the
 * reply is read in handler.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码第二步：填写短信验证码和新密码
 */
public class NextFindActivity extends BaseActivity {
	/** 验证码 */
	private EditText inputSms;
	/** 新密码、确认密码 */
	private EditText edtPsw, edtCoppsw;
	private ThreadUtil thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitynextfind);
		inputSms = (EditText) findViewById(R.id.input_sms);
		edtPsw = (EditText) findViewById(R.id.edt_psw);
		edtCoppsw = (EditText) findViewById(R.id.edt_coppsw);
	}

	/**
	 * 校验验证码和密码后重置密码
	 */
	public void next(View v) {
		String code = inputSms.getText().toString().trim();
		String psw = edtPsw.getText().toString().trim();
		// 验证码由服务端校验
		if (StringUtils.isEmpty(code)) {
			toast("请输入验证码", getApplicationContext());
		} else if (StringUtils.isEmpty(psw)) {
			toast("密码不能为空", getApplicationContext());
		} else if (!psw.equals(edtCoppsw.getText().toString().trim())) {
			// The confirmation is trimmed the same way before the comparison.
			toast("两次输入的密码不一致", getApplicationContext());
		} else {
			thread = new ThreadUtil(handler);
			String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'resetPassword'}]";
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			try {
				// When pn is absent, an empty string is sent as the phone number.
				jsonObject.put("phoneNum", sp.getString("pn", ""));
				jsonObject.put("passWord", psw);
				jsonObject.put("code", code);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonParamStr.put(jsonObject);
			thread.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				// An exact true array is success, an exact false array is a wrong code, and
				// anything else is a generic failure.
				if (returnJson.equals("[{\"returnStr\":\"true\"}]")) {
					toast("密码修改成功，请重新登录", getApplicationContext());
					// 登录界面预填新的账号密码
					remedit.putString("number", sp.getString("pn", ""));
					// The field is read again when the reply arrives, so any edit made while
					// waiting is what gets remembered.
					remedit.putString("pWord", edtPsw.getText().toString().trim());
					remedit.commit();
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					// CLEAR_TOP clears the screens above an existing LoginActivity in the task
					// instead of stacking a new one on top of them.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else if (returnJson.equals("[{\"returnStr\":\"false\"}]")) {
					toast("验证码错误", NextFindActivity.this);
				} else {
					toast("密码修改失败", NextFindActivity.this);
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", NextFindActivity.this);
				break;
			}
		}
	};
}
