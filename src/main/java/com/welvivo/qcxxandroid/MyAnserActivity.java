/*
 * Shows a pull-to-refresh list of topics fetched from a remote service, ten per page. topicList
 * starts a background request through ThreadUtil, whose reply reaches the handler as message 1
 * carrying the JSON text, or as message 2. The handler rebuilds or extends the shared topics
 * array, and onLoad then stops the list's spinners and sets the refresh time. Refresh resets page
 * to 1 and load-more advances it; tapping a row opens a detail screen, and the count that screen
 * returns is added to that row's number label.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.HotAnserAdapter;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAnserActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView listView;
	private HotAnserAdapter adapter;
	private TextView back;
	/**
	 * Page numbers start at 1; onLoadMore raises page before the request, and case 2 takes it
	 * back, never below 1.
	 */
	private int page = 1;
	/**
	 * Holds the time of the previous load, which is shown as the refresh time on the next load.
	 */
	private String date;
	private boolean firstLoad=true;
	private ThreadUtil threadUtil;
	/**
	 * Rows build up here across pages; the adapter is given this same array, so appending to it
	 * and then calling notifyDataSetChanged shows the new rows.
	 */
	private JSONArray topics;
	private TextView clickTextView;
	private Intent intent = new Intent();
	private Bundle bundle=new Bundle();
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				try {
					listView.setBackgroundColor(getResources().getColor(
							R.color.bg_color));
					// A first-page reply starts a fresh array, so a refresh drops the rows already
					// loaded.
					if (page == 1) {
						topics = new JSONArray();
					}
					JSONArray jsonArr = new JSONArray(returnJson);
					if (jsonArr.length() == 0) {
						// The adapter is still null only while no non-empty page has arrived,
						// which tells "no data at all" apart from "no more pages".
						if (adapter == null) {
							toast("暂无数据", getApplicationContext());
						} else {
							toast("没有更多内容了", getApplicationContext());
						}
						onLoad();
						return;
					}
					for (int i = 0; i < jsonArr.length(); i++) {
						topics.put(jsonArr.getJSONObject(i));
					}
					// Page 1 binds a new adapter to the fresh array, and later pages only notify
					// the existing one.
					if (page == 1) {
						adapter = new HotAnserAdapter(getApplicationContext(),
								topics);
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					onLoad();
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A reply that cannot be read fails like the request: the loaders stop and a
				// load-more's page is taken back, so the next one asks for it again.
			case 2:
				toast("服务繁忙，请稍后再试", getApplicationContext());
				page = Math.max(1, page - 1);
				onLoad();
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_topic);
		listView = (XListView) findViewById(R.id.list);
		back = (TextView) findViewById(R.id.back);
		back.setText(this.getIntent().getExtras().getString("backTxt"));
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The code treats the row tag as an array whose slot 3 holds the row's count label
				// and whose other slots are turned into strings for the detail screen.
				Object[] obj = (Object[]) view.getTag();
				clickTextView=(TextView)obj[3];
				bundle.putString("topicId", obj[0].toString());
				bundle.putString("title", obj[1].toString());
				bundle.putString("pubTime", obj[2].toString());
				bundle.putString("num", clickTextView.getText().toString());
				bundle.putString("nickName", obj[4].toString());
				bundle.putString("headImg", obj[5].toString());
				// Request code 200 is the one onActivityResult checks for.
				startActivityForResult(intent.setClass(getApplicationContext(), MyAnsweritemActivity.class).putExtras(bundle),200);
			}
		});
		topicList(true);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==200&&resultCode==RESULT_OK){
			// Updates the label of the last tapped row, e.g. "5" plus a returned num of 2 shows
			// "7".
			clickTextView.setText((Integer.parseInt(clickTextView.getText().toString())+data.getExtras().getInt("num"))+"");
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The first load shows the current time; after that each load shows the previous load's
		// time, e.g. loads at 10:00 and 10:05 make the second one show ":10:00".
		if (firstLoad) {
			listView.setRefreshTime(":"+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			firstLoad = false;
		}else{
			listView.setRefreshTime(":"+date);
		}
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	@Override
	public void onRefresh() {
		// Stopping the other loader means only one kind of load runs at a time.
		listView.stopLoadMore();
		page = 1;
		topicList(false);
	}

	@Override
	public void onLoadMore() {
		listView.stopRefresh();
		++page;
		topicList(false);
	}

	private void topicList(boolean showDialog) {
		// Each request gets a new ThreadUtil, but all of them post to the same handler.
		threadUtil = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'listCommonTopic'}]";
		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("orderby", 1);
			// The "我的问题" screen limits the list to the stored userId with orderby 0; every other
			// screen uses orderby 1 with no user filter.
			if (this.getIntent().getExtras().getString("backTxt").equals("我的问题")) {
				jsonObject.put("userId", sp.getString("userId", ""));
				jsonObject.put("orderby", 0);
			}
			jsonObject.put("page", page);
			jsonObject.put("pageSize", 10);
			jsonObject.put("topicType", 1);
			jsonParamStr.put(jsonObject);
			// Only the first load, started from onCreate, asks for a progress dialog.
			threadUtil.doStartWebServicerequestWebService(this,jsonParamStr.toString(), methodStr, showDialog);
		} catch (Exception e) {
		}
	}
}
