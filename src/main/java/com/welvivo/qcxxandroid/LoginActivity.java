/*
 * Logs a user in with phone number and password, stores the returned profile in shared preferences
 * for other screens, and opens MainActivity. login checks the fields and sends a login call
 * through ThreadUtil. The reply arrives in handler: a literal false result shows an error, and any
 * other reply is parsed by saveUser. The fields come prefilled from remsp, which the registration
 * and password-reset screens write.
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
import com.welvivo.qcxxandroid.base.MainActivity;
import com.welvivo.qcxxandroid.util.Globals;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面：手机号+密码，成功后保存用户信息并进入主界面
 */
public class LoginActivity extends BaseActivity {
	/** 手机号输入框 */
	private EditText phoneNum;
	/** 密码输入框 */
	private EditText passWord;
	/**
	 * Replaced on every login attempt; its results are delivered to handler.
	 */
	private ThreadUtil thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		phoneNum = (EditText) findViewById(R.id.phoneNum);
		passWord = (EditText) findViewById(R.id.passWord);
		// 退出登录或注册、找回密码后记住的账号密码
		phoneNum.setText(remsp.getString("number", ""));
		passWord.setText(remsp.getString("pWord", ""));
	}

	/**
	 * 登录
	 */
	public void login(View v) {
		// Both values are trimmed, so a password with leading or trailing spaces is sent without
		// them.
		String number = phoneNum.getText().toString().trim();
		String pWord = passWord.getText().toString().trim();
		if (StringUtils.isEmpty(number)) {
			toast("请输入手机号", getApplicationContext());
			return;
		}
		if (StringUtils.isEmpty(pWord)) {
			toast("请输入密码", getApplicationContext());
			return;
		}
		thread = new ThreadUtil(handler);
		// Service descriptor naming the server bean and method; it is passed as a string alongside
		// the parameter array.
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'login'}]";
		JSONArray jsonParamStr = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("phoneNum", number);
			jsonObject.put("passWord", pWord);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonParamStr.put(jsonObject);
		// Parameters go as a one-element JSON array holding phoneNum and passWord.
		thread.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// what 1 carries the server reply under returnJson; what 2 means the call failed.
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				// Wrong credentials come back as exactly this array; any other text is treated as
				// a user record.
				if (returnJson.equals("[{\"returnStr\":\"false\"}]")) {
					toast("手机号或密码错误", LoginActivity.this);
					break;
				}
				try {
					// The profile is the first object of the reply array. If a required field is
					// missing, the JSONException shows the busy toast and the screen stays open.
					saveUser(new JSONArray(returnJson).getJSONObject(0));
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					// Finishing removes the login screen from the back stack, so Back from the
					// main screen does not return here.
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					toast("服务繁忙，请稍后再试", LoginActivity.this);
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", LoginActivity.this);
				break;
			}
		}
	};

	/**
	 * 保存登录用户的信息，其他界面从sp中读取
	 */
	private void saveUser(JSONObject user) throws JSONException {
		// getString throws when userId, headImg, phoneNum, nickName or weight is missing, aborting
		// before commit; sign and classes use optString and default to empty.
		String userId = user.getString("userId");
		String headImg = user.getString("headImg");
		// The typed credentials are also written to sp under number and pWord.
		editor.putString("number", phoneNum.getText().toString().trim());
		editor.putString("pWord", passWord.getText().toString().trim());
		editor.putString("userId", userId);
		editor.putString("phoneNum", user.getString("phoneNum"));
		editor.putString("nickName", user.getString("nickName"));
		editor.putString("sign", user.optString("sign", ""));
		editor.putString("headImg", headImg);
		// Example: userId 7 with headImg abc gives serverUrl/upload/images/7/abc.jpg.
		editor.putString("userHeadImgUrl", Globals.serverUrl + "/upload/images/" + userId + "/" + headImg + ".jpg");
		// 当前班级：userClassId等于weight的那一条
		JSONArray userClasses = user.getJSONArray("userClasses");
		// Defaults to the first class, so a weight matching no class still yields one; the loop
		// keeps the last match. Throws if userClasses is empty.
		JSONObject userClass = userClasses.getJSONObject(0);
		for (int i = 0; i < userClasses.length(); i++) {
			if (userClasses.getJSONObject(i).getString("userClassId").equals(user.getString("weight"))) {
				userClass = userClasses.getJSONObject(i);
			}
		}
		JSONObject schoolInfo = userClass.getJSONObject("schoolInfo");
		JSONObject profInfo = userClass.getJSONObject("profInfo");
		String myprof = profInfo.getString("cdId");
		String myinSchool = userClass.getString("inSchool");
		String classes = userClass.optString("classes", "");
		editor.putString("myschool", schoolInfo.getString("cdId"));
		editor.putString("mySchoolName", schoolInfo.getString("cdMc"));
		editor.putString("myschoolCity", schoolInfo.getString("cdParentId"));
		editor.putString("myprof", myprof);
		editor.putString("myProfName", profInfo.getString("cdMc"));
		editor.putString("myinSchool", myinSchool);
		editor.putString("classes", classes);
		// 班级的唯一标识：专业+入学年份+班级
		editor.putString("classesId", StringUtils.isNotEmpty(classes) ? myprof + myinSchool + classes : "");
		// classesId example: prof 7, inSchool 2 and classes 3 give 723, and empty classes gives an
		// empty id. commit writes synchronously, so the values are in sp before MainActivity
		// starts.
		editor.commit();
	}

	/**
	 * 注册
	 */
	public void regdit(View v) {
		startActivity(new Intent(getApplicationContext(), RegditActivity.class));
	}

	/**
	 * 忘记密码
	 */
	public void forgetPasswd(View v) {
		startActivity(new Intent(getApplicationContext(), FindActivity.class));
	}
}
