/*
 * Binds each JSON item of the activity's list to one row. Each item holds an "actionTime" and a
 * "userInfo" object. The head image is loaded asynchronously by ImageLoader from a URL built out
 * of Globals.serverUrl, the user id and the head image name. A school line is built from the user
 * class whose id matches "weight". Each row's tag carries five strings, which
 * ZanUserListActivity's click listener reads by index.
 */
package com.welvivo.qcxxandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.util.Globals;

import net.sf.json.JSONArray;

public class ZanUserListAdapter extends BaseAdapter{

	/**
	 * Held by reference, not copied: getCount and getView read it live, so items the activity
	 * appends show up after notifyDataSetChanged.
	 */
	private JSONArray jsonArr;
	private Context context;
	public ZanUserListAdapter(Context context,JSONArray jsonArr) {
		this.context=context;
		this.jsonArr=jsonArr;
	}
	@Override
	public int getCount() {
		return jsonArr.size();
	}
	@Override
	public Object getItem(int position) {
		return jsonArr.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across refreshes.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A layout is inflated only when no recycled row is offered; every view below is rebound
		// on each call, so a recycled row keeps no data from its last position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.zan_user_list_adapter, null);
		}
		ImageView headImg=(ImageView) convertView.findViewById(R.id.headImg);
		TextView name=(TextView) convertView.findViewById(R.id.name);
		TextView time=(TextView) convertView.findViewById(R.id.time);
		TextView content=(TextView) convertView.findViewById(R.id.content);
		String pubUserId = jsonArr.getJSONObject(position).getJSONObject("userInfo")
				.getString("userId");
		String pubHeadImg = jsonArr.getJSONObject(position)
				.getJSONObject("userInfo").getString("headImg");
		// With userId "42" and headImg "abc", the URL ends in "/upload/images/42/abc.jpg".
		String pubHeadUrl = Globals.serverUrl + "/upload/images/"
				+ pubUserId + "/" + pubHeadImg + ".jpg";
		ImageLoader.getInstance().displayImage(pubHeadUrl, headImg,
				Globals.headOptions);
		name.setText(jsonArr.getJSONObject(position).getJSONObject("userInfo").getString("nickName"));
		time.setText(jsonArr.getJSONObject(position).getString("actionTime"));
		content.setText(jsonArr.getJSONObject(position).getJSONObject("userInfo").getString("sign"));
		String nickName = jsonArr.getJSONObject(position)
				.getJSONObject("userInfo").getString("nickName");
		String sign = jsonArr.getJSONObject(position).getJSONObject("userInfo")
				.getString("sign");
		JSONArray userClassArray = jsonArr.getJSONObject(position).getJSONObject("userInfo")
				.getJSONArray("userClasses");
		// Stays empty when no class matches "weight"; when several match, the last one wins.
		String schoolName = "";
		for (int i = 0; i < userClassArray.size(); i++) {
			if (userClassArray.getJSONObject(i).getString("userClassId")
					.equals(jsonArr.getJSONObject(position).getJSONObject("userInfo").getString("weight"))) {
				// Joins the school name, the profession name, inSchool, the literal "级" and
				// classes with no separators; for example "A", "B", "X" and "3" give "ABX级3".
				schoolName = userClassArray.getJSONObject(i)
						.getJSONObject("schoolInfo").getString("cdMc")
						+ userClassArray.getJSONObject(i)
								.getJSONObject("profInfo").getString("cdMc")
						+ userClassArray.getJSONObject(i).getString(
								"inSchool")
						+ "级"
						+ userClassArray.getJSONObject(i).getString(
								"classes");
			}

		}
		// The order here must match the indices read in ZanUserListActivity's item click listener;
		// slot 4 is the full head URL, not the raw image name.
		convertView.setTag(new String[]{pubUserId,nickName,sign,schoolName,pubHeadUrl});
		return convertView;
	}

}
