/*
 * Lets the user post a new show. The publish button refuses blank text and otherwise calls
 * saveShows. saveShows sends one JSON object through ThreadUtil: the user id from the shared
 * preferences, pub_type 0, the sub type from getSubType and the trimmed content. ThreadUtil
 * reports back through handlerPub. On success the handler sets the shared "refresh" flag, returns
 * result code 101 with a refresh extra and closes the screen; any other reply, or message 2, only
 * shows a busy toast.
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
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布秀秀：内容+秀秀类型（生活秀0、特长秀1、专业秀2；从实习秀秀进入时 shixi=3 为实习秀）
 */
public class ShowPubActivity extends BaseActivity {
	private EditText content;
	private RadioGroup showType;
	private TextView pub;
	/**
	 * A new instance is made for each publish and reports to handlerPub.
	 */
	private ThreadUtil threadUtil;
	/** 实习秀秀传入的类型，其他入口为null */
	private String shixi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_pub_activity);
		content = (EditText) findViewById(R.id.content);
		showType = (RadioGroup) findViewById(R.id.show_type);
		pub = (TextView) findViewById(R.id.pub);
		shixi = getIntent().getStringExtra("shixi");
		if (shixi != null) {
			// 实习秀秀固定为实习秀，不需要选择类型
			showType.setVisibility(View.GONE);
		}
		pub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed first, so input of only spaces counts as empty and nothing
				// is sent.
				if (StringUtils.isEmpty(content.getText().toString().trim())) {
					toast("内容不能为空", getApplicationContext());
				} else {
					saveShows();
				}
			}
		});
	}

	/**
	 * 选中的秀秀类型
	 */
	private int getSubType() {
		// The extra wins over the radio buttons, e.g. "3" gives sub type 3 even though the hidden
		// group may still have a checked button.
		if (shixi != null) {
			return Integer.parseInt(shixi);
		}
		int checkedId = showType.getCheckedRadioButtonId();
		if (checkedId == R.id.show1) {
			return 1;
		} else if (checkedId == R.id.show2) {
			return 2;
		}
		// Any other checked id, or none (-1), falls back to 0.
		return 0;
	}

	/**
	 * 保存秀秀
	 */
	private void saveShows() {
		threadUtil = new ThreadUtil(handlerPub);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean':'saveShows'}]";
		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jObject = new JSONObject();
			jObject.put("user_id", sp.getString("userId", ""));
			// 秀秀为pub_type=0
			jObject.put("pub_type", 0);
			jObject.put("sub_type", getSubType());
			jObject.put("pub_content", content.getText().toString().trim());
			jsonParamStr.put(jObject);
			threadUtil.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
		} catch (JSONException e) {
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handlerPub = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				// Only this exact string counts as success; any other text, even equal JSON with
				// different spacing, goes to the busy toast.
				if (returnJson.equals("[{\"returnStr\":\"true\"}]")) {
					toast("发布成功", getApplicationContext());
					// 秀秀列表(ShowListActivity)回到前台时据此刷新
					editor.putBoolean("refresh", true).commit();
					Intent intent = new Intent();
					intent.putExtra("refresh", true);
					setResult(101, intent);
					finish();
				} else {
					toast("服务繁忙，请稍后再试", ShowPubActivity.this);
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", ShowPubActivity.this);
				break;
			}
		}
	};
}
