/*
 * Lists notifications about the user's shows, read from the local ORMLite database, and opens
 * CommentsActivity for the one tapped. onCreate queries the received type "6" messages newest
 * first, then marks the unread ones as read. The query results therefore still hold the unread
 * flags they had before the update. The list and its adapter share msgList, and clicks index into
 * it directly because this ListView has no header row.
 */
package com.welvivo.qcxxandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.Globals;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 秀秀消息：别人对我的秀秀的赞和评论（收到的type "6"消息），最新的在前，打开后标为已读
 */
public class MyShowMsgListActivity extends BaseActivity {
	private ListView listView;
	/**
	 * Replaced by the query result. If the query throws, it stays the empty list and the
	 * no-messages toast shows.
	 */
	private List<ChatMsgBean> msgList = new ArrayList<ChatMsgBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myshow_msg_list_activity);
		listView = (ListView) findViewById(R.id.listView);
		Dao<ChatMsgBean, Integer> messageDao = DataHelper.getInstance(this).getChatMsgDAO();
		try {
			QueryBuilder<ChatMsgBean, Integer> builder = messageDao.queryBuilder();
			// Descending id puts the highest ids first; the filter keeps rows addressed to the
			// current user with msgtype 1 and type "6".
			builder.orderBy("id", false).where().eq("toUserId", sp.getString("userId", ""))
					.and().eq("msgtype", 1).and().eq("type", "6");
			msgList = builder.query();

			// 标为已读，MyShowListActivity的新消息数随之减少
			UpdateBuilder<ChatMsgBean, Integer> updateBuilder = messageDao.updateBuilder();
			updateBuilder.updateColumnValue("isReaded", 1);
			updateBuilder.where().eq("toUserId", sp.getString("userId", ""))
					.and().eq("msgtype", 1).and().eq("type", "6").and().eq("isReaded", 0);
			// Runs after the query, so the rows just loaded still carry isReaded 0. A database
			// error anywhere in the try skips the rest and is only logged.
			updateBuilder.update();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (msgList.size() == 0) {
			toast("暂无消息", getApplicationContext());
		}
		// The adapter gets the same list object as msgList, so positions agree between rows and
		// clicks.
		listView.setAdapter(new Adapter(this, msgList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// prepare2 为秀秀id，prepare1 为秀秀的第一张图片
				ChatMsgBean bean = msgList.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("showsId", bean.getPrepare2());
				// toUserId is sent as the current user, the owner of the show.
				bundle.putString("toUserId", sp.getString("userId", ""));
				bundle.putString("clickShowsImg", bean.getPrepare1());
				startActivity(new Intent(getApplicationContext(), CommentsActivity.class).putExtras(bundle));
			}
		});
	}

	private class Adapter extends BaseAdapter {
		private Context context;
		private List<ChatMsgBean> list;

		private Adapter(Context context, List<ChatMsgBean> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are reused, but every child view is looked up again on each call.
				convertView = LayoutInflater.from(context).inflate(R.layout.myshow_msg_list_adapter, null);
			}
			ImageView headImg = (ImageView) convertView.findViewById(R.id.head_img);
			TextView nickName = (TextView) convertView.findViewById(R.id.nick_name);
			TextView content = (TextView) convertView.findViewById(R.id.content);
			TextView time = (TextView) convertView.findViewById(R.id.time);
			ImageView showImg = (ImageView) convertView.findViewById(R.id.showImg);
			ChatMsgBean bean = list.get(position);
			ImageLoader.getInstance().displayImage(bean.getImgUrl(), headImg, Globals.headOptions);
			ImageLoader.getInstance().displayImage(bean.getPrepare1(), showImg, Globals.picOptions);
			nickName.setText(bean.getNickName());
			// 赞的通知没有内容，评论的通知内容为评论
			if (StringUtils.isEmpty(bean.getContent())) {
				content.setText("赞了你的秀秀");
			} else {
				content.setText("评论：" + bean.getContent());
			}
			// Shows the time relative to now; timeSend is parsed with the given pattern.
			time.setText(DateTimeUtil.getTimeIntervalStr(bean.getTimeSend(), DateTimeUtil.getNowDateTime(), "yyyy-MM-dd HH:mm:ss"));
			return convertView;
		}
	}
}
