/*
 * Conversation screen for notes with one person. onCreate reads the other side from the extras,
 * derives the conversation key with XmppGlobals.getChatTopic and binds XmppService. onResume and
 * every successful send call loadMsg, which reloads this conversation's type "5" rows from the
 * local table in id order, marks received unread ones read and scrolls to the last row.
 * sendZhitiao builds a sent bean and hands it to the service. The list is refreshed only by
 * reloading from the database, and the service binding is released in onDestroy.
 */
package com.welvivo.qcxxandroid.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * 与一个人的纸条对话：按时间列出双方的纸条，收到的标为已读，可回复纸条。
 * extras: phoneNum 对方id，nickName 对方昵称，toImgUrl 对方头像
 */
public class ChatMainActivity extends BaseActivity {
	private ListView listView;
	private EditText edit;
	private TextView send;
	/**
	 * myUserId and chatTopic are fixed in onCreate; every query here filters on chatTopic.
	 */
	private String myUserId, toUserId, toNickName, toImgUrl, chatTopic;
	/**
	 * loadMsg replaces this list each time, and the adapter reads the field on every call, so
	 * notifyDataSetChanged is enough to show the new list.
	 */
	private List<ChatMsgBean> msgList = new ArrayList<ChatMsgBean>();
	private Adapter adapter;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	public XmppService mXmppService;
	private Dao<ChatMsgBean, Integer> messageDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_main);
		toUserId = getIntent().getExtras().getString("phoneNum");
		toNickName = getIntent().getExtras().getString("nickName");
		toImgUrl = getIntent().getExtras().getString("toImgUrl");
		myUserId = sp.getString("userId", "");
		// The key is derived from both ids; rows stored under any other key never appear on this
		// screen.
		chatTopic = XmppGlobals.getChatTopic(myUserId, toUserId);
		messageDao = DataHelper.getInstance(this).getChatMsgDAO();

		((TextView) findViewById(R.id.back)).setText(toNickName);
		listView = (ListView) findViewById(R.id.message_chat_listview);
		edit = (EditText) findViewById(R.id.edit_msg_txt);
		send = (TextView) findViewById(R.id.btn_msg_send);
		adapter = new Adapter(this);
		listView.setAdapter(adapter);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendZhitiao();
			}
		});
		// Binding is asynchronous: mXmppService is set later in onServiceConnected, not when this
		// call returns.
		bindXMPPService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadMsg();
	}

	/**
	 * 读取本对话的纸条，并把收到的标为已读
	 */
	private void loadMsg() {
		try {
			QueryBuilder<ChatMsgBean, Integer> builder = messageDao.queryBuilder();
			// Ascending id puts the oldest note at the top. The type "5" filter leaves out other
			// message types stored in the same table.
			builder.orderBy("id", true).where().eq("chatTopic", chatTopic).and().eq("type", "5");
			msgList = builder.query();

			// The read update runs after the query, so rows fetched this time still hold isReaded
			// 0. Only received (msgtype 1) unread rows of this conversation change.
			UpdateBuilder<ChatMsgBean, Integer> updateBuilder = messageDao.updateBuilder();
			updateBuilder.updateColumnValue("isReaded", 1);
			updateBuilder.where().eq("chatTopic", chatTopic).and().eq("type", "5")
					.and().eq("msgtype", 1).and().eq("isReaded", 0);
			updateBuilder.update();
		} catch (Exception e) {
			// If the query throws, msgList keeps its previous contents and the list shows those.
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		// Jumps to the newest note, e.g. index 9 when there are ten notes.
		listView.setSelection(msgList.size() - 1);
	}

	/**
	 * 回复纸条
	 */
	private void sendZhitiao() {
		String content = edit.getText().toString().trim();
		// The text was trimmed, so input of only spaces counts as empty and nothing is built or
		// sent.
		if (content.equals("")) {
			toast("纸条内容不能为空！", ChatMainActivity.this);
			return;
		}
		ChatMsgBean bean = new ChatMsgBean();
		// msgtype 0 puts the note on the right side of the list, and type "5" makes it match
		// loadMsg's query.
		bean.setMsgtype(0);
		bean.setChatTopic(chatTopic);
		bean.setType("5");
		bean.setContent(content);
		bean.setFromUserId(myUserId);
		bean.setImgUrl(sp.getString("userHeadImgUrl", ""));
		bean.setNickName(sp.getString("nickName", ""));
		bean.setToUserId(toUserId);
		bean.setToNickName(toNickName);
		bean.setToImgUrl(toImgUrl);
		bean.setTimeSend(DateTimeUtil.getNowDateTime());
		// Character count as text, e.g. "hello" gives "5".
		bean.setFileSize(content.length() + "");
		// The remaining text columns get empty strings rather than null.
		bean.setTimeLen("");
		bean.setFileData("");
		bean.setTimeStamp("");
		bean.setPrepare1("");
		bean.setPrepare2("");
		try {
			// 未登录时XmppService先排队，登录后发送
			mXmppService.sendMsg(bean);
			// The box is cleared and the list reloaded only when sendMsg returns without throwing;
			// on an exception the text stays in the box for another try.
			edit.setText("");
			loadMsg();
		} catch (Exception e) {
			e.printStackTrace();
			toast("服务繁忙，请稍后再试", ChatMainActivity.this);
		}
	}

	/**
	 * One row layout holds both a received and a sent container. getView shows one and hides the
	 * other, which also resets a recycled row.
	 */
	private class Adapter extends BaseAdapter {
		private Context context;

		private Adapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions, not database ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.chat_lv_item, null);
			}
			ChatMsgBean bean = msgList.get(position);
			TextView time = (TextView) convertView.findViewById(R.id.chat_time);
			View from = convertView.findViewById(R.id.chart_from_container);
			View to = convertView.findViewById(R.id.chart_to_container);
			time.setText(bean.getTimeSend());
			// 1 收到的显示在左边，0 发出的显示在右边
			if (bean.getMsgtype() == 1) {
				from.setVisibility(View.VISIBLE);
				to.setVisibility(View.GONE);
				// Received rows show the sender's head image from imgUrl. Sent rows also read
				// imgUrl, which sendZhitiao fills with the user's own head image.
				ImageLoader.getInstance().displayImage(bean.getImgUrl(),
						(ImageView) convertView.findViewById(R.id.chatfrom_icon), Globals.headOptions);
				((TextView) convertView.findViewById(R.id.chatfrom_content)).setText(bean.getContent());
			} else {
				from.setVisibility(View.GONE);
				to.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(bean.getImgUrl(),
						(ImageView) convertView.findViewById(R.id.chatto_icon), Globals.headOptions);
				((TextView) convertView.findViewById(R.id.chatto_content)).setText(bean.getContent());
			}
			return convertView;
		}
	}

	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stored so that sendZhitiao can hand notes to the running service.
			mXmppService = ((XmppService.XmppBinder) service).getService();
		}
	};

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XmppService.class);
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindXMPPService() {
		try {
			// Unbinding a connection that is not bound throws IllegalArgumentException; here that
			// is only logged.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e("unbindXMPPService", "Service wasn't bound!");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindXMPPService();
	}
}
