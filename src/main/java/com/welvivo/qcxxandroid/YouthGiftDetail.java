/*
 * Fetches a list of entries from a web service and shows them in a grid under a header that gives
 * their count, with each user id partly masked. onCreate finds the views and then calls initData.
 * initData passes the request to ThreadUtil together with the handler, so the reply comes back as
 * a message. On message 1 the handler parses the reply and binds a MyAdapter to the grid. On
 * message 2 it shows a busy toast.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class YouthGiftDetail extends BaseActivity {
	private TextView textNum;
	private GridView gridView;
	private MyAdapter adapter;
	private JSONArray jsonArr;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youth_gift_detail);
		
		textNum = (TextView)findViewById(R.id.textNum);
		gridView = (GridView)findViewById(R.id.gridView);
		
		// initData must run after the views are found, because the handler writes to textNum and
		// gridView.
		initData();
	}
	private void initData() {
		ThreadUtil threadUtil = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'acLogList'}]";
		try {
			//查看参数1
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			// The parameter list is a one-element array that serialises to [{"acId":"0"}].
			jsonObject.put("acId", "0");
			jsonParamStr.add(jsonObject);
			threadUtil.doStartWebServicerequestWebService(this,jsonParamStr.toString(),methodStr, true);
		} catch (Exception e) {
		}
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				// A reply equal to this false marker leaves the header and grid unchanged.
				if (!returnJson.equals("[{\"returnStr\":\"false\"}]")) {
					jsonArr = JSONArray.fromObject(returnJson);
					// The header shows the number of entries, so a three-element reply gives
					// 获奖名单（3）.
					textNum.setText("获奖名单（"+jsonArr.size()+"）");
					// A new adapter is built for each successful reply instead of updating the old
					// one.
					adapter = new MyAdapter(getApplicationContext(), jsonArr);
					gridView.setAdapter(adapter);
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试",getApplicationContext());
				break;
			}
		}
	};
	class MyAdapter extends BaseAdapter {
		private JSONArray jsonArr;
		private Context context;

		public MyAdapter(Context context, JSONArray jsonArr) {
			this.context = context;
			this.jsonArr = jsonArr;
		}

		public int getCount() {
			return jsonArr.size();
		}

		public Object getItem(int position) {
			return jsonArr.getJSONObject(position);
		}

		public long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row view is inflated on every call, and convertView is not reused.
			View view = LayoutInflater.from(context).inflate(R.layout.youth_gift_detail_adapter, null);
			TextView text = (TextView) view.findViewById(R.id.text);
			// An 11-character id such as 13812345678 shows as 138****5678; a shorter one such as
			// 10086 keeps its first 3 characters and shows as 100****.
			String userId = jsonArr.getJSONObject(position).getString("userId");
			// mask characters 3..6 of the user id
			text.setText(userId.substring(0, Math.min(3, userId.length())) + "****" + userId.substring(Math.min(7, userId.length())));
			return view;
		}
	}
}
