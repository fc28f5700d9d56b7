/*
 * Shows the comments posted for one class in a paged pull-to-refresh list and lets the user post a
 * new comment. The class is identified by the value stored under "classesId" in sp. List requests
 * and their replies go through handler, while saving a comment goes through handlerMsg. Both flows
 * share the page field: refresh and a successful save reset it to 1, load-more increments it, and
 * a failed list request steps it back. The handler reads page when each reply arrives, so it must
 * still hold the number that was requested.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClassActivityLine extends BaseActivity implements XListView.IXListViewListener {
	private XListView listView;
	private LineAdapter adapter;
	/**
	 * Page number, starting at 1, sent with each list request. When a reply arrives, handler uses
	 * it to decide whether to rebuild the rows or append to them.
	 */
	private int page = 1;
	private EditText msg;
	private TextView send;
	private ThreadUtil threadUtil;
	private boolean firstLoad = true;
	/**
	 * Holds the time of the previous completed load. onLoad shows it as the refresh time and then
	 * overwrites it.
	 */
	private String date;
	/**
	 * Rows from every page loaded so far. It is replaced by a new array whenever a page-1 reply
	 * arrives.
	 */
	private JSONArray comments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activiytline);
		listView = (XListView) findViewById(R.id.list);
		msg = (EditText) findViewById(R.id.msg);
		send = (TextView) findViewById(R.id.send);
		msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus is enabled and requested before showSoftInput, because the keyboard is
				// only shown for a view that has focus.
				msg.setFocusable(true);
				msg.setFocusableInTouchMode(true);
				msg.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) msg
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(msg, 0);
			}
		});
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so input made only of spaces counts as empty and shows a
				// toast instead of being sent.
				String msgText = msg.getText().toString().trim();
				if (StringUtils.isNotEmpty(msgText)) {
					try {
						// The save request is bound to handlerMsg, so its reply goes to the save
						// handler rather than the list handler.
						threadUtil = new ThreadUtil(handlerMsg);
						String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveComment'}]";
						JSONObject jsonObj = new JSONObject();
						// The comment is tied to the stored class id and user id. A missing
						// preference becomes an empty string.
						jsonObj.put("primary_id",
								sp.getString("classesId", ""));
						jsonObj.put("comment_type", "1");
						jsonObj.put("comment_content", msgText);
						jsonObj.put("me_id", sp.getString("userId", ""));
						// The id and timestamp are created on the device for each send.
						jsonObj.put("comment_id", GlobalUtil.getUUID());
						jsonObj.put("comment_time", GlobalUtil.getLocalDate());
						jsonObj.put("page", "1");
						jsonObj.put("pageSize", 10);
						threadUtil
								.doStartWebServicerequestWebService(
										MyClassActivityLine.this,
										new JSONArray().put(jsonObj)
												.toString(), methodStr, true);
					} catch (Exception e) {
					}
				} else {
					Toast.makeText(MyClassActivityLine.this, "请输入留言内容", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		// The first page is requested without a dialog; page is still 1 at this point.
		commentList(false);
	}

	@SuppressLint("SimpleDateFormat")
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		if (firstLoad) {
			listView.setRefreshTime(":"
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm")
							.format(new Date()));
			firstLoad = false;
		} else {
			listView.setRefreshTime(":" + date);
		}
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	@Override
	public void onRefresh() {
		// Going back to page 1 makes the handler clear comments and build a new adapter.
		listView.stopLoadMore();
		page = 1;
		commentList(false);
	}

	@Override
	public void onLoadMore() {
		// Advances to the next page. If the request fails, case 2 in handler steps page back.
		listView.stopRefresh();
		page += 1;
		commentList(false);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The list keeps bg_color while the reply is handled and turns white only after
				// rows have been added. An empty reply leaves it as bg_color.
				listView.setBackgroundColor(getResources().getColor(
						R.color.bg_color));
				String returnJson = msg.getData().getString("returnJson");
				try {
					// On page 1 the rows are rebuilt from scratch; later pages are appended to the
					// existing comments.
					if (page == 1) {
						comments = new JSONArray();
					}
					JSONArray jsonArr = new JSONArray(returnJson);
					// An empty page shows a toast and stops the indicators, and page keeps its
					// value.
					if (jsonArr.length() == 0) {
						toast("没有更多内容了", getApplicationContext());
						onLoad();
						break;
					}
					for (int i = 0; i < jsonArr.length(); i++) {
						comments.put(jsonArr.getJSONObject(i));
					}

					if (page == 1) {
						// An adapter is made only on page 1. Later pages only call
						// notifyDataSetChanged, so that adapter must show the rows appended to
						// comments.
						adapter = new LineAdapter(getApplicationContext(), comments);
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					listView.setBackgroundColor(getResources().getColor(
							R.color.white));
					onLoad();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// A failed request stops the loading indicators and undoes a load-more's page step.
				toast("系统繁忙，请稍候再试", getApplicationContext());
				onLoad();
				if (page > 1) {
					page--;
				}
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handlerMsg = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Case 1 reads returnStr from the first object of the reply. Only the exact string
			// "true" counts as success.
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				try {
					JSONArray jsonArr = new JSONArray(returnJson);
					JSONObject jsonObject = jsonArr.getJSONObject(0);
					String returnStr = jsonObject.getString("returnStr");
					if ("true".equals(returnStr)) {
						// The qualified name is needed because the Message parameter msg hides the
						// EditText field of the same name.
						MyClassActivityLine.this.msg.setText("");
						Toast.makeText(MyClassActivityLine.this, "留言成功", Toast.LENGTH_SHORT)
								.show();
						// After a successful save, the list is reloaded from page 1, where the
						// new comment is.
						page = 1;
						commentList(false);
					} else {
						Toast.makeText(MyClassActivityLine.this, "系统繁忙，请稍候再试",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {

				}
				break;
			case 2:
				Toast.makeText(MyClassActivityLine.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * The parameter is only passed on as the request's last argument, and
	 * the refresh-time flag is not changed.
	 */
	private void commentList(boolean showDialog) {
		// Each call makes a new ThreadUtil bound to handler, so list replies never reach
		// handlerMsg.
		threadUtil = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'commentList'}]";
		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("primaryId", sp.getString("classesId", ""));
			// The current value of page is sent, so callers must set page before calling this
			// method.
			jsonObject.put("page", page);
			jsonObject.put("pageSize", 10);
			jsonParamStr.put(jsonObject);
			threadUtil.doStartWebServicerequestWebService(this,
					jsonParamStr.toString(), methodStr, showDialog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
