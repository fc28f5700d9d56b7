/*
 * Lists the shows of subType "3" in a paged pull-to-refresh XListView. listOfShows sends a request
 * for the current page through ThreadUtil, and the reply comes back to handler as message 1 with
 * JSON or message 2 on failure. A page-1 reply replaces shows and builds a new adapter, while
 * later pages are appended to the same array. Refresh resets page to 1 and load-more increments
 * it; a failure rolls that increment back. The activity binds XmppService at startup and hands the
 * bound service to each new adapter, where it may still be null if the connection has not arrived
 * yet.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 实习秀秀主页
 */
public class ShiXiActivity extends BaseActivity implements
		XListView.IXListViewListener {

	/**
	 * Makes the first onLoad show the current time. Each later onLoad shows the time of the
	 * previous load, taken from date.
	 */
	private boolean firstLoad = true;
	private XListView listView;
	/**
	 * The page number starts at 1. The handler reads it to decide whether to replace or append.
	 */
	private int page = 1;
	/**
	 * One Intent is reused by every call to pub.
	 */
	private Intent intent = new Intent();
	private ShowListAdapter adapter;
	/**
	 * Holds every loaded page and is recreated when a page-1 reply arrives. onActivityResult
	 * indexes into it by the clicked position.
	 */
	private JSONArray shows;
	private ThreadUtil threadUtil;
	/**
	 * Records when the previous load finished and is shown on the next one.
	 */
	private String date;
	private TextView back;
	
	//xmpp
	private XmppService mXmppService;
	/**
	 * Sets mXmppService on connect and clears it on disconnect. The adapter only gets whatever
	 * value the field holds when page 1 is built.
	 */
	private ServiceConnection mServiceConnection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showactivity);
		listView = (XListView) findViewById(R.id.list);
		back = (TextView) findViewById(R.id.back);
		back.setText("实习秀秀");

		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		// The first request is sent before binding starts, so a fast reply can build the adapter
		// with a null service.
		listOfShows(false);
		mServiceConnection = new ServiceConnection()
	    {    
	        public void onServiceDisconnected(ComponentName name){
	        	mXmppService = null;
	        }
	        public void onServiceConnected(ComponentName name,IBinder service){
	        	mXmppService = ((XmppService.XmppBinder)service).getService();
	        }
	    };

	    bindXMPPService();

	}
	//绑定xmppservice服务
    private void bindXMPPService()
    {
        Intent mServiceIntent = new Intent(this,XmppService.class);
        // Binding goes through the application context so that unbindXMPPService, using the same
        // context, releases it. BIND_AUTO_CREATE starts the service if needed, and the boolean
        // result is only logged.
        Log.e("绑定service",getApplicationContext().bindService(mServiceIntent, mServiceConnection,BIND_AUTO_CREATE)+"");
    }

    //解绑xmppservice服务
    private void unbindXMPPService()
    {
        try
        {
            // Unbinds through the application context that bound it. Throws
            // IllegalArgumentException when nothing is bound, which is caught and only logged.
            getApplicationContext().unbindService(mServiceConnection);
        }catch (IllegalArgumentException e) {
        	Log.e("unbindXMPPService", "Service wasn't bound!");
		}
    }
	
	
    @Override
    protected void onDestroy()
    {
        unbindXMPPService();
        super.onDestroy();
    }


	/**
	 * 发表页面
	 * 
	 * @param v
	 */
	public void pub(View v) {
		Bundle bundle = new Bundle();
		// This value matches the subType "3" sent by listOfShows.
		bundle.putString("shixi", "3");// 实习秀秀为shixi=3
		intent.setClass(getApplicationContext(), ShowPubActivity.class)
				.putExtras(bundle);
		// Request code 1 is the one onActivityResult checks for, together with result code 101.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == 101) {// 从发表页面返回实习秀秀
			// A refresh reloads from page 1. Otherwise the returned count is added to the
			// commentCount of the row last clicked in the adapter. This requires shows and adapter
			// to be already set.
			if (data.getBooleanExtra("refresh", false)) {
				page = 1;
				listOfShows(false);
			} else {
				// If no count was returned, this defaults to 0 and leaves the stored commentCount
				// unchanged.
				int num = data.getIntExtra("num", 0);
				int currNum = shows.getJSONObject(adapter.getClickPosition())
						.getInt("commentCount");
				shows.getJSONObject(adapter.getClickPosition()).put(
						"commentCount", num + currNum);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void onLoad() {
		// Both indicators are stopped, since onLoad ends either kind of request.
		listView.stopRefresh();
		listView.stopLoadMore();
		// 刷新上次刷新的时间
		if (firstLoad) {
			listView.setRefreshTime(":"
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm")
							.format(new Date()));
			firstLoad = false;
		} else {
			listView.setRefreshTime(":" + date);
		}

		// The time is recorded after the label is set, so the next load displays the time this one
		// finished.
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	@Override
	public void onRefresh() {
		// A refresh cancels any load-more indicator before restarting from page 1.
		listView.stopLoadMore();
		page = 1;
		listOfShows(false);
	}

	@Override
	public void onLoadMore() {
		listView.stopRefresh();
		// The page is incremented before the request is sent; handler message 2 undoes this if the
		// request fails.
		page++;
		listOfShows(false);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				if (page == 1) {
					shows = new JSONArray();
				}

				JSONArray jsonArr = JSONArray.fromObject(returnJson);
				// An empty reply with no adapter means nothing was ever loaded, so a "no data"
				// toast is shown; with an adapter, it means the pages are exhausted.
				if (jsonArr.size() == 0) {
					if (adapter == null) {
						toast("暂无数据", getApplicationContext());
					} else {
						toast("没有更多内容了", getApplicationContext());
					}
					onLoad();
					listView.setBackgroundColor(getResources().getColor(
							R.color.bg_color));
				} else {
					for (int i = 0; i < jsonArr.size(); i++) {
						shows.add(jsonArr.getJSONObject(i));
					}
					// Page 1 creates a new adapter over shows. Later pages only notify it, since
					// the same array was appended to.
					if (page == 1) {
						adapter = new ShowListAdapter(ShiXiActivity.this, shows,mXmppService);
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					listView.setBackgroundColor(getResources().getColor(
							R.color.bg_color));
					onLoad();
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", ShiXiActivity.this);
				onLoad();
				// Restores the page number after a failure, never going below 1.
				if (page > 1) {
					page--;
				}
				break;
			}
		}
	};

	/**
	 * 列出秀秀 g页数 一页数量 排序类型
	 */
	private void listOfShows(boolean showDialog) {

		// A new ThreadUtil is made per request, and every one posts to the same handler.
		threadUtil = new ThreadUtil(handler);

		String methodStr = "[{'com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean':'listOfShows'}]";
		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			// An empty userId is sent when none is stored.
			jsonObject.put("userId", sp.getString("userId", ""));
			jsonObject.put("pubType", "0");// 秀秀为pubType =0
			jsonObject.put("subType", "3");// 实习秀秀为shixi=3
			jsonObject.put("orderBy", "4");
			jsonObject.put("page", page);
			// The page size is fixed at 10, so a reply with fewer than 10 items is still appended
			// and the next load-more asks for the following page.
			jsonObject.put("pageSize", 10);
			jsonParamStr.add(jsonObject);

			// Every call in this class passes false for showDialog.
			threadUtil.doStartWebServicerequestWebService(ShiXiActivity.this,
					jsonParamStr.toString(), methodStr, showDialog);

		} catch (Exception e) {
		}
	}
}
