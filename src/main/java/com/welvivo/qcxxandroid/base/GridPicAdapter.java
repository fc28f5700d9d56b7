/*
 * Binds an org.json array of entries, each with a userInfo object, to grid cells that show a head
 * image and a nickname. getView stores the user id in the image's tag. On tap it is read back and
 * sent as the id extra to MyDetailActivity. getItem and getItemId return fixed placeholders, so
 * only getCount and getView carry data.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.MyDetailActivity;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.util.Globals;

import org.json.JSONArray;

public class GridPicAdapter extends BaseAdapter {

	private Context context;
	private JSONArray jsonData;

	public GridPicAdapter(Context context, JSONArray jsonData) {
		this.context = context;
		this.jsonData = jsonData;

	}

	@Override
	public int getCount() {

		// One cell per entry of the held array, read at call time.
		return jsonData.length();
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.imghome,
					null);
		}

		ImageView imageView1 = (ImageView) convertView
				.findViewById(R.id.imageView1);
		TextView tv = (TextView) convertView.findViewById(R.id.img_classname);
		// A missing key throws JSONException. The catch clears the image, text and click target,
		// so a recycled view does not keep the previous ones.
		try {

			String userId = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("userId");
			String headImg = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("headImg");
			String nickName = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("nickName");
			// For userId 7 and headImg x1, this gives serverUrl + /upload/images/7/x1.jpg.
			String url = Globals.serverUrl + "/upload/images/" + userId + "/" + headImg + ".jpg";
			ImageLoader.getInstance().displayImage(url, imageView1,
					Globals.headOptions);
			// org.json getString throws for a missing key rather than returning null, so a missing
			// nickname goes to the catch instead.
			if (nickName != null) {
				tv.setText(nickName);
			}

			// The tag carries the id to onClick, so the listener reads the user of the cell as
			// last bound, even after recycling.
			imageView1.setTag(userId);
			imageView1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("id", v.getTag().toString());
					intent.setClass(context, MyDetailActivity.class).putExtras(
							bundle);
					context.startActivity(intent);
				}

			});

		} catch (Exception e) {
			ImageLoader.getInstance().displayImage(null, imageView1, Globals.headOptions);
			tv.setText("");
			imageView1.setOnClickListener(null);
		}
		return convertView;
	}

}
