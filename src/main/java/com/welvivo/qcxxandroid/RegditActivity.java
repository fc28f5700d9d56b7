/*
 * Registration form. choseSchool gets the school and profession from DeteShooleActivity, and
 * regdit checks the fields in order and sends a register call. On success, the reply handler
 * remembers the phone number and password in remsp for LoginActivity's prefill. The ids sent come
 * from sp keys xxid and zyid, not from this activity's fields; xx here only shows that a choice
 * was made.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面：手机号、密码、昵称、性别、入学年份、学校和专业
 */
public class RegditActivity extends BaseActivity {
	private EditText phoneNum, passWord, nickname, inSchool;
	private RadioGroup sexChose;
	private TextView schoolName;
	private ThreadUtil thread;
	/** DeteShooleActivity返回的学校、专业名称，未选择时为null */
	private String xx, zy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regdit_activity);
		phoneNum = (EditText) findViewById(R.id.phoneNum);
		passWord = (EditText) findViewById(R.id.passWord);
		nickname = (EditText) findViewById(R.id.nickname);
		sexChose = (RadioGroup) findViewById(R.id.sexChose);
		inSchool = (EditText) findViewById(R.id.txt_inschool);
		schoolName = (TextView) findViewById(R.id.school_name);
	}

	/**
	 * 选择学校和专业，DeteShooleActivity以101返回xx、zy，并把xxid、zyid存入sp
	 */
	public void choseSchool(View v) {
		Intent intent = new Intent(getApplicationContext(), DeteShooleActivity.class);
		// The current choices are passed back in, as empty strings when nothing has been chosen
		// yet.
		intent.putExtra("xx", xx == null ? "" : xx);
		intent.putExtra("zy", zy == null ? "" : zy);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 101 counts, and it requires non-null data; other returns keep the
		// earlier choice.
		if (requestCode == 1 && resultCode == 101) {
			xx = data.getStringExtra("xx");
			zy = data.getStringExtra("zy");
			schoolName.setText(xx + " " + zy);
		}
	}

	/**
	 * 用户协议
	 */
	public void agreement(View v) {
		startActivity(new Intent(getApplicationContext(), AgreementActivity.class));
	}

	/**
	 * 校验后提交注册
	 */
	public void regdit(View v) {
		String number = phoneNum.getText().toString().trim();
		String pWord = passWord.getText().toString().trim();
		String nickName = nickname.getText().toString().trim();
		String year = inSchool.getText().toString().trim();
		// Only the length is checked, so any 11 trimmed characters pass.
		if (number.length() != 11) {
			toast("请输入11位手机号", getApplicationContext());
		} else if (StringUtils.isEmpty(pWord)) {
			toast("密码不能为空", getApplicationContext());
		} else if (StringUtils.isEmpty(nickName)) {
			toast("昵称不能为空", getApplicationContext());
		} else if (GlobalUtil.getWordCount(nickName) > 12) {
			toast("昵称不能大于6个汉字长度", getApplicationContext());
		} else if (sexChose.getCheckedRadioButtonId() == View.NO_ID) {
			toast("请选择性别", getApplicationContext());
		} else if (!year.matches("\\d{4}")) {
			toast("请填写入学年份", getApplicationContext());
		} else if (xx == null) {
			// Only xx is checked; zy is not.
			toast("请选择学校", getApplicationContext());
		} else {
			thread = new ThreadUtil(handler);
			String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'register'}]";
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("phoneNum", number);
				jsonObject.put("passWord", pWord);
				jsonObject.put("nickName", nickName);
				// 0 女 1 男，与秀秀列表的性别一致
				jsonObject.put("sex", sexChose.getCheckedRadioButtonId() == R.id.women ? "0" : "1");
				jsonObject.put("inSchool", year);
				// A missing id is sent as an empty string.
				jsonObject.put("school", sp.getString("xxid", ""));
				jsonObject.put("prof", sp.getString("zyid", ""));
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
				// true means registered, false means the number is already taken, and anything
				// else shows the busy toast.
				if (returnJson.equals("[{\"returnStr\":\"true\"}]")) {
					toast("注册成功", getApplicationContext());
					// 登录界面预填刚注册的账号密码
					remedit.putString("number", phoneNum.getText().toString().trim());
					remedit.putString("pWord", passWord.getText().toString().trim());
					remedit.commit();
					// Starts LoginActivity without extra flags and finishes this screen, so the
					// prefilled login opens on top of the existing stack.
					startActivity(new Intent(getApplicationContext(), LoginActivity.class));
					finish();
				} else if (returnJson.equals("[{\"returnStr\":\"false\"}]")) {
					toast("该手机号已注册", RegditActivity.this);
				} else {
					toast("服务繁忙，请稍后再试", RegditActivity.this);
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", RegditActivity.this);
				break;
			}
		}
	};
}
