/*
 * Asks for a class name and saves it to the current user through the saveUserClassWeb web service.
 * A confirm tap with non-empty trimmed text calls saveUserClass, which sends flag 0, the stored
 * userId and myprof, and the name. On success, handlerSave stores classes and classesId through sp
 * and editor, returns RESULT_OK with result "true" and finishes.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import org.json.JSONException;
import org.json.JSONObject;

public class Classitem extends BaseActivity {
	private TextView exit;
	private EditText edt;
	private TextView txt;
	/**
	 * Set on each confirm tap and read again by handlerSave when the reply arrives.
	 */
	private String classesText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alersitem);
		edt = (EditText) findViewById(R.id.edt);
		exit = (TextView) findViewById(R.id.btn2);
		txt = (TextView) findViewById(R.id.btn1);

		exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				classesText = edt.getText().toString().trim();
				// The text is trimmed first, so a blank or whitespace-only name shows the prompt
				// and sends nothing.
				if (StringUtils.isNotEmpty(classesText)) {
					saveUserClass();
				} else {
					Toast.makeText(Classitem.this, "请输入班级名称", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		edt.setText("");
	}

	private ThreadUtil thread;
	@SuppressLint("HandlerLeak")
	Handler handlerSave = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Bundle data = msg.getData();
				String returnJson = data.getString("returnJson");
				// 操作成功
				if (returnJson.equals("[{\"returnStr\":\"true\"}]")) {
					Toast.makeText(Classitem.this, "创建成功", Toast.LENGTH_SHORT).show();
					editor.putString("classes", classesText);
					// classesId joins the stored myprof and myinSchool values with the class name,
					// e.g. "P" + "S" + "3" gives "PS3".
					editor.putString(
							"classesId",
							sp.getString("myprof", "")
									+ sp.getString("myinSchool", "") + classesText);
					// commit writes the values before returning, so they are stored before the
					// result is set and the screen finishes.
					editor.commit();

					Intent intent = new Intent();
					intent.putExtra("result", "true");
					setResult(RESULT_OK, intent);

					finish();
				} else {
					Toast.makeText(Classitem.this, "服务繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		};
	};

	private void saveUserClass() {
		// A new ThreadUtil bound to handlerSave is made for each save.
		thread = new ThreadUtil(handlerSave);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'saveUserClassWeb'}]";

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("flag", 0);
			jsonObj.put("userId", sp.getString("userId", ""));
			jsonObj.put("prof", sp.getString("myprof", ""));
			jsonObj.put("classes", classesText);

			JSONArray jsonArray = new JSONArray();
			jsonArray.put(jsonObj);

			thread.doStartWebServicerequestWebService(Classitem.this,
					jsonArray.toString(), methodStr, true);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
