/*
 * Backs a grid of members from a JSON array. Each cell shows a head image loaded from the server,
 * a nickname and a check box. Each element is read through its userInfo object's userId, headImg
 * and nickName. Ticked positions are collected in mChecklist, and getCheckedData maps them back to
 * the JSON elements.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.util.Globals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QunGridPicAdapter extends BaseAdapter {
	private Context context;
	private JSONArray jsonData;
	/**
	 * Positions of ticked cells, kept without duplicates and in the order they were ticked.
	 */
	private List<Integer> mChecklist;

	public QunGridPicAdapter(Context context, JSONArray data) {
		this.context = context;
		this.jsonData = data;
		mChecklist = new ArrayList<Integer>();
	}

	@Override
	public int getCount() {
		return jsonData.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the JSON element; getCheckedData is how elements are
		// read back.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call and convertView is ignored, so the tick state is
		// rebuilt from mChecklist each time.
		View imgConvertView = LayoutInflater.from(context).inflate(
				R.layout.imghome2, null);
		ImageView image = (ImageView) imgConvertView
				.findViewById(R.id.imageView2);
		TextView className = (TextView) imgConvertView
				.findViewById(R.id.img_classname2);
		CheckBox check = (CheckBox) imgConvertView
				.findViewById(R.id.img_check2);
		// The tick is restored before the listener is attached, so this setChecked call does not
		// touch mChecklist.
		for (int i = 0; i < mChecklist.size(); i++) {
			if (position == mChecklist.get(i)) {
				check.setChecked(true);
			}
		}
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					if (!mChecklist.contains(position)) {
						mChecklist.add(position);
					}
				} else {
					if (mChecklist.contains(position)) {
						// The cast selects remove(Object), which removes the value; remove(int)
						// would remove whatever sits at that index instead.
						mChecklist.remove((Integer) position);
					}
				}
			}
		});
		// Any missing key or bad element is swallowed, leaving the cell with the layout's default
		// image and text.
		try {
			String userId = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("userId");
			String headimg = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("headImg");
			String nickName = jsonData.getJSONObject(position)
					.getJSONObject("userInfo").getString("nickName");
			// For example, userId 42 and headImg a1 give serverUrl followed by
			// /upload/images/42/a1.jpg.
			String imgUrl = Globals.serverUrl + "/upload/images/" + userId
					+ "/" + headimg + ".jpg";
			ImageLoader.getInstance().displayImage(imgUrl, image,
					Globals.headOptions);
			if (nickName != null) {
				className.setText(nickName);
			}
			image.setTag(check);
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}

			});
		} catch (Exception e) {
		}
		return imgConvertView;
	}

	public List<JSONObject> getCheckedData() {
		List<JSONObject> data = new ArrayList<JSONObject>();
		for (int i = 0; i < mChecklist.size(); i++) {
			try {
				// Elements come back in tick order; a position that fails to parse is logged and
				// skipped.
				data.add(jsonData.getJSONObject(mChecklist.get(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
}
