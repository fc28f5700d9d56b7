/*
 * Shows a compose screen for a paper note (message type "5") to one user named by the launching
 * intent's extras, and sends it through the bound XmppService. onCreate fills the header from the
 * extras, wires the send button and starts binding. The binder callback stores the service in
 * mXmppService, sendZhitiao uses it, and onDestroy unbinds. The service saves and queues the note
 * itself, so a successful call closes the screen even while the chat connection is still logging
 * in.
 */
package com.welvivo.qcxxandroid.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.Globals;

/**
 * 给一个人递纸条。extras: toUserId, toNickName, toImgUrl
 */
public class ZhiTiaoActivitySend extends BaseActivity {
	private TextView btn_zhitiao_send;// 发送按钮
	private EditText edit_zhitiao_txt;// 纸条内容
	private String toUserId, toNickName, toImgUrl;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; it stays null until the
	 * asynchronous bind completes, so a send before that throws into the catch in sendZhitiao.
	 */
	public XmppService mXmppService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhitiaosend);
		toUserId = getIntent().getStringExtra("toUserId");
		toNickName = getIntent().getStringExtra("toNickName");
		toImgUrl = getIntent().getStringExtra("toImgUrl");
		((TextView) findViewById(R.id.txt_name)).setText("给 " + toNickName + " 递纸条");
		ImageLoader.getInstance().displayImage(toImgUrl, (ImageView) findViewById(R.id.headImg), Globals.headOptions);
		btn_zhitiao_send = (TextView) findViewById(R.id.btn_zhitiao_send);
		edit_zhitiao_txt = (EditText) findViewById(R.id.edit_zhitiao_txt);
		btn_zhitiao_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendZhitiao();
			}
		});
		bindXMPPService();
	}

	private void sendZhitiao() {
		String content = edit_zhitiao_txt.getText().toString().trim();
		// Content is trimmed first, so whitespace-only input also gets the empty-content toast and
		// nothing is sent.
		if (content.equals("")) {
			toast("纸条内容不能为空！", ZhiTiaoActivitySend.this);
			return;
		}
		String myUserId = sp.getString("userId", "");
		ChatMsgBean bean = new ChatMsgBean();
		bean.setMsgtype(0);
		// Both ends go through getChatTopic, which orders the two ids, so sender and receiver
		// store the note under the same topic.
		bean.setChatTopic(XmppGlobals.getChatTopic(myUserId, toUserId));
		bean.setType("5");// 直条类型
		bean.setContent(content);
		bean.setFromUserId(myUserId);
		bean.setImgUrl(sp.getString("userHeadImgUrl", ""));
		bean.setNickName(sp.getString("nickName", ""));
		bean.setToUserId(toUserId);
		bean.setToNickName(toNickName);
		bean.setToImgUrl(toImgUrl);
		bean.setTimeSend(DateTimeUtil.getNowDateTime());
		// Records the note's character count as a string, e.g. a 12-character note stores "12".
		bean.setFileSize(content.length() + "");
		bean.setTimeLen("");
		bean.setFileData("");
		bean.setTimeStamp("");
		bean.setPrepare1("");
		bean.setPrepare2("");
		try {
			// 未登录时XmppService先排队，登录后发送
			mXmppService.sendMsg(bean);
			toast("递纸条成功！", ZhiTiaoActivitySend.this);
			// Closing the screen only on success leaves the typed text in place for a retry after
			// the busy toast.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			toast("服务繁忙，请稍后再试", ZhiTiaoActivitySend.this);
		}
	}

	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppService = ((XmppService.XmppBinder) service).getService();
		}
	};

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XmppService.class);
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindXMPPService() {
		try {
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
