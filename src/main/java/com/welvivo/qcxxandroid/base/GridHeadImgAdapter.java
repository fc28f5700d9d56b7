/*
 * Binds a net.sf.json array of entries, each with a userInfo object, to a grid of head images
 * loaded from the server by user id and file name. Tapping an image opens MyShowListActivity with
 * the user's id, nickname, sign, a school line and the image URL. getView carries these values to
 * the click through the view's tag. getItem and getItemId return fixed placeholders, so only
 * getCount and getView carry data.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.MyShowListActivity;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.util.Globals;

import net.sf.json.JSONArray;

public class GridHeadImgAdapter extends BaseAdapter {

	private Context context;
	private JSONArray jsonData;

	public GridHeadImgAdapter(Context context, JSONArray jsonData) {
		this.context = context;
		this.jsonData = jsonData;

	}

	@Override
	public int getCount() {

		// One grid cell per array entry; the array is held by reference, so later changes show
		// after notifyDataSetChanged.
		return jsonData.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its inflated layout, and only the image and click listener are
		// rebound below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.grid_head_img, null);

		}
		ImageView imageView1 = (ImageView) convertView
				.findViewById(R.id.headImg);
		// Any missing key throws into the catch, which clears the image and the click, so a
		// recycled view does not keep the item it showed before.
		try {
			String userId = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("userId");
			String headImg = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("headImg");
			// For userId 42 and headImg abc, the URL is serverUrl + /upload/images/42/abc.jpg.
			String url = Globals.serverUrl + "/upload/images/" + userId + "/" + headImg + ".jpg";
			ImageLoader.getInstance().displayImage(url, imageView1,
					Globals.headOptions);

			String nickName = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("nickName");
			String sign = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("sign");
			String schoolName = "";
			JSONArray userClassArray = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getJSONArray("userClasses");
			// Picks the class entry whose userClassId equals the user's weight. With no match
			// schoolName stays empty, and with several matches the last one wins. The line joins
			// the schoolInfo cdMc, the profInfo cdMc, inSchool, 级 and classes, so values A, B,
			// 2012 and 3 give AB2012级3.
			for (int i = 0; i < userClassArray.size(); i++) {
				if (userClassArray
						.getJSONObject(i)
						.getString("userClassId")
						.equals(jsonData.getJSONObject(position)
								.getJSONObject("userInfo").getString("weight"))) {
					schoolName = userClassArray.getJSONObject(i)
							.getJSONObject("schoolInfo").getString("cdMc")
							+ userClassArray.getJSONObject(i)
									.getJSONObject("profInfo")
									.getString("cdMc")
							+ userClassArray.getJSONObject(i).getString(
									"inSchool")
							+ "级"
							+ userClassArray.getJSONObject(i).getString(
									"classes");
				}
			}

			// The order must match the indices read in onClick: id, nickName, sign, schoolName,
			// url. Each field stays whole, so commas in a name or sign do not shift the others.
			imageView1.setTag(new String[] { userId, nickName, sign,
					schoolName, url });
			// 头像点击
			imageView1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// 数据集
					String[] arr = (String[]) v.getTag();
					bundle.putString("id", arr[0]);
					bundle.putString("nickName", arr[1]);
					bundle.putString("sign", arr[2]);
					bundle.putString("schoolName", arr[3]);
					// The headImg extra holds the full image URL, not just the file name.
					bundle.putString("headImg", arr[4]);
					intent.setClass(context, MyShowListActivity.class)
							.putExtras(bundle);
					context.startActivity(intent);

				}
			});

		} catch (Exception e) {
			ImageLoader.getInstance().displayImage(null, imageView1, Globals.headOptions);
			imageView1.setOnClickListener(null);
		}

		return convertView;
	}
}
