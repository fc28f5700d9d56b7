/*
 * Binds an org.json array of items to rows showing a nickname, the time since publishing, a title,
 * a count and a head image. After binding, each row's tag holds an Object array with the topic id,
 * title text, raw pubTime, the count view, the nickname text and the image URL. Fields are set in
 * order, so a missing key stops binding at that point and the exception is only logged.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.Globals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotAnserAdapter extends BaseAdapter {

	private Context context;
	private JSONArray jsonData;
	public HotAnserAdapter(Context context, JSONArray jsonData) {
		this.context = context;
		this.jsonData = jsonData;

	}
	@Override
	public int getCount() {
		
		return jsonData.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns null, after logging, when the entry is not a JSON object.
		JSONObject object = null;
		try {
			object = jsonData.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the array is reordered.
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.hotlineite,
					null);
		}
		TextView pubTime=(TextView)convertView.findViewById(R.id.pub_time);
		TextView nickName=(TextView)convertView.findViewById(R.id.nick_name);
		TextView txt_num=(TextView)convertView.findViewById(R.id.num);
		LetterSpacingTextView title=(LetterSpacingTextView)convertView.findViewById(R.id.title);
		// Spacing is reapplied on every bind, including for recycled rows.
		title.setLetterSpacing(5);
		ImageView img=(ImageView)convertView.findViewById(R.id.head_img);
		try {
			nickName.setText(jsonData.getJSONObject(position).getString("nickName"));
			// Shows the gap between pubTime and now, with both parsed using the yyyy-MM-dd
			// HH:mm:ss pattern.
			pubTime.setText(DateTimeUtil.getTimeIntervalStr(jsonData.getJSONObject(position).getString("pubTime"),DateTimeUtil.getNowDateTime(),"yyyy-MM-dd HH:mm:ss"));
			title.setText(jsonData.getJSONObject(position).getString("title"));
			txt_num.setText(jsonData.getJSONObject(position).getInt("num")+"");
			String userId=jsonData.getJSONObject(position).getString("userId");
			convertView.setTag(jsonData.getJSONObject(position).getString("userId"));
			String headImg=jsonData.getJSONObject(position).getString("headImg");	
			String url=Globals.serverUrl + "/upload/images/"+userId+"/"+headImg+".jpg";
			ImageLoader.getInstance().displayImage(url, img,Globals.headOptions);
			// This array replaces the userId tag set above. Its fourth element is the count
			// TextView itself, not its text.
			convertView.setTag(new Object[]{jsonData.getJSONObject(position).getString("topicId"),title.getText(),jsonData.getJSONObject(position).getString("pubTime"),txt_num,nickName.getText(),url});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
}
