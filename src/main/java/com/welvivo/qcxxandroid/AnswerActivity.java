/*
 * Lists hot Q&A topics and searches them. onCreate wires the views and calls myinit(true, null) to
 * fill hotList, while a keyboard search calls myinit(false, text) to fill searchList. Tapping a
 * row in either list copies the row's tag into the shared bundle and opens MyAnsweritemActivity
 * with request code 200. The tapped row's count view is kept in clickTextView so that
 * onActivityResult can add the returned number to it. The intent and bundle fields are reused by
 * every launch, so keys put in by one launch are still present in later ones.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.AllListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.HotAnserAdapter;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热门答疑
 * 
 */
public class AnswerActivity extends BaseActivity {
	
	/** 列表*/
	private AllListView hotList;
	/**搜索*/
	private ListView searchList;
    /**点击后list*/
	private TextView clickTextView;
    /** 查询框线程*/
	private ThreadUtil thread;
	/** 页数*/
	private int page = 1;
    /** 搜索布*/
	private LinearLayout lin_br, toper_lin;
    /** adapter*/
	private HotAnserAdapter adapter;
    /** 搜索控件*/
	private EditText searcher;
	private TextView cancel;
    /** 跳转*/
	private Intent intent = new Intent();
    /** bundle*/
	private Bundle bundle = new Bundle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityanswer);
		hotList = (AllListView) findViewById(R.id.list2);
		cancel = (TextView) findViewById(R.id.cancel);
		lin_br = (LinearLayout) findViewById(R.id.lin_br);
		toper_lin = (LinearLayout) findViewById(R.id.toper_lin);
		searcher = (EditText) findViewById(R.id.searcher);
		searchList = (ListView) findViewById(R.id.bomlist);

		// Reverses sceclick: hides the keyboard, shows toper_lin and hides lin_br; searchList
		// keeps its last results.
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searcher.getWindowToken(), 0);
				toper_lin.setVisibility(View.VISIBLE);
				lin_br.setVisibility(View.GONE);
			}
		});

		searcher.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard is hidden for every action, and returning false
				// keeps default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Blank input sends no request, but the keyboard is still hidden below.
					if (StringUtils
							.isNotEmpty(searcher.getText().toString().trim())) {
						myinit(false, searcher.getText().toString().trim());
					}
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searcher.getWindowToken(), 0);
				return false;
			}
		});

		// The row tag must be an Object array of at least six entries: topic id, title, publish
		// time, the count TextView at index 3, nick name and head image.
		hotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object[] obj = (Object[]) view.getTag();
				clickTextView = (TextView) obj[3];
				bundle.putString("topicId", obj[0].toString());
				bundle.putString("title", obj[1].toString());
				bundle.putString("pubTime", obj[2].toString());
				bundle.putString("num", clickTextView.getText().toString());
				bundle.putString("nickName", obj[4].toString());
				bundle.putString("headImg", obj[5].toString());
				intent.setClass(getApplicationContext(),
						MyAnsweritemActivity.class).putExtras(bundle);
				startActivityForResult(intent, 200);
			}
		});

		// Same handling as hotList, so search results open the same item screen and update their
		// count the same way.
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object[] obj = (Object[]) view.getTag();
				clickTextView = (TextView) obj[3];
				bundle.putString("topicId", obj[0].toString());
				bundle.putString("title", obj[1].toString());
				bundle.putString("pubTime", obj[2].toString());
				bundle.putString("num", clickTextView.getText().toString());
				bundle.putString("nickName", obj[4].toString());
				bundle.putString("headImg", obj[5].toString());
				intent.setClass(getApplicationContext(),
						MyAnsweritemActivity.class).putExtras(bundle);
				startActivityForResult(intent, 200);
			}
		});

		// Initial load: with no title the reply goes to hotList, and the dialog flag is true.
		myinit(true, null);
	}

	/**
	 * 更新数字
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 200:
			// The returned "num" is added to the shown count, e.g. "12" plus 2
			// shows "14"; the shown text must be a plain integer.
			if (resultCode == RESULT_OK) {
				// getInt gives 0 when "num" is absent, which leaves the count unchanged.
				int resultInt = data.getExtras().getInt("num");
				clickTextView.setText(new StringBuilder(""
						+ (Integer.parseInt(clickTextView.getText().toString()) + resultInt))
						.toString());
			}
			break;
		}
	}

	/**
	 * 搜索事件
	 * 
	 * @param v
	 */
	public void sceclick(View v) {
		toper_lin.setVisibility(View.GONE);
		lin_br.setVisibility(View.VISIBLE);
		// 得到焦点
		searcher.setFocusable(true);
		searcher.setFocusableInTouchMode(true);
		searcher.requestFocus();
		searcher.findFocus();
		searcher.setGravity(Gravity.LEFT | Gravity.CENTER);

		// 弹出键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searcher, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Requests page page of type-1 topics, ordered by 1, three per page, and adds the title only
	 * when searching. The inner handler captures title, so a null or empty title routes the reply
	 * to hotList and any other title routes it to searchList.
	 */
	@SuppressLint("HandlerLeak")
	public void myinit(final boolean showDialog, final String title) {
		// 线程内部类
		Handler myhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					String returnJson = msg.getData().getString("returnJson");
					try {
						// Only this exact literal counts as a service error; any other reply is
						// parsed as the topic array.
						if (returnJson.equals("[{\"returnStr\":\"false\"}]")) {
							toast("服务繁忙，请稍后再试", AnswerActivity.this);
						} else {
							JSONArray jsonArr = new JSONArray(returnJson);
							// An empty array still replaces the hot list, but during a search it
							// leaves searchList as it was. For example, title "oil" with [] shows
							// the not-found toast, while a null title with [] puts an empty
							// adapter on hotList.
							if (StringUtils.isEmpty(title)
									|| jsonArr.length() > 0) {
								adapter = new HotAnserAdapter(AnswerActivity.this, jsonArr);
								if (StringUtils.isEmpty(title)) {
									hotList.setAdapter(adapter);
								} else {
									searchList.setAdapter(adapter);
								}
							} else {
								toast("没有查找到相关问题 ", getApplicationContext());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					toast("服务繁忙，请稍后再试", AnswerActivity.this);
					break;
				}
			}
		};

		// A new ThreadUtil and handler are made per call, and page is never changed in this class,
		// so every request asks for page 1.
		thread = new ThreadUtil(myhandler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'listCommonTopic'}]";

		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("page", page);
			jsonObject.put("orderby", 1);
			jsonObject.put("pageSize", 3);
			jsonObject.put("topicType", 1);
			if (StringUtils.isNotEmpty(title)) {
				jsonObject.put("title", title);
			}
			jsonParamStr.put(jsonObject);
			// If building or starting the request throws, the catch does nothing, so no request
			// goes out and no toast appears.
			thread.doStartWebServicerequestWebService(this,
					jsonParamStr.toString(), methodStr, showDialog);
		} catch (Exception e) {
		}
	}

	/**
	 * 我的问题
	 * 
	 * @param v
	 */
	public void myclick(View v) {
		// myclick and hotTopic both open MyAnserActivity and differ only in the backTxt value.
		bundle.putString("backTxt", "我的问题");
		intent.setClass(getApplicationContext(), MyAnserActivity.class)
				.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 热门问题
	 * 
	 * @param v
	 */
	public void hotTopic(View v) {
		bundle.putString("backTxt", "热门问题");
		intent.setClass(getApplicationContext(), MyAnserActivity.class)
				.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 发布
	 * 
	 * @param v
	 */
	public void fabu(View v) {
		// Uses a fresh Intent, not the shared one, so no earlier extras are passed along.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), FabuanswerActivty.class);
		startActivity(intent);
	}
}
