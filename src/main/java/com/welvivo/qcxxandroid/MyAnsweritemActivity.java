/*
 * Shows one topic's header (author image, name, relative time, title and comment count) from the
 * launching intent's extras, and pages its comments into an XListView ten per request. init posts
 * a commentList request for the current page, and handler appends the reply to comments, building
 * a new adapter when page is 1. onRefresh and onLoadMore set page before calling init. The send
 * button posts a saveComment request; on success handlerMsg raises num and reloads page 1. Both
 * back paths return num as the result, so the caller can add the comments posted here.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.LetterSpacingTextView;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.Globals;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAnsweritemActivity extends BaseActivity implements XListView.IXListViewListener {
	private LineAdapter adapter;
	private XListView listView;
	private ImageView headImg;
	private TextView nickName;
	private LetterSpacingTextView title;
	private TextView pl;
	private EditText msg;
	private TextView time;
	private TextView send;
	private ThreadUtil thread;
	/**
	 * Rows gathered across pages; a page-1 reply replaces it with a new array, and later pages
	 * append to it.
	 */
	private JSONArray comments;
	/**
	 * With date, lets onLoad label each load with the time of the load before it; only the first
	 * load shows its own time.
	 */
	private boolean firstLoad = true;
	private String date;
	/**
	 * Page sent in the next commentList request; it starts at 1 and is moved by refresh,
	 * load-more, a successful post and failed replies.
	 */
	private int page = 1;
	/**
	 * Comments posted successfully since this screen opened; added to the count from the num extra
	 * and returned to the caller.
	 */
	private int num=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityhottopitem);
		headImg = (ImageView) findViewById(R.id.head_img);
		nickName = (TextView) findViewById(R.id.nick_name);
		listView = (XListView) findViewById(R.id.list);
		title = (LetterSpacingTextView) findViewById(R.id.title);
		title.setLetterSpacing(5);
		pl = (TextView) findViewById(R.id.pl);
		msg = (EditText) findViewById(R.id.msg);
		time = (TextView) findViewById(R.id.time);
		send = (TextView) findViewById(R.id.send);
		// An exception from any of these steps is dropped and leaves the later header views
		// unfilled; the list below still loads.
		try {
			ImageLoader.getInstance().displayImage(
					getIntent().getExtras().getString("headImg"), headImg,
					Globals.headOptions);
			nickName.setText(getIntent().getExtras().getString("nickName"));
			time.setText(DateTimeUtil.getTimeIntervalStr(
					getIntent().getExtras().getString("pubTime"),
					DateTimeUtil.getNowDateTime(), "yyyy-MM-dd HH:mm:ss"));
			title.setText(getIntent().getExtras().getString("title"));
			pl.setText("评论  " + getIntent().getExtras().getString("num"));
		} catch (Exception e) {

		}
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		// 留言框
		msg.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				if (StringUtils.isNotEmpty(msg.getText().toString().trim())) {
					send.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_sharp_green));
					send.setTextColor(getResources().getColor(R.color.white));
					send.setClickable(true);
				} else {
					send.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_sharp_white));
					send.setClickable(false);
					send.setTextColor(getResources().getColor(R.color.black));
				}
			}
		});
		// 留言点击事件
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The emptiness check is repeated here, so a click that gets through still never
				// posts blank text.
				String msgText = msg.getText().toString().trim();
				if (StringUtils.isNotEmpty(msgText)) {

					try {
						// Each post gets its own ThreadUtil bound to handlerMsg, so its reply is
						// handled apart from list loads, which go to handler.
						thread = new ThreadUtil(handlerMsg);
						String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveComment'}]";
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("primary_id", getIntent().getExtras()
								.getString("topicId"));
						jsonObj.put("comment_type", "3");
						jsonObj.put("comment_content", msgText);
						jsonObj.put("me_id",
								sp.getString("userId", ""));
						// comment_id and comment_time are made on the device for each post.
						jsonObj.put("comment_id", GlobalUtil.getUUID());
						jsonObj.put("comment_time", GlobalUtil.getLocalDate());
						jsonObj.put("page", "1");
						jsonObj.put("pageSize", 10);
						JSONArray jsonParamStr = new JSONArray().put(jsonObj);
						thread.doStartWebServicerequestWebService(
								MyAnsweritemActivity.this,
								jsonParamStr.toString(), methodStr, true);
					} catch (Exception e) {

					}
				} else {
					Toast.makeText(MyAnsweritemActivity.this, "请输入留言内容", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		// Must come after setOnClickListener, which makes a view clickable in Android; this starts
		// the button disabled until text is typed.
		send.setClickable(false);
		// Only this first load passes true as the request's last argument.
		init(true);
	}

	@Override
	public void back(View v) {
		// Returns num under the same extra name the header count arrived in; onBackPressed does
		// the same for the hardware back key.
		Intent intent=new Intent();
		intent.putExtra("num", num);
		setResult(RESULT_OK,intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent intent=new Intent();
		intent.putExtra("num", num);
		setResult(RESULT_OK,intent);
		finish();
	}

	// 留言处理程序
	@SuppressLint("HandlerLeak")
	Handler handlerMsg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 1 carries the reply in returnJson; what 2 is a failed request.
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				try {
					JSONArray array = new JSONArray(returnJson);
					String returnStr = array.getJSONObject(0).getString(
							"returnStr");
					// The reply is an array whose first object's returnStr is the string true on
					// success; any other value, or a reply that cannot be parsed, shows the busy
					// toast.
					if ("true".equals(returnStr)) {
						MyAnsweritemActivity.this.msg.setText("");
						num++;
						Toast.makeText(MyAnsweritemActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
						// Example: opened with a num extra of "5", after two successful posts this
						// shows 评论  7.
						pl.setText("评论  "+(Integer.parseInt(getIntent().getExtras().getString("num"))+num));
						// Back to page 1 so the handler rebuilds comments and the new comment appears.
						page = 1;
						init(false);

					} else {
						toast("服务繁忙，请稍后再试",
								getApplicationContext());
					}
				} catch (Exception e) {
					toast("服务繁忙，请稍后再试",
							getApplicationContext());
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试",
						getApplicationContext());
				break;
			}

		}
	};

	@Override
	public void onRefresh() {
		// Stops a pending load-more, so only the refresh indicator runs until onLoad.
		listView.stopLoadMore();
		page = 1;
		init(false);
	}

	@SuppressLint("SimpleDateFormat")
	private void onLoad() {
		// Example: loads at 10:00 and then 10:05 label the second one :10:00, because date is
		// updated only after the label is set.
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
	public void onLoadMore() {
		listView.stopRefresh();
		// Page advances before the request, so an empty reply leaves it advanced; a failed one
		// takes it back.
		page++;
		init(false);
	}

	/**
	 * The parameter only feeds the request's last argument.
	 */
	private void init(boolean showDialog) {
		thread = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'commentList'}]";
		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("primaryId",
					getIntent().getExtras().getString("topicId"));
			jsonObject.put("page", page);
			jsonObject.put("pageSize", 10);
			jsonParamStr.put(jsonObject);
			thread.doStartWebServicerequestWebService(
					MyAnsweritemActivity.this, jsonParamStr.toString(),
					methodStr, showDialog);
		} catch (Exception e) {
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
				try {
					// A page-1 reply drops the rows gathered so far; this is how a refresh or a
					// new post clears stale rows.
					if (page == 1) {
						comments = new JSONArray();
					}
					JSONArray jsonArr = new JSONArray(returnJson);
					// The no-more toast appears only once an adapter exists, so an empty first
					// load stays silent.
					if (jsonArr.length() == 0) {
						if (adapter != null) {
							toast("没有更多内容了", getApplicationContext());
						}
						onLoad();
						break;
					}
					for (int i = 0; i < jsonArr.length(); i++) {
						comments.put(jsonArr.getJSONObject(i));
					}
					// Page 1 builds a new adapter on comments; later pages only notify the
					// existing one.
					if (page == 1) {
						adapter = new LineAdapter(MyAnsweritemActivity.this,comments);
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					onLoad();
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A reply that cannot be read fails like the request; a load-more's page is taken back.
			case 2:
				toast("服务繁忙，请稍后再试", MyAnsweritemActivity.this);
				// Example: a failed load-more at page 3 goes back to 2; at page 1 the page stays
				// 1.
				page = Math.max(1, page - 1);
				onLoad();
				break;
			}

		}
	};
}
