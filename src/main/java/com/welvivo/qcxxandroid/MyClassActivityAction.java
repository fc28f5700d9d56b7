/*
 * Lists the activities published to the current user's class, ten per page, and lets the user sign
 * up for each one. listOfShows posts a listOfShows request with the userId and classes values from
 * sp and the current page. handler appends the reply to shows and builds a new Adapter on page 1.
 * Pull-to-refresh and load-more change page before calling listOfShows, and returning from
 * FabuActivity with result 101 and refresh true reloads page 1. Inside Adapter, a sign-up tap
 * sends saveCommonAction; on success handlerBm edits that row's JSON in place and redraws.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.GridHeadImgAdapter;
import com.welvivo.qcxxandroid.util.Globals;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClassActivityAction extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Rows gathered across pages; every page-1 reply replaces it with a new array.
	 */
	private JSONArray shows;
	/**
	 * Overwritten by each request, whether a list load or a sign-up; each reply reaches the
	 * handler its own ThreadUtil was built with.
	 */
	private ThreadUtil threadUtil;
	private int page = 1;
	private XListView listView;
	private Adapter adapter;
	private boolean firstLoad = true;
	private String date;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action);
		listView = (XListView) findViewById(R.id.list);
		// adapter is still null here; the first non-empty page-1 reply sets the real one.
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listOfShows(false);
	}
	//发布新活动
	public void pubAc(View v){
		Intent intent= new Intent();
		intent.setClass(this, FabuActivity.class);
		startActivityForResult(intent,1);
	}
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  
    {  
        // Only a FabuActivity result of 101 with refresh true resets to page 1 and reloads; any
        // other result leaves the list as it is.
        if (requestCode == 1 && resultCode == 101)  
        {  
        	if(data.getBooleanExtra("refresh", false)){
        		page=1;	
        		listOfShows(false);
        	}
        }  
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
		listView.stopLoadMore();
		page = 1;
		listOfShows(false);
	}

	@Override
	public void onLoadMore() {
		listView.stopRefresh();
		// page advances before the request; an empty reply keeps it, and only a failed request
		// (what 2) steps it back.
		page++;
		listOfShows(false);
	}

	/**
	 * 加载列表
	 */
	private void listOfShows(boolean showDialog) {
		// 异步加载
		threadUtil = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean':'listOfShows'}]";
		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jso = new JSONObject();
			jso.put("userId", sp.getString("userId", ""));
			jso.put("pubType", "2");
			jso.put("orderBy", "4");
			// primaryId takes the classes value stored in sp, so the list follows the user's
			// class.
			jso.put("primaryId",sp.getString("classes", ""));
			jso.put("page", page);
			jso.put("pageSize", 10);
			jsonParamStr.put(jso);
			threadUtil.doStartWebServicerequestWebService(
					MyClassActivityAction.this, jsonParamStr.toString(),
					methodStr, showDialog);
		} catch (Exception e) {
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 2 is a failed request: loading stops and a load-more's page step is undone.
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				try {
					// A page-1 reply starts a fresh array and drops the rows from earlier loads.
					if (page == 1) {
						shows = new JSONArray();
					}
					JSONArray jsonArr = new JSONArray(returnJson);
					if (jsonArr.length() == 0) {
						// A null adapter means nothing has been shown yet, so the toast says there
						// are no activities; otherwise it says there is nothing more.
						if (adapter == null) {
							toast("暂无活动", getApplicationContext());
						} else {
							toast("没有更多内容了", getApplicationContext());
						}
						listView.setBackgroundColor(getResources().getColor(
								R.color.bg_color));
						onLoad();
						break;
					}
					for (int i = 0; i < jsonArr.length(); i++) {
						shows.put(jsonArr.getJSONObject(i));
					}
					if (page == 1) {
						adapter = new Adapter(MyClassActivityAction.this, shows);
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					listView.setBackgroundColor(getResources().getColor(
							R.color.bg_color));
					onLoad();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", getApplicationContext());
				onLoad();
				// page is never stepped below 1. Example: a load-more from 2 to 3 that fails
				// returns to 2.
				if (page > 1) {
					page--;
				}
				break;
			}
		}
	};

	/** 帖子适配器 */
	class Adapter extends BaseAdapter {
		private Context context;
		private JSONArray jsonData;

		private Adapter(Context context, JSONArray jsonData) {
			this.context = context;
			this.jsonData = jsonData;
		}

		@Override
		public int getCount() {
			return jsonData.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = jsonData.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are reused without a holder, so every view is looked up again and every
			// listener and tag is reset for the new position.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.actionitem, null);
			}
			ImageView headImg = (ImageView) convertView
					.findViewById(R.id.head_img);
			TextView pubTime = (TextView) convertView
					.findViewById(R.id.pub_time);
			TextView pubContent = (TextView) convertView
					.findViewById(R.id.pub_content);
			TextView bmAc = (TextView) convertView.findViewById(R.id.bm_ac);
			GridView gridView = (GridView) convertView
					.findViewById(R.id.gridView);
			final ImageView bmRight = (ImageView) convertView
					.findViewById(R.id.bmRight);
			final TextView bmCount = (TextView) convertView
					.findViewById(R.id.bm_count);
			try {
				final String userId = jsonData.getJSONObject(position)
						.getString("userId");
				String img = jsonData.getJSONObject(position)
						.getJSONObject("userInfo").getString("headImg");
				// The head image URL is built from serverUrl, the row's userId and the userInfo
				// headImg name plus .jpg.
				ImageLoader.getInstance().displayImage(
						Globals.serverUrl + "/upload/images/" + userId + "/" + img
								+ ".jpg", headImg, Globals.headOptions);
				headImg.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("id", userId);
						intent.setClass(context, MyDetailActivity.class).putExtras(bundle);
						startActivity(intent);
					}
				});
				bmCount.setText("报名数量："
						+ jsonData.getJSONObject(position).getString("bmCount"));
				pubTime.setText("发布时间："
						+ jsonData.getJSONObject(position).getString("pubTime"));
				pubContent.setText(jsonData.getJSONObject(position).getString(
						"pubContent"));
				int prepare1 = jsonData.getJSONObject(position)
						.getInt("prepare1");
				// A recycled row keeps the listener of the row it last showed, so a signed-up row
				// clears it to make the button do nothing.
				if (prepare1 == 1) {
					bmAc.setText("已报名");
					bmAc.setOnClickListener(null);
				} else {
					bmAc.setText("报名");
					bmAc.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The tag is read at tap time, when it already holds this row's
							// showsId, which is set further down.
							String showsId = arg0.getTag().toString();
							// The reply records this row as the one handlerBm updates, so another
							// tap before it arrives cannot change which row that is.
							threadUtil = new ThreadUtil(new Handler() {
								@Override
								public void handleMessage(Message msg) {
									clickPosition = position;
									handlerBm.handleMessage(msg);
								}
							});
							String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonAction'}]";
							try {
								JSONObject jso = new JSONObject();
								jso.put("primary_id", showsId);
								jso.put("your_id", showsId);
								jso.put("action_type", 5);
								jso.put("me_id", sp.getString("userId", ""));
								String jsonParamStr = new JSONArray().put(jso)
										.toString();
								threadUtil.doStartWebServicerequestWebService(
										MyClassActivityAction.this, jsonParamStr,
										methodStr, true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
				String showsId = jsonData.getJSONObject(position).getString(
						"showsId");
				bmAc.setTag(showsId);
				// bmList is converted into a net.sf.json array; that array decides whether bmRight
				// is shown and feeds GridHeadImgAdapter.
				net.sf.json.JSONArray jsonArr = net.sf.json.JSONArray
						.fromObject(jsonData.getJSONObject(position)
								.getJSONArray("bmList").toString());
				if (jsonArr.size() >= 1) {
					bmRight.setVisibility(View.VISIBLE);
				} else {
					bmRight.setVisibility(View.GONE);
				}
				bmRight.setTag(showsId);
				// Opens the sign-up user list for this showsId with action type 5, the same type
				// the sign-up request sends.
				bmRight.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(context, ZanUserListActivity.class);
						intent.putExtra("primaryId", arg0.getTag().toString());
						intent.putExtra("actionType", 5);
						intent.putExtra("backName", "报名的同学");
						context.startActivity(intent);
					}
				});
				GridHeadImgAdapter headImgAdapter = new GridHeadImgAdapter(
						context, jsonArr);
				gridView.setAdapter(headImgAdapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Row that handlerBm updates; the per-tap handler sets it just before delegating.
		 */
		private int clickPosition;
		@SuppressLint("HandlerLeak")
		Handler handlerBm = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					String returnJson = msg.getData().getString("returnJson");
					try {
						JSONArray array = new JSONArray(returnJson);
						String returnStr = array.getJSONObject(0).getString(
								"returnStr");
						// On success the row is marked signed up and its count is raised locally,
						// e.g. bmCount 3 becomes 4, without reloading the list; getInt accepts a
						// number or a numeric string.
						if ("true".equals(returnStr)) {
							jsonData.getJSONObject(clickPosition).put(
									"prepare1", 1);
							jsonData.getJSONObject(clickPosition).put(
									"bmCount",
									jsonData.getJSONObject(clickPosition)
											.getInt("bmCount") + 1);
							Toast.makeText(MyClassActivityAction.this, "报名成功",
									Toast.LENGTH_SHORT).show();
							JSONArray bmArr = jsonData.getJSONObject(
									clickPosition).getJSONArray("bmList");
							JSONObject json = new JSONObject();
							JSONObject userInfo = new JSONObject();
							// Reads the current user from the qcxx preferences to build an entry
							// shaped like the other bmList items: userInfo holding userId and
							// headImg.
							SharedPreferences sp = context
									.getSharedPreferences("qcxx",
											Context.MODE_PRIVATE);
							userInfo.put("userId", sp.getString("userId", ""));
							userInfo.put("headImg", sp.getString("headImg", ""));
							json.put("userInfo", userInfo);
							// Added after the existing sign-ups.
							bmArr.put(json);
							// Redraws the rows, so the button reads signed up, the count and the
							// head image grid take in the new entry, and bmRight shows.
							notifyDataSetChanged();
						} else {
							Toast.makeText(MyClassActivityAction.this,
									"服务繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(MyClassActivityAction.this,
								"服务繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					Toast.makeText(MyClassActivityAction.this, "服务繁忙，请稍后再试", Toast.LENGTH_SHORT)
							.show();
					break;
				}

			}
		};
	}
}
