/*
 * Shows a paged list of common topics in an XListView with pull-to-refresh and load-more. Both
 * gestures set the page field and call topicList, whose reply reaches handler; handler appends the
 * page to topics, builds the adapter on page 1 and calls onLoad to stop the loaders and update the
 * refresh time. Tapping a row opens MyAnsweritemActivity with data from the row's tag and, on
 * return, adds the returned "num" to that row's count. pubTopic opens HotTopicFabuActivity, and
 * its refresh result reloads page 1.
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

@SuppressLint("HandlerLeak")
public class HotTopicActivity extends BaseActivity implements XListView.IXListViewListener
{
	private XListView listView;

	private TextView pub;

	/**
	 * Last requested page, starting at 1; refresh resets it, load-more adds one, and a failure
	 * takes one back but not below 1.
	 */
	private int page = 1;

	private HotAnserAdapter adapter;

	private ThreadUtil threadUtil;

	/**
	 * Lets onLoad show the current time on the first load and the time saved at the previous load
	 * after that.
	 */
	private boolean firstLoad = true;

	private String date;

	/**
	 * Topics from every page loaded so far; a page-1 reply starts a new array.
	 */
	private JSONArray topics;

	private Intent intent = new Intent();

	private Bundle bundle = new Bundle();

	/**
	 * Count view of the last tapped row, updated when MyAnsweritemActivity returns.
	 */
	private TextView clickTextView;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
					String returnJson = msg.getData().getString("returnJson");
					try
					{
						listView.setBackgroundColor(getResources().getColor(R.color.bg_color));
						if (page == 1)
						{
							topics = new JSONArray();
						}
						JSONArray jsonArr = new JSONArray(returnJson);
						if (jsonArr.length() == 0)
						{
							// A null adapter means nothing has loaded yet, so an empty reply means
							// there are no topics; otherwise it marks the end of the list.
							if (adapter == null)
							{
								toast("暂无话题", getApplicationContext());
							}
							else
							{
								toast("没有更多内容了", getApplicationContext());
							}
							onLoad();
							return;
						}
						for (int i = 0; i < jsonArr.length(); i++)
						{
							topics.put(jsonArr.getJSONObject(i));
						}
						if (page == 1)
						{
							adapter = new HotAnserAdapter(getApplicationContext(), topics);
							listView.setAdapter(adapter);
						}
						else
						{
							// topics was given to the adapter when page 1 loaded, and new items were
							// appended to that same array.
							adapter.notifyDataSetChanged();
						}
						onLoad();
						break;
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// A reply that cannot be read fails like the request: the loaders stop and a
					// load-more's page is taken back, so the next one asks for it again.
				case 2:
					toast("服务繁忙，请稍后再试", getApplicationContext());
					// E.g. a failed load of page 3 sets page back to 2; a failed page 1 stays at
					// 1.
					page = Math.max(1, page - 1);
					onLoad();
					break;

				default:
					break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_topic);
		pub = (TextView) findViewById(R.id.pub);
		pub.setVisibility(View.VISIBLE);
		listView = (XListView) findViewById(R.id.list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
			{
				// The row tag is an Object[] holding, as read here, topic id, title, publish time,
				// the count TextView, nickname and head image.
				Object[] obj = (Object[]) view.getTag();
				clickTextView = (TextView) obj[3];
				bundle.putString("topicId", obj[0].toString());
				bundle.putString("title", obj[1].toString());
				bundle.putString("pubTime", obj[2].toString());
				bundle.putString("num", clickTextView.getText().toString());
				bundle.putString("nickName", obj[4].toString());
				bundle.putString("headImg", obj[5].toString());
				intent.setClass(getApplicationContext(), MyAnsweritemActivity.class).putExtras(bundle);
				startActivityForResult(intent, 200);
			}
		});
		topicList(false);
	}

	@SuppressLint("SimpleDateFormat")
	private void onLoad()
	{
		listView.stopRefresh();
		listView.stopLoadMore();
		if (firstLoad)
		{
			// The pattern gives a minute-level time shown after a leading colon.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			listView.setRefreshTime(":" + sdf.format(new Date()));
			firstLoad = false;
		}
		else
		{
			listView.setRefreshTime(":" + date);
		}
		// Saved so the next load's label shows the time of this one.
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	@Override
	public void onRefresh()
	{
		// Stops any load-more before the page is reset, so only the refresh indicator stays
		// active.
		listView.stopLoadMore();
		page = 1;
		topicList(false);
	}

	@Override
	public void onLoadMore()
	{
		listView.stopRefresh();
		// topicList reads page, so it must be incremented before the request is built.
		page = page + 1;
		topicList(false);
	}

	/**
	 * 新建话题
	 * 
	 * @param v
	 */
	public void pubTopic(View v)
	{
		Intent intent = new Intent();
		bundle.putString("backName", "发起话题");
		intent.setClass(this, HotTopicFabuActivity.class).putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200 && resultCode == RESULT_OK)
		{
			// The count text is parsed as an integer and the returned "num" added, e.g. "5" plus 2
			// shows "7".
			clickTextView.setText((Integer.valueOf(clickTextView.getText().toString()) + data.getExtras().getInt("num"))
					+ "");
		}
		else if (requestCode == 1 && resultCode == 101)
		{
			if (data.getBooleanExtra("refresh", false))
			{
				// Reloads page 1, which replaces the list and shows the new topic.
				page = 1;
				topicList(false);
			}
		}
	}

	/**
	 * 话题列表
	 */
	private void topicList(boolean showDialog)
	{
		// A new ThreadUtil is made for each request, each replying to the same handler.
		threadUtil = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'listCommonTopic'}]";
		try
		{
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("page", page);
			// Ordering "1", page size 10 and topic type 0 are fixed; only page varies between
			// requests.
			jsonObject.put("orderby", "1");
			jsonObject.put("pageSize", 10);
			jsonObject.put("topicType", 0);
			jsonParamStr.put(jsonObject);
			// This parameter is always false here.
			threadUtil.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, showDialog);
		}
		catch (Exception e)
		{
		}
	}
}
