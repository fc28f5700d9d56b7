/*
 * Shows a paged list of posts for the sort order passed in the launching intent, using a
 * pull-to-refresh list. listOfShows builds the query from the current page and shared-preference
 * filters and hands it to ThreadUtil, whose reply arrives in mhandler as message 1 (rows) or 2
 * (failure). The page field is shared by the refresh, load-more and handler paths. Preference
 * flags "refresh", "search" and "position" are read here and cleared once used. The bound
 * XmppService is passed to each new adapter.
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
import android.widget.LinearLayout;

import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/***
 * 展示贴列表
 * 
 */
public class ShowListActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView listView;
	private JSONArray shows;
	private ShowListAdapter adapter;
	private LinearLayout linearList;
	
	private XmppService mXmppService;
	private ServiceConnection mServiceConnection;

	private int orderBy;
	/**线程辅助类**/
	private ThreadUtil threadUtil;
	Intent intent = new Intent();
	Bundle bundle = new Bundle();
	/**页码**/
	private int page = 1;
	private String date;
	private boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_list_activity);
		listView = (XListView) findViewById(R.id.listView);
		listView.setXListViewListener(this);// 刷新事件接口绑定
		listView.setPullLoadEnable(true);// 加载更多事件
		linearList = (LinearLayout) findViewById(R.id.linearList);
		// getInt returns 0 when the extra is missing, and onRestart only reloads for order 0.
		orderBy = this.getIntent().getExtras().getInt("orderBy");
		listOfShows(false);

		mServiceConnection = new ServiceConnection() {

			
			public void onServiceDisconnected(ComponentName arg0) {
				mXmppService = null;
			}

			
			public void onServiceConnected(ComponentName arg0, IBinder service) {
				mXmppService = ((XmppService.XmppBinder) service).getService();
			}
		};
		bindXMPPService();
	}
	
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XmppService.class);
		// The binding is made on the application context, so it outlives this activity until
		// onDestroy unbinds it; the logged value is bindService's boolean result.
		Log.e("绑定service",""+	getApplicationContext().bindService(
				mServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE));
	}
	private void unbindXMPPService() {

		try {
			// Unbinding must use the same application context as the bind, and an
			// IllegalArgumentException from a connection that was never bound is only logged.
			getApplicationContext().unbindService(mServiceConnection);
			

		} catch (IllegalArgumentException e) {
			Log.e("unbindXMPPService", "Service wasn't bound!");
		}
	}
	
	@Override
	protected void onDestroy() {
		unbindXMPPService();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 有刷新标记时重新加载第一页
		if (sp.getBoolean("refresh", false)) {
			// For any order other than 0 the "refresh" flag is neither acted on nor removed.
			if (orderBy == 0) {
				page = 1;
				listOfShows(false);
				editor.remove("refresh").commit();
			}

		}

	}

	/**
	 * 关键字查询
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (sp.getBoolean("search", false)) {
			page = 1;
			// The "search" flag stays set until a success reply clears it in mhandler, so the
			// empty-result toast can tell a search from a normal load.
			listOfShows(true);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == 101) {
			int num = data.getIntExtra("num", 0);
			// Adds the returned count to the clicked row, e.g. commentCount 3 and num 2 gives 5.
			int currNum = shows.getJSONObject(adapter.getClickPosition()).getInt(
					"commentCount");
			shows.getJSONObject(adapter.getClickPosition()).put("commentCount",
					num + currNum);

			adapter.notifyDataSetChanged();
		}
	};

	// 下拉刷新
	
	public void onRefresh() {
		listView.stopLoadMore();
		page = 1;
		listOfShows(false);
	}

	@SuppressLint("SimpleDateFormat")
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The list shows the previous refresh time: a first call at 10:00 shows and stores 10:00;
		// a later call at 10:05 shows 10:00 and stores 10:05.
		if (firstLoad) {
			listView.setRefreshTime(":"
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			firstLoad = false;
		} else {
			listView.setRefreshTime(":" + date);
		}
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

	}

	// 加载更多
	
	public void onLoadMore() {
		listView.stopRefresh();
		// The page is advanced before the request, and case 2 steps it back if the request fails.
		page++;
		listOfShows(false);
	}

	/**
	 * 展示贴列表
	 * 
	 * @param showDialog
	 *            true--搜索 false--界面进入
	 */
	private void listOfShows(boolean showDialog) {
		// A new ThreadUtil per request delivers its result to mhandler.
		threadUtil = new ThreadUtil(mhandler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean':'listOfShows'}]";
		JSONArray jsonParamStr = new JSONArray();
		JSONObject jso = new JSONObject();
		jso.put("orderBy", orderBy);
		jso.put("pubType", 0);
		// -1 is sent for subType and sex when no filter has been saved; pageSize 10 fixes the rows
		// per page.
		jso.put("subType", sp.getInt("subType", -1));
		jso.put("sex", sp.getInt("pubSex", -1));
		jso.put("searchText", sp.getString("searchText", ""));
		jso.put("userId", sp.getString("userId", ""));
		jso.put("page", page);
		jso.put("pageSize", 10);
		jso.put("school", sp.getString("myschool", ""));
		jso.put("schoolCity", sp.getString("myschoolCity", ""));
		jsonParamStr.add(jso);
		threadUtil.doStartWebServicerequestWebService(this,
				jsonParamStr.toString(), methodStr, showDialog);

	}

	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				linearList.setBackgroundColor(getResources().getColor(
						R.color.bg_color));
				// Page 1 starts a new list; any later page is appended to the rows already in
				// shows.
				if (page == 1) {
					shows = new JSONArray();
				}
				JSONArray jsonArr = JSONArray.fromObject(returnJson);// JSON
																		// 格式数据转换java对象
				if (jsonArr.size() == 0) {
					if (sp.getBoolean("search", false) && page == 1) {
						toast("没有搜索到相关内容",
								getApplicationContext());
					} else {
						toast("没有更多内容了", getApplicationContext());
					}

				}
				// 清除搜索标记
				editor.remove("search").commit();
				for (int i = 0; i < jsonArr.size(); i++) {
					shows.add(jsonArr.getJSONObject(i));
				}
				if (page == 1) {
					// The adapter gets mXmppService as it is now, which is null until
					// onServiceConnected has run.
					adapter = new ShowListAdapter(ShowListActivity.this, shows,mXmppService);
					listView.setAdapter(adapter);
					// 恢复之前保存的列表位置
					listView.setSelection(sp.getInt("position", 0) + 1);
					editor.remove("position").commit();
				} else {
					adapter.notifyDataSetChanged();// 刷新
				}
				onLoad();
				break;
			case 2:// 请求失败：停止刷新，退回加载更多时加的页码
				toast("服务繁忙，请稍后再试", ShowListActivity.this);
				onLoad();
				// Page 1 is never decremented, so a failed refresh still leaves page at 1.
				if (page > 1) {
					page--;
				}
				break;
			}
		}
	};
}
