/*
 * Binds a JSONArray of comment objects to list rows that show the commenter's avatar, nickname,
 * relative comment time and text. The constructor keeps the array it is given, so objects the
 * caller later appends to it appear after notifyDataSetChanged. Each item is expected to hold
 * meId, commentTime, commentContent and a userInfo object with headImg and nickName.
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
import com.welvivo.qcxxandroid.base.LetterSpacingTextView;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.Globals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineAdapter extends BaseAdapter {

	private Context context;
	private JSONArray jsonData;

	public LineAdapter(Context context, JSONArray jsonData) {
		this.context = context;
		this.jsonData = jsonData;
	}

	@Override
	public int getCount() {
		return jsonData.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the entry at position is not a JSONObject.
		JSONObject result = null;
		try {
			result = jsonData.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow array order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; otherwise inflates a new one with no parent.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.lineite,
					null);
		}
		ImageView head = (ImageView) convertView.findViewById(R.id.head_img);
		TextView name = (TextView) convertView.findViewById(R.id.nick_name);
		TextView commentTime = (TextView) convertView.findViewById(R.id.comment_time);
		LetterSpacingTextView contentTv = (LetterSpacingTextView) convertView.findViewById(R.id.content);
		contentTv.setLetterSpacing(3f);
		// If a field is missing, binding stops at that point, the error is logged and the row is
		// still returned.
		try {
			String id = jsonData.getJSONObject(position).getString("meId");
			String headImg = jsonData.getJSONObject(position).getJSONObject("userInfo").getString("headImg");

			// The avatar URL is built as serverUrl/upload/images/meId/headImg.jpg; for example,
			// meId 42 and headImg a1 give serverUrl/upload/images/42/a1.jpg.
			ImageLoader.getInstance().displayImage(Globals.serverUrl + "/upload/images/"+id+"/"+headImg+".jpg", head, Globals.headOptions);
			name.setText(jsonData.getJSONObject(position).getJSONObject("userInfo").getString("nickName"));
			// commentTime is parsed with the pattern yyyy-MM-dd HH:mm:ss and shown as an interval
			// up to the current time.
			commentTime.setText(DateTimeUtil.getTimeIntervalStr(jsonData.getJSONObject(position).getString("commentTime"),DateTimeUtil.getNowDateTime(),"yyyy-MM-dd HH:mm:ss"));
			contentTv.setText(jsonData.getJSONObject(position).getString("commentContent"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
