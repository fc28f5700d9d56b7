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
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Lists users for the intent's primaryId and actionType, ten per page, with pull-to-refresh and
 * load-more. Tapping a row opens MyShowListActivity with that user's details.
 */
@SuppressLint("HandlerLeak")
public class ZanUserListActivity extends BaseActivity implements XListView.IXListViewListener{
	private XListView listView;
	private TextView back;
	private ZanUserListAdapter adapter;
	private Intent intent=new Intent();
	private Bundle bundle=new Bundle();
	private ThreadUtil threadUtil;
	private int page=1;
	private JSONArray zanUsers;
	private boolean firstLoad=true;
	private String date;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zan_user_list_activity);
		back=(TextView) findViewById(R.id.back);
		back.setText(getIntent().getExtras().getString("backName", "赞过的同学"));
		listView=(XListView) findViewById(R.id.list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int arg2, long arg3) {
				// The tag is the array ZanUserListAdapter.getView builds from userId, nickName,
				// sign, schoolName and head URL, in that order. The indices below must follow that
				// order.
				String[] itemInfo=(String[]) view.getTag();
				bundle.putString("id", itemInfo[0]);
				bundle.putString("nickName", itemInfo[1]);
				bundle.putString("sign", itemInfo[2]);
				bundle.putString("schoolName", itemInfo[3]);
				bundle.putString("headImg", itemInfo[4]);
				intent.setClass(ZanUserListActivity.this, MyShowListActivity.class).putExtras(bundle);
				startActivity(intent);
			}
		});
		commonActionList(true);
	}
	@Override
	public void onRefresh() {
		listView.stopLoadMore();
		// Page 1 makes the handler start a new array and bind a new adapter instead of appending.
		page=1;
		commonActionList(false);
	}
	@SuppressLint("SimpleDateFormat")
	private void onLoad(){
		listView.stopRefresh();
		listView.stopLoadMore();
		// The first load has no earlier time, so it shows the current time. Later loads show the
		// time of the load before them.
		if (firstLoad) {
			listView.setRefreshTime(":"+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			firstLoad = false;	
		}else {
			listView.setRefreshTime(":"+date);
		}
		// Kept so the next load can show when this one finished.
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());	
	}
	@Override
	public void onLoadMore() {
		listView.stopRefresh();
		page++;
		commonActionList(false);
	}
	/**
	 * showDialog is only passed on to ThreadUtil. onCreate passes true, while refresh and load-more
	 * pass false.
	 */
	private void commonActionList(boolean showDialog) {
		threadUtil=new ThreadUtil(mhandler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'listOfCommonAction'}]";
		JSONArray jsonParamStr = new JSONArray();
		JSONObject jso=new JSONObject();
		jso.put("primaryId",getIntent().getStringExtra("primaryId"));
		jso.put("page", page);								
		// actionType defaults to 2 when the caller sets none.
		jso.put("actionType", getIntent().getIntExtra("actionType", 2));
		jso.put("pageSize", 10);	
		jsonParamStr.add(jso);
		threadUtil.doStartWebServicerequestWebService(this,jsonParamStr.toString() , methodStr,showDialog );
	}
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// what 1 carries the result JSON under "returnJson". what 2 shows a toast, stops the
			// indicators and takes back the page onLoadMore advanced.
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				if(page==1){
					zanUsers=new JSONArray();
				}
				JSONArray jsonArr=JSONArray.fromObject(returnJson);
				// An empty page appends nothing. An empty page 1 binds the new empty array; otherwise
				// only the loading indicators are stopped.
				if(jsonArr.size()==0){
					toast("没有更多内容了", getApplicationContext());
					if(page==1){
						adapter=new ZanUserListAdapter(ZanUserListActivity.this, zanUsers);
						listView.setAdapter(adapter);
					}
					onLoad();
					return;
				}
				zanUsers.addAll(jsonArr);
				// The adapter keeps a reference to zanUsers, so later pages only need
				// notifyDataSetChanged.
				if(page==1){
					adapter=new ZanUserListAdapter(ZanUserListActivity.this, zanUsers);
					listView.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				onLoad();
				break;
			case 2:
				toast("服务繁忙，请稍后再试", ZanUserListActivity.this);
				onLoad();
				if(page>1)
					page--;
				break;
			default:
				break;
			}
		}

	};
}
