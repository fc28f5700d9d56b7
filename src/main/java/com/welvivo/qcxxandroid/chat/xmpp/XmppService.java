/*
 * Keeps one XMPP login for the user stored in preferences, sends outgoing chat messages, and
 * stores incoming ones with a sound and a notification. connect starts a background login thread.
 * Under the service lock, login either publishes mConnection and flushes waitList, or drops its
 * connection if Loginout ran meanwhile. sendMsg sends at once when logged in and otherwise queues
 * and calls connect; send requeues when the connection has dropped. The shared fields mConnection,
 * connecting, loginTimes and waitList are touched only under the service's monitor.
 */
package com.welvivo.qcxxandroid.chat.xmpp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.welvivo.qcxxandroid.MyZhiTiaoActivity;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.bean.CommonAction;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.chat.NotificationHelper;
import com.welvivo.qcxxandroid.chat.xmpp.smack.MsgInstance;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.DateTimeUtil;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天服务：用首选项里的 userId / pWord 登录 XMPP 服务器，发送消息并保存，接收消息后保存、提示。
 */
public class XmppService extends Service {
	private static final String TAG = "XmppService";

	private final IBinder mBinder = new XmppBinder();
	/** 已登录的连接，未登录时为 null */
	private XMPPTCPConnection mConnection;
	/** 正在后台连接 */
	private boolean connecting = false;
	/** 每次退出登录加一，退出前开始的连接完成后直接断开 */
	private int loginTimes = 0;
	/** 登录完成前要发送的消息 */
	private List<ChatMsgBean> waitList = new ArrayList<ChatMsgBean>();

	public class XmppBinder extends Binder {
		public XmppService getService() {
			return XmppService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		connect();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onCreate and onStartCommand both call connect; its connecting/isConnected check turns
		// the second call into a no-op while a login is pending or done.
		connect();
		// START_STICKY asks the system to recreate the service after it is killed, and the new
		// onStartCommand logs in again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Loginout();
		super.onDestroy();
	}

	/**
	 * 是否已连接并登录
	 */
	public synchronized boolean isConnected() {
		return mConnection != null && mConnection.isConnected()
				&& mConnection.isAuthenticated();
	}

	/**
	 * 首选项里有用户时在后台线程连接并登录
	 */
	private synchronized void connect() {
		if (connecting || isConnected()) {
			return;
		}
		final String userId = BaseActivity.sp.getString("userId", "");
		final String pWord = BaseActivity.sp.getString("pWord", "");
		// Without both a stored user id and password no thread is started and connecting stays
		// false, so a later call can retry.
		if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(pWord)) {
			return;
		}
		connecting = true;
		// Captures the logout counter at start; login compares it with the current value to detect
		// a Loginout that happened during the network work.
		final int times = loginTimes;
		new Thread() {
			@Override
			public void run() {
				login(userId, pWord, times);
			}
		}.start();
	}

	private void login(String userId, String pWord, int times) {
		XMPPTCPConnection connection = null;
		try {
			XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration
					.builder().setHost(XmppGlobals.host)
					.setPort(XmppGlobals.port)
					.setServiceName(XmppGlobals.domain)
					.setUsernameAndPassword(userId, pWord)
					.setSecurityMode(SecurityMode.required).build();
			connection = new XMPPTCPConnection(config);
			connection.addSyncStanzaListener(msgListener,
					StanzaTypeFilter.MESSAGE);
			// The message listener is registered before connecting, so it is in place for every
			// stanza received on this connection.
			connection.connect();
			connection.login();
		} catch (Exception e) {
			Log.e(TAG, "登录聊天服务器失败", e);
			if (connection != null) {
				connection.disconnect();
			}
			connection = null;
		}
		synchronized (this) {
			connecting = false;
			if (connection == null) {
				return;
			}
			if (times != loginTimes) {
				// 连接期间已退出登录
				connection.disconnect();
				return;
			}
			mConnection = connection;
			// 发送登录前排队的消息
			List<ChatMsgBean> list = new ArrayList<ChatMsgBean>(waitList);
			waitList.clear();
			for (ChatMsgBean bean : list) {
				send(bean);
			}
		}
	}

