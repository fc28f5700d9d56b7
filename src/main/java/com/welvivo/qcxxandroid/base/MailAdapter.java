package com.welvivo.qcxxandroid.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.qcxxandroid.MaillistActivity;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Always shows exactly one row: a title from keys, a grid of the users in members, and action buttons
 * that start hidden.
 */
public class MailAdapter extends BaseAdapter {
	private Activity context;
	private JSONArray members;
	private Viewholder viewholder;
	private ThreadUtil threadUtil;
	IZhiTiaoMsg ZhitiaoService;
	List<JSONObject> mClassesPhone = new ArrayList<JSONObject>();

	public MailAdapter(Activity context, JSONArray members,
			IZhiTiaoMsg ZhitiaoService, List<String> keys) {
		this.context = context;
		this.members = members;
		this.ZhitiaoService = ZhitiaoService;
		this.keys = keys;
	}

	private List<String> keys;

	@Override
	public int getCount() {

		// Only position 0 is ever bound, so keys must not be empty. The follow and like actions
		// read "classes" from members element 0.
		return 1;
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored. The viewholder field
		// only refers to the last row built.
		View view = null;
		view = LayoutInflater.from(context)
				.inflate(R.layout.itemhomeactivity, null);
		viewholder = new Viewholder();

		viewholder.grdview = (MyClassotherGridview) view
				.findViewById(R.id.grdview);
		viewholder.txt = (TextView) view.findViewById(R.id.txt);
		viewholder.txt.setText(keys.get(position));
		viewholder.txt1 = (TextView) view.findViewById(R.id.txt1);
		viewholder.txt2 = (TextView) view.findViewById(R.id.txt2);
		viewholder.txt3 = (TextView) view.findViewById(R.id.txt3);
		viewholder.txtadd = (TextView) view.findViewById(R.id.txtadd);
		// All four actions start hidden. Their listeners stay attached and only respond if
		// something makes the view visible.
		viewholder.txtadd.setVisibility(View.GONE);
		viewholder.txt1.setVisibility(View.GONE);
		viewholder.txt2.setVisibility(View.GONE);
		viewholder.txt3.setVisibility(View.GONE);
		viewholder.txt1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String banjiId = "";
				try {
					banjiId = members.getJSONObject(position).getString("classes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An empty banjiId covers both a failed lookup and an empty value. Either way the
				// failure toast is shown.
				if (!banjiId.equals("")) {
					GuanZhuFunction(banjiId);

				} else {
					Toast.makeText(context, "关注失败！", 2000).show();
				}
			}

		});
		viewholder.txt2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String banjiId = "";
				try {
					banjiId = members.getJSONObject(position).getString("classes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!banjiId.equals("")) {
					topFunction(banjiId);

				} else {
					Toast.makeText(context, "点赞失败！", 2000).show();
				}

			}

		});
		viewholder.txt3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The list is cleared on each tap so repeated taps do not pile up entries. Every
				// readable element of members is sent, and unreadable ones are skipped.
				mClassesPhone.clear();
				String content = "来纸条了";
				if (members != null && members.length() > 0) {
					for (int i = 0; i < members.length(); i++) {
						JSONObject json = null;
						try {
							json = members.getJSONObject(i);
							mClassesPhone.add(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
				ZhitiaoService.sendZhitiao(mClassesPhone, content, false);

			}

		});

		// The grid shares this same members array, so both views reflect the same data.
		GridPicAdapter gridPicAdapter = new GridPicAdapter(context, members);
		viewholder.grdview.setAdapter(gridPicAdapter);

		return view;
	}

	@SuppressLint("HandlerLeak")
	Handler handlerTop = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// what 1 carries "returnJson", a JSON array whose first element's returnStr "true"
			// means success. A parse failure and what 2 show the busy message.
			switch (msg.what) {
			case 1:
				try {
					String returnJson = msg.getData().getString("returnJson");
					JSONArray returnArray = new JSONArray(returnJson);
					String returnStr = returnArray.getJSONObject(0).getString(
							"returnStr");
					if ("true".equals(returnStr)) {
						Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(context, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
				}

				break;
			case 2:
				Toast.makeText(context, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	Handler handlerGuanZhu = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				try {
					String returnJson = msg.getData().getString("returnJson");
					JSONArray returnArray = new JSONArray(returnJson);
					String returnStr = returnArray.getJSONObject(0).getString(
							"returnStr");
					if ("true".equals(returnStr)) {
						Toast.makeText(context, "关注成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e) {
					Toast.makeText(context, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
				}

				break;
			case 2:
				Toast.makeText(context, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	// 点赞
	private void topFunction(String banjiId) {
		// A new ThreadUtil is created per request, bound to handlerTop, so the reply reaches the
		// like handler.
		threadUtil = new ThreadUtil(handlerTop);
		// context must be a MaillistActivity, or this cast throws ClassCastException.
		MaillistActivity activity = (MaillistActivity) context;
		SharedPreferences sp = context.getSharedPreferences("qcxx",
				Context.MODE_PRIVATE);
		// com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean.saveCommonAction
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonAction'}]";
		// banjiId is sent as both primary_id and your_id. This request differs from
		// GuanZhuFunction only in action_type, which is 2 here and 1 there.
		String jsonParamStr="[{'primary_id':'"+banjiId+"','action_type':2,'me_id':"+sp.getString("userId", "")+",'your_id':'"+banjiId+"'}]";
		threadUtil.doStartWebServicerequestWebService(activity, jsonParamStr,
				methodStr, true);

	}

	// 关注
	private void GuanZhuFunction(String banjiId) {
		threadUtil = new ThreadUtil(handlerGuanZhu);
		MaillistActivity activity = (MaillistActivity) context;
		SharedPreferences sp = context.getSharedPreferences("qcxx",
				Context.MODE_PRIVATE);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonAction'}]";
		String jsonParamStr="[{'primary_id':'"+banjiId+"','action_type':1,'me_id':"+sp.getString("userId", "")+",'your_id':'"+banjiId+"'}]";
		threadUtil.doStartWebServicerequestWebService(activity, jsonParamStr,
				methodStr, true);

	}

	/**
	 * Holds one row's views. It is rebuilt on every getView.
	 */
	class Viewholder {
		MyClassotherGridview grdview;
		TextView txt;
		TextView txt1, txt2, txt3, txtadd;
		CheckBox checkBox1;
		ImageView imageView1;
	}

	/**
	 * Receives every entry of members plus the message text when txt3 is tapped.
	 */
	public interface IZhiTiaoMsg {
		public void sendZhitiao(List<JSONObject> phones, String msg, boolean flag);

	}

	
}
