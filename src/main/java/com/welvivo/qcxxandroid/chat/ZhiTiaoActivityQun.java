/*
 * Lets the user write one note and send it to chosen classmates of a class. The classmate list
 * arrives as a JSON array string in the Info extra and fills a checkable grid, and the Banji extra
 * becomes the title. Pressing send checks the text and the selection, then asks the server for its
 * time through ThreadUtil. The reply reaches handler, which builds one ChatMsgBean per allowed
 * receiver and sends the batch through the bound XmppService. A receiver is skipped when the local
 * database shows at least three actions toward them this week and no reply from them in that time.
 */
package com.welvivo.qcxxandroid.chat;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.MyClassotherGridview;
import com.welvivo.qcxxandroid.base.QunGridPicAdapter;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.bean.CommonAction;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.Globals;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

/**
 * 发送群消息
 *
 */
public class ZhiTiaoActivityQun extends BaseActivity {
	private TextView btn_zhitiao_send;// 发送按钮
	private EditText edit_zhitiao_txt;// 纸条内容
	private String myUserId;
	private QunGridPicAdapter adapter;
	private MyClassotherGridview gridview;
	org.json.JSONArray jsonData;// 班级学生信息
	private String jsonarrayStr;// 班级信息
	private TextView titleText;
	/**
	 * Cleared at each send in sendZhitiao and filled in handler; it is the batch passed to
	 * sendListMsg.
	 */
	List<ChatMsgBean> listBean = new ArrayList<ChatMsgBean>();
	private String banji;
	/**
	 * Set only while the service is bound: null before onServiceConnected and again after a
	 * disconnect.
	 */
	public XmppService mXmppService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhitiaoqun);
		btn_zhitiao_send = (TextView) findViewById(R.id.btn_zhitiao_send);
		edit_zhitiao_txt = (EditText) findViewById(R.id.edit_zhitiao_txt);
		gridview = (MyClassotherGridview) findViewById(R.id.qun_grdview);
		titleText = (TextView) findViewById(R.id.txt_id);

		// Binding is asynchronous, so mXmppService can still be null for a moment after onCreate.
		bindXMPPService();

		banji = getIntent().getStringExtra("Banji");
		jsonarrayStr = getIntent().getStringExtra("Info");
		try {
			// Each classmate object is read later through its userInfo object for userId, nickName
			// and headImg.
			jsonData = new org.json.JSONArray(jsonarrayStr);
			adapter = new QunGridPicAdapter(ZhiTiaoActivityQun.this, jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Falls back to an empty string when no userId is stored.
		myUserId = sp.getString("userId", "");

		titleText.setText(banji);

		gridview.setAdapter(adapter);

		btn_zhitiao_send.setOnClickListener(new View.OnClickListener() {// 发送纸条

					@Override
					public void onClick(View v) {
						// Only an empty text is stopped here; sendZhitiao checks the text again
						// and also checks the selection.
						if (edit_zhitiao_txt.getText().toString().equals("")) {
							toast("纸条信息不能为空！", ZhiTiaoActivityQun.this);
						} else {
							sendZhitiao();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Case 1 handles the getServerTime reply: returnJson is parsed as an array whose first
			// object holds serverTime.
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				JSONArray jsonArr = JSONArray.fromObject(returnJson);
				JSONObject timeReply = jsonArr.getJSONObject(0);

				// The checked set and the text are read again at reply time, so changes made while
				// waiting are the ones sent.
				List<org.json.JSONObject> mList = adapter.getCheckedData();
				String content = edit_zhitiao_txt.getText().toString();// 内容
				StringBuffer sbName = new StringBuffer();

				// For each checked classmate, either queue a ChatMsgBean or, when noReply ends
				// true, add the nickname to the refused list.
				for (int i = 0; i < mList.size(); i++) {
					try {
						org.json.JSONObject classmate = mList.get(i);
						ChatMsgBean bean = new ChatMsgBean();
						String toUserid = classmate.getJSONObject("userInfo")
								.getString("userId");

						// true: 本周已发过至少3次且对方未回复，不再发送
						boolean noReply = false;
						Dao<CommonAction, Integer> actionDao = DataHelper
								.getInstance(ZhiTiaoActivityQun.this)
								.getActionDAO();
						QueryBuilder<CommonAction, Integer> builder = actionDao
								.queryBuilder();
						try {
							Where<CommonAction, Integer> where = builder.where();
							where.gt("actionTime",
									DateTimeUtil.getCurrentMonday()).and()
									.lt("actionTime",
											DateTimeUtil.getCurrentSunday())
									.and().eq("meId", myUserId).and()
									.eq("youId", toUserid);
							// With fewer than three CommonAction rows for this pair in the range,
							// the note is sent. At three or more, noReply becomes true only if the
							// receiver sent no ChatMsgBean back in the same range. Example: 3
							// actions and 0 replies means skipped; 3 actions and 1 reply means
							// sent.
							if (builder.countOf() < 3)
								noReply = false;
							else {
								Dao<ChatMsgBean, Integer> dao = DataHelper
										.getInstance(ZhiTiaoActivityQun.this)
										.getChatMsgDAO();
								dao.queryBuilder();
								QueryBuilder<ChatMsgBean, Integer> pqb = dao
										.queryBuilder();
								Where<ChatMsgBean, Integer> pwhere = pqb
										.where();
								pwhere.gt("timeSend",
										DateTimeUtil.getCurrentMonday()).and()
										.lt("timeSend",
												DateTimeUtil.getCurrentSunday())
										.and().eq("fromUserId", toUserid).and()
										.eq("toUserId", myUserId);
								if (pqb.countOf() == 0)
									noReply = true;
							}
						} catch (SQLException e) {
							// A query error leaves noReply false, so the note is still queued.
							e.printStackTrace();
						}
						// Each refused name is added with a leading 、, which replaceFirst strips
						// below. Example: A and B give 、A、B, shown as A、B.
						if (noReply) {
							sbName.append("、"
									+ classmate.getJSONObject("userInfo")
											.getString("nickName"));
						} else {
							String chatTopic = XmppGlobals.getChatTopic(
									myUserId, toUserid);// 聊天主题
							String type = "5";// 直条类型
							bean.setMsgtype(0);
							bean.setChatTopic(chatTopic);
							bean.setType(type);
							bean.setContent(content);
							bean.setFromUserId(myUserId);
							bean.setImgUrl(sp.getString("userHeadImgUrl", ""));
							bean.setNickName(sp.getString("nickName", ""));
							bean.setToNickName(classmate
									.getJSONObject("userInfo").getString(
											"nickName"));
							// 图片全路径
							String headImg = classmate
									.getJSONObject("userInfo").getString(
											"headImg");
							// Example: userId 12 and headImg abc give
							// serverUrl/upload/images/12/abc.jpg.
							String toImgUrl = Globals.serverUrl + "/upload/images/"
									+ toUserid + "/" + headImg + ".jpg";
							bean.setToUserId(toUserid);
							bean.setToImgUrl(toImgUrl);
							// Every bean in the batch gets the same server time from the reply,
							// not the device clock.
							bean.setTimeSend(timeReply.getString("serverTime"));// 获取服务器当前时间
							// fileSize carries the text length as a string, e.g. "5" for a
							// five-character note.
							bean.setFileSize(content.length() + "");
							listBean.add(bean);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				if (StringUtils.isNotEmpty(sbName.toString())) {
					String namestr = sbName.toString().replaceFirst("、", "");
					toast("由于对方未给予回复，"
							+ namestr
							+ "不能接收到您的纸条", ZhiTiaoActivityQun.this);
				}
				// When every receiver was refused or failed, nothing is sent and the screen stays
				// open.
				if (listBean.isEmpty())
					break;

				try {
					// On success the text box is cleared and the activity closes; when not
					// connected the beans stay in listBean until the next send clears them.
					if (mXmppService.isConnected()) {
						mXmppService.sendListMsg(listBean,
								ZhiTiaoActivityQun.this);
						Toast.makeText(ZhiTiaoActivityQun.this, "递纸条成功！", 1000)
								.show();
						edit_zhitiao_txt.setText("");
						ZhiTiaoActivityQun.this.finish();
					} else {
						Toast.makeText(ZhiTiaoActivityQun.this, "服务繁忙，请稍后再试",
								1000).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ZhiTiaoActivityQun.this, "服务繁忙，请稍后再试", 1000)
							.show();
					return;
				}
				break;
			}

		}

	};

	/**
	 * Starts a send: it checks the text, clears the previous batch, requires at least one checked
	 * classmate, then asks the server for its time. The send itself goes on in handler case 1.
	 */
	private void sendZhitiao() {
		String content = edit_zhitiao_txt.getText().toString();// 内容
		if (content == null || content.equals("")) {
			toast("纸条内容不能为空！", ZhiTiaoActivityQun.this);
			return;
		}
		listBean.clear();
		List<org.json.JSONObject> mList = adapter.getCheckedData();
		if (null == mList || mList.size() == 0) {
			toast("请选择接收的同学！", ZhiTiaoActivityQun.this);
			return;
		}
		ThreadUtil thread = new ThreadUtil(handler);
		// The string names the server-side bean and method to call; ThreadUtil is given handler,
		// whose case 1 reads the reply.
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'getServerTime'}]";
		thread.doStartWebServicerequestWebService(ZhiTiaoActivityQun.this,
				null, methodStr, false);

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

	/**
	 * unbindService throws IllegalArgumentException when the connection was never bound, which is
	 * logged instead of crashing onDestroy.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e("unbindXMPPService", "Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XmppService.class);
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindXMPPService();
	}
}