	/**
	 * 发送一条消息给 toUserId，并保存到本地（msgtype 0）。未登录时先排队，登录后发送。
	 */
	public void sendMsg(ChatMsgBean bean) {
		bean.setMsgtype(0);
		synchronized (this) {
			if (isConnected()) {
				send(bean);
			} else {
				waitList.add(bean);
				connect();
			}
		}
		// The local save happens whether the message was sent or queued, so a queued message later
		// dropped by Loginout still stays in the database.
		try {
			DataHelper.getInstance(this).getChatMsgDAO().create(bean);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送多条消息；每张纸条（type 5）记一条 CommonAction
	 */
	public void sendListMsg(List<ChatMsgBean> listBean, Context context) {
		// Each bean goes through sendMsg, so it is sent or queued and saved the same way; a
		// CommonAction row is written for every type "5" bean either way.
		for (ChatMsgBean bean : listBean) {
			sendMsg(bean);
			if ("5".equals(bean.getType())) {
				CommonAction action = new CommonAction();
				action.setMeId(bean.getFromUserId());
				action.setYouId(bean.getToUserId());
				action.setActionTime(DateTimeUtil.getNowDateTime());
				try {
					DataHelper.getInstance(context).getActionDAO().create(action);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private synchronized void send(ChatMsgBean bean) {
		// Addresses the message to toUserId@domain, the same JID form this service logs in with.
		Message message = new Message(bean.getToUserId() + "@"
				+ XmppGlobals.domain, Message.Type.chat);
		message.setBody(MsgInstance.getChatMsgBody(bean));
		try {
			mConnection.sendStanza(message);
		} catch (NotConnectedException e) {
			// 连接已断开：重新登录后再发
			mConnection = null;
			waitList.add(bean);
			connect();
		}
	}

	/**
	 * 退出登录：断开连接
	 */
	public void Loginout() {
		XMPPTCPConnection connection;
		synchronized (this) {
			// Bumping loginTimes makes any login still in flight discard its connection; clearing
			// waitList drops queued messages that were never sent.
			loginTimes++;
			waitList.clear();
			connection = mConnection;
			mConnection = null;
		}
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * 收到消息：保存为未读，播放提示音并通知
	 */
	private StanzaListener msgListener = new StanzaListener() {
		@Override
		public void processPacket(Stanza packet) {
			Message message = (Message) packet;
			// Stanzas without a body are ignored, as are bodies that MsgInstance cannot turn into
			// a bean.
			if (message.getBody() == null) {
				return;
			}
			ChatMsgBean bean = MsgInstance.getChatMsgBean(message.getBody(), 1);
			if (bean == null) {
				return;
			}
			bean.setIsReaded(0);
			try {
				DataHelper.getInstance(XmppService.this).getChatMsgDAO()
						.create(bean);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				PlayMsgToast.StartAudio(XmppService.this, R.raw.notice);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Paper notes ("5") notify only when the zhiTiaoFlag setting is on, defaulting to
			// true; other messages always notify, with a fixed text when the content is empty.
			if ("5".equals(bean.getType())) {
				boolean zhiTiaoFlag = getSharedPreferences("settingFile",
						Context.MODE_PRIVATE).getBoolean("zhiTiaoFlag", true);
				if (zhiTiaoFlag) {
					new NotificationHelper(XmppService.this,
							MyZhiTiaoActivity.class, R.drawable.logo,
							NotificationHelper.Notify_Type_SIMPLE).start(
							bean.getNickName() + "给你递了一张纸条",
							bean.getNickName(), bean.getContent());
				}
			} else {
				new NotificationHelper(XmppService.this,
						MyZhiTiaoActivity.class, R.drawable.logo,
						NotificationHelper.Notify_Type_SIMPLE).start(
						bean.getNickName() + "给你发来一条消息", bean.getNickName(),
						StringUtils.isEmpty(bean.getContent()) ? "赞了你的秀" : bean
								.getContent());
			}
		}
	};
}
