/*
 * Shows the class's posts in a paged pull-to-refresh list and binds the XMPP service so its
 * instance can be handed to each new ShowListAdapter. page, shows and adapter are shared between
 * the request method, the reply handler and onActivityResult. Returning from ShowPubActivity
 * either reloads page 1 or adds the returned count to the clicked row's comment count. The binding
 * is made in onCreate and released in onDestroy.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MyClassActivityShow extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView listView;
	private ThreadUtil threadUtil;
	private boolean firstLoad = true;
	private int page = 1;
	/**
	 * One Intent is reused for launching the publish screen; setClass changes its target on each
	 * use.
	 */
	private Intent intent = new Intent();
	private ShowListAdapter adapter;
	private String date;
	/**
	 * Rows from every page loaded so far. The adapter keeps this same array, so appended rows
	 * appear after notifyDataSetChanged.
	 */
	private JSONArray shows;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showactivity);
		listView = (XListView) findViewById(R.id.list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		// mXmppService stays null until onServiceConnected runs, so an adapter built before then
		// receives null.
		listOfShows(false);

		// The connection must be assigned before bindXMPPService, which passes it to bindService.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mXmppService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mXmppService = ((XmppService.XmppBinder) service).getService();
			}
		};
		bindXMPPService();
	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XmppService.class);
		// Binds through the application context and logs the boolean result of bindService.
		Log.e("绑定service", new StringBuilder(String.valueOf(getApplicationContext().bindService(mServiceIntent, mServiceConnection,
						Context.BIND_AUTO_CREATE))).toString());
	}

	private void unbindXMPPService() {
		try {
			// Unbinds through the application context it was bound with. Unbinding when nothing is
			// bound throws IllegalArgumentException; this is logged rather than rethrown.
			getApplicationContext().unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e("unbindXMPPService", "Service wasn't bound!");
		}
	}

	private XmppService mXmppService;

	private ServiceConnection mServiceConnection;

	protected void onDestroy() {
		unbindXMPPService();
		super.onDestroy();
	};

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
		listView.stopLoadMore();
		page = 1;
		listOfShows(false);
	}

	@Override
	public void onLoadMore() {
		listView.stopRefresh();
		page += 1;
		listOfShows(false);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				if (page == 1) {
					shows = new JSONArray();
				}
				// The reply is parsed with the net.sf.json library. The list keeps bg_color
				// whether or not the page has rows.
				JSONArray jsonArr = JSONArray.fromObject(returnJson);
				if (jsonArr.size() == 0) {
					toast("没有更多内容了", getApplicationContext());
					onLoad();
					listView.setBackgroundColor(getResources().getColor(
							R.color.bg_color));
					break;
				}
				for (int i = 0; i < jsonArr.size(); i++) {
					shows.add(jsonArr.getJSONObject(i));
				}
				// Only page 1 creates an adapter, built with the current service instance. Later
				// pages refresh the existing one.
				if (page == 1) {
					adapter = new ShowListAdapter(MyClassActivityShow.this,
							shows, mXmppService);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				listView.setBackgroundColor(getResources().getColor(
						R.color.bg_color));
				onLoad();
				break;
			// A failed request shows a toast, stops the loading indicators and undoes a load-more's
			// page step.
			case 2:
				toast("服务繁忙，请稍后再试", MyClassActivityShow.this);
				onLoad();
				if (page > 1) {
					page--;
				}
				break;
			}
		}
	};

	private void listOfShows(boolean showDialog) {
		threadUtil = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean':'listOfShows'}]";
		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userId", sp.getString("userId", ""));
			// pubType and orderBy are fixed values. primaryId comes from the "classes" preference
			// key, not "classesId".
			jsonObject.put("pubType", "0");
			jsonObject.put("primaryId", sp.getString("classes", ""));
			jsonObject.put("orderBy", "4");
			jsonObject.put("page", page);
			jsonObject.put("pageSize", 10);
			jsonParamStr.add(jsonObject);
			threadUtil.doStartWebServicerequestWebService(this,
					jsonParamStr.toString(), methodStr, showDialog);
		} catch (Exception e) {
		}
	}

	public void pub(View v) {
		intent.setClass(getApplicationContext(), ShowPubActivity.class);
		// Request code 1 matches the check in onActivityResult.
		startActivityForResult(intent, 1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 101 for request 1 is handled, and data must not be null here. With
		// "refresh" set, page 1 is reloaded. Otherwise "num" is added locally; for example,
		// commentCount 5 with num 2 becomes 7.
		if (requestCode == 1 && resultCode == 101) {
			if (data.getBooleanExtra("refresh", false)) {
				page = 1;
				listOfShows(false);
			} else {
				int num = data.getIntExtra("num", 0);
				// getClickPosition() must index a row still in shows.
				int currNum = shows.getJSONObject(adapter.getClickPosition())
						.getInt("commentCount");
				shows.getJSONObject(adapter.getClickPosition()).put(
						"commentCount", num + currNum);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
