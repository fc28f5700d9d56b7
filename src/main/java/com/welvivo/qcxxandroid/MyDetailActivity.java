/*
 * Shows a user profile loaded by getUserInfo. Its reply handler fills the views through showUser
 * and caches the nick name, sign and head URL used by the click actions. Edits go to
 * MychildeActivity with request code 1, and birthday changes go through updateBirthday. Both paths
 * end by calling getUserInfo again, so the screen reflects the server. isMe is fixed in onCreate
 * and decides which row actions are wired.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.NewtimeDia;
import com.welvivo.qcxxandroid.chat.ZhiTiaoActivitySend;
import com.welvivo.qcxxandroid.util.Globals;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料。extra "id" 为要查看的用户，没有时为当前用户。
 * 自己的资料可修改昵称、签名、真实姓名（MychildeActivity）和生日（NewtimeDia）；
 * 别人的资料可加好友、递纸条、看他的秀秀。
 */
public class MyDetailActivity extends BaseActivity {
	/**
	 * Id of the profile being shown; when no id extra is given, it falls back to the logged-in
	 * user's id from sp.
	 */
	private String id;
	/** 是否是当前用户自己的资料 */
	private boolean isMe;
	private ImageView headImg;
	private TextView nickName, sexValue, age, birthday, sign, verityName, schoolName;
	private ThreadUtil thread;
	/** 服务端返回的用户资料 */
	private String userNickName = "", userSign = "", userVerityName = "", userSchoolName = "", userHeadUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydetail_activity);
		Bundle extras = getIntent().getExtras();
		// extras is null when the activity was started without any extras.
		id = extras == null ? null : extras.getString("id");
		if (id == null) {
			id = sp.getString("userId", "");
		}
		isMe = id.equals(sp.getString("userId", ""));

		headImg = (ImageView) findViewById(R.id.headImg);
		nickName = (TextView) findViewById(R.id.nickname);
		sexValue = (TextView) findViewById(R.id.sexValue);
		age = (TextView) findViewById(R.id.age);
		birthday = (TextView) findViewById(R.id.birthday);
		sign = (TextView) findViewById(R.id.f_sign);
		verityName = (TextView) findViewById(R.id.verity_name);
		schoolName = (TextView) findViewById(R.id.school_name);

		View addFriend = findViewById(R.id.addFriend);
		View zhiTiao = findViewById(R.id.zhiTiao);
		View myShow = findViewById(R.id.txt_myshow);
		// Own profile: hides the social actions and makes the nick name, sign, real name and
		// birthday rows editable.
		if (isMe) {
			addFriend.setVisibility(View.GONE);
			zhiTiao.setVisibility(View.GONE);
			myShow.setVisibility(View.GONE);
			findViewById(R.id.rel_nick).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editChild(2, userNickName);
				}
			});
			findViewById(R.id.rel_qianming).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editChild(3, userSign);
				}
			});
			findViewById(R.id.rel_renick).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editChild(4, userVerityName);
				}
			});
			findViewById(R.id.rel_time).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					choseBirthday();
				}
			});
		} else {
			// 真实姓名只给自己看
			findViewById(R.id.rel_renick).setVisibility(View.GONE);
			addFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), AddFrdActivity.class);
					intent.putExtra("youid", id);
					startActivity(intent);
				}
			});
			zhiTiao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), ZhiTiaoActivitySend.class);
					intent.putExtra("toUserId", id);
					intent.putExtra("toNickName", userNickName);
					intent.putExtra("toImgUrl", userHeadUrl);
					startActivity(intent);
				}
			});
			myShow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("id", id);
					bundle.putString("nickName", userNickName);
					bundle.putString("sign", userSign);
					bundle.putString("schoolName", userSchoolName);
					bundle.putString("headImg", userHeadUrl);
					startActivity(new Intent(getApplicationContext(), MyShowListActivity.class).putExtras(bundle));
				}
			});
		}
		// First load; later loads come from returns from editing and from a successful birthday
		// update.
		getUserInfo();
	}

	/**
	 * 修改昵称(2)、签名(3)、真实姓名(4)，返回后重新加载资料
	 */
	private void editChild(int child, String value) {
		Intent intent = new Intent(getApplicationContext(), MychildeActivity.class);
		intent.putExtra("child", child);
		intent.putExtra("value", value);
		// Request code 1 is the only one onActivityResult handles. It reloads whatever the result
		// code is, so cancelling an edit also refetches.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			getUserInfo();
		}
	}

	/**
	 * 选择生日并保存
	 */
	private void choseBirthday() {
		// Only the day is zero-padded in the callback; the month string is used as the dialog
		// gives it.
		NewtimeDia dialog = new NewtimeDia(this);
		dialog.setConfirm(new NewtimeDia.Confirm() {
			@Override
			public void brdtime(String syear, String smonth, String sday) {
				// 日期补足两位，如 1995-03-05
				updateBirthday(syear + "-" + smonth + "-" + (sday.length() == 1 ? "0" + sday : sday));
			}
		});
		// The dialog window is anchored to the bottom of the screen.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
	}

	private void updateBirthday(String value) {
		thread = new ThreadUtil(updateHandler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'updateUserInfo'}]";
		// Sends a single-column update: userId, columnName birthday, and the new value as
		// columnValue.
		String jsonParamStr = "[{'userId':'" + sp.getString("userId", "")
				+ "','columnName':'birthday','columnValue':'" + value + "'}]";
		// The result goes to updateHandler, separate from the profile handler, because this reply
		// is only checked for the true array.
		thread.doStartWebServicerequestWebService(this, jsonParamStr, methodStr, true);
	}

	@SuppressLint("HandlerLeak")
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Only an exact true array counts as success; anything else shows the busy toast.
				if (msg.getData().getString("returnJson").equals("[{\"returnStr\":\"true\"}]")) {
					// 年龄随生日变化，重新加载
					getUserInfo();
				} else {
					toast("服务繁忙，请稍后再试", getApplicationContext());
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", getApplicationContext());
				break;
			}
		}
	};

	private void getUserInfo() {
		// A fresh ThreadUtil is used for each request, and the reply goes to handler.
		ThreadUtil infoThread = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'getUserInfo'}]";
		JSONArray jsonParamStr = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonParamStr.put(jsonObject);
		infoThread.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, false);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				// A literal false array means no such user. A JSON error in any other reply is
				// only logged, and the views keep their previous content.
				if (returnJson.equals("[{\"returnStr\":\"false\"}]")) {
					toast("该用户不存在", getApplicationContext());
					break;
				}
				try {
					showUser(new JSONArray(returnJson).getJSONObject(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", getApplicationContext());
				break;
			}
		}
	};

	private void showUser(JSONObject user) throws JSONException {
		userNickName = user.optString("nickName", "");
		userSign = user.optString("sign", "");
		userVerityName = user.optString("verityName", "");
		// Follows the same URL pattern as login: server URL, /upload/images/, userId, headImg,
		// .jpg. A missing userId throws.
		userHeadUrl = Globals.serverUrl + "/upload/images/" + user.getString("userId") + "/"
				+ user.optString("headImg", "") + ".jpg";
		// 学校一行取当前班级（userClassId等于weight）
		userSchoolName = "";
		// optJSONArray returns null when userClasses is absent; the loop guard then leaves the
		// school line empty.
		JSONArray userClasses = user.optJSONArray("userClasses");
		for (int i = 0; userClasses != null && i < userClasses.length(); i++) {
			JSONObject userClass = userClasses.getJSONObject(i);
			if (userClass.getString("userClassId").equals(user.optString("weight"))) {
				// Joins school name, profession name, intake year followed by 级, and class, with
				// no separators; the last matching class wins.
				userSchoolName = userClass.getJSONObject("schoolInfo").getString("cdMc")
						+ userClass.getJSONObject("profInfo").getString("cdMc")
						+ userClass.getString("inSchool") + "级" + userClass.optString("classes", "");
			}
		}
		ImageLoader.getInstance().displayImage(userHeadUrl, headImg, Globals.headOptions);
		nickName.setText(userNickName);
		sign.setText(userSign);
		verityName.setText(userVerityName);
		age.setText(user.optString("age", ""));
		birthday.setText(user.optString("birthday", ""));
		// 0 女 1 男
		String sex = user.optString("sex", "");
		// Any other sex value shows as blank.
		sexValue.setText("0".equals(sex) ? "女" : "1".equals(sex) ? "男" : "");
		// The placeholder profession name 临时专业 is removed from the displayed line.
		schoolName.setText(userSchoolName.replace("临时专业", ""));
		if (isMe) {
			// 保持sp中的昵称、签名与服务端一致
			editor.putString("nickName", userNickName);
			editor.putString("sign", userSign);
			editor.commit();
		}
	}
}
