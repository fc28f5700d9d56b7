/*
 * Loads the signed-in user's classes from a web service and shows each class as a row with a
 * follow counter, a like counter, a member grid and a note button, and can send one note to all
 * members of a class over XMPP. onCreate calls init, which starts a ThreadUtil request whose reply
 * reaches myhanlder; a what of 1 fills the header and installs a new Adapter, and a what of 2
 * shows a busy toast. The Adapter flips follow and like states on the screen at once and reports
 * each change through another ThreadUtil request. sendZhitiao and the send button share the mList
 * and content fields, so a member list must be handed to sendZhitiao before the button can send.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.GridPicAdapter;
import com.welvivo.qcxxandroid.base.MailAdapter;
import com.welvivo.qcxxandroid.base.MyClassotherGridview;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.chat.ZhiTiaoActivityQun;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearActivity extends BaseActivity implements
		MailAdapter.IZhiTiaoMsg {

	private ThreadUtil thread;

	private Adapter adpter;
	private ListView list;
	private TextView name;
	public XmppService mXmppService;
	private LinearLayout zhitiao_layout;
	private TextView btn_zhitiao_send;
	private EditText edit_zhitiao_txt;

	/**
	 * Created as an activity field, so it is tied to the main looper and can touch views. It only
	 * acts on what values 1 and 2, which are the codes it expects from ThreadUtil.
	 */
	@SuppressLint("HandlerLeak")
	Handler myhanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// webserver
			case 1:
				// The reply must be a JSON array whose element 0 holds schoolName, profName and a
				// userClassList object that maps row keys to member arrays. Any other elements are
				// ignored.
				String returnJson = msg.getData().getString("returnJson");

				try {
					JSONArray array = new JSONArray(returnJson);
					JSONObject jo = array.getJSONObject(0);

					JSONObject userClassList = jo.getJSONObject("userClassList");

					name = (TextView) findViewById(R.id.className);
					// The header joins the school name, the profession name with a fixed
					// placeholder word removed, the stored intake year and a suffix.
					name.setText(jo.getString("schoolName")
							+ jo.getString("profName").replace("临时专业", "")
							+ sp.getString("myinSchool", "") + "级");

					// A new adapter is built on every reply, so after onRestart the rows show the
					// server's counts again and any local toggle edits are dropped.
					adpter = new Adapter(NearActivity.this, userClassList,
							NearActivity.this);
					list.setAdapter(adpter);
				} catch (JSONException e) {
					// On a parse failure the header and the previous adapter stay as they were.
					e.printStackTrace();
				}
				break;
			case 2:
				toast("服务繁忙，请稍后再试", NearActivity.this);
				break;

			default:
				break;
			}
		}
	};
	boolean c = false;
	// XMPP连接成功
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mXmppService = null;
		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			mXmppService = ((XmppService.XmppBinder) service).getService();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activtiy_near);

		list = (ListView) findViewById(R.id.list);
		zhitiao_layout = (LinearLayout) findViewById(R.id.zhitiao_layout);
		edit_zhitiao_txt = (EditText) findViewById(R.id.edit_zhitiao_txt);
		btn_zhitiao_send = (TextView) findViewById(R.id.btn_zhitiao_send);

		// The first load shows a progress dialog, while reloads from onRestart run without one.
		init(true);
		btn_zhitiao_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				content = edit_zhitiao_txt.getText().toString().trim();
				// mList stays null until some caller has passed a member list to sendZhitiao, so
				// until then the button only shows the empty-content toast.
				if (mList == null || content.equals("")) {
					Toast.makeText(NearActivity.this, "纸条内容不能为空！", 2000).show();
				} else {
					sendZhitiao(mList, content, true);
				}
			}
		});
		// Binding starts after the views are set up, but the connection arrives later, so a send
		// made before that has no service to use.
		bindXMPPService();
	}

	/**
	 * Builds a one-element parameter array from values held in sp; a missing preference goes in as
	 * an empty string. Each call makes a fresh ThreadUtil bound to myhanlder.
	 */
	private void init(boolean showDialog) {
		thread = new ThreadUtil(myhanlder);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'listOfClass'}]";
		JSONArray jsonParamStr = new JSONArray();
		JSONObject param = new JSONObject();
		try {
			param.put("userId", sp.getString("userId", ""));
			param.put("flag", 0);
			param.put("inSchool", sp.getString("myinSchool", ""));
			param.put("classes", sp.getString("classes", ""));
			param.put("prof", sp.getString("myprof", ""));
			jsonParamStr.put(param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		thread.doStartWebServicerequestWebService(this,
				jsonParamStr.toString(), methodStr, showDialog);
	}

	@Override
	protected void onRestart() {
		// Reloads the class list each time the activity comes back from stopped.
		init(false);
		super.onRestart();
	}

	private void unbindXMPPService() {
		try {
			// unbindService throws IllegalArgumentException if the connection was never bound; the
			// catch turns that into a log line.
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

	@Override
	public void sendZhitiao(List<JSONObject> mList, String content, boolean flag) {
		String fromUserId;
		// The sender id is the phone number stored under "qcxx", not the userId used for the web
		// requests.
		fromUserId = getSharedPreferences("qcxx", NearActivity.MODE_PRIVATE)
				.getString("phoneNum", "");
		List<ChatMsgBean> listBean = new ArrayList<ChatMsgBean>();
		// For a null or empty list it shows a toast and returns, and the mList field keeps its
		// earlier value.
		if (mList == null || mList.size() == 0) {
			Toast.makeText(NearActivity.this, "当前班级没有成员！", 3000).show();
		} else {
			// Stored so the send button can reuse the same members later.
			this.mList = mList;
			// 得到InputMethodManager的实例
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (flag) {
				for (int i = 0; i < mList.size(); i++) {
					try {
						// A member without userInfo, phoneNum or nickName throws inside this try
						// and is skipped; the other members are still added.
						JSONObject jsonobj = mList.get(i);
						ChatMsgBean bean = new ChatMsgBean();
						String toUserid = "",chatTopic,type,nickName,timeSend;
						toUserid = jsonobj.getJSONObject("userInfo").getString(
								"phoneNum");
						// Each recipient gets its own topic: "zt" in front of the topic
						// XmppGlobals derives from the sender and recipient ids.
						chatTopic = "zt"
								+ XmppGlobals.getChatTopic(fromUserId, toUserid);
						type = "5";
						nickName = jsonobj.getJSONObject("userInfo").getString(
								"nickName");
						timeSend = GlobalUtil.getLocalDate();

						bean.setMsgtype(0);
						bean.setChatTopic(chatTopic);
						bean.setType(type);
						bean.setToUserId(toUserid);
						bean.setContent(content);
						bean.setFromUserId(fromUserId);
						bean.setImgUrl("");
						bean.setNickName(nickName);
						bean.setTimeSend(timeSend);
						// The size field holds the character count of the note, so "hello" gives
						// "5".
						bean.setFileSize("" + content.length());
						bean.setTimeLen("");
						bean.setFileData("");
						bean.setTimeStamp("");
						bean.setPrepare1("");
						bean.setPrepare2("");

						listBean.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					// If the service is not bound, this call throws and the catch shows the
					// failure toast while keeping the panel open.
					mXmppService.sendListMsg(listBean, getApplicationContext());
					Toast.makeText(this, "递纸条成功！", 1000).show();
					edit_zhitiao_txt.setText("");
					zhitiao_layout.setVisibility(View.GONE);
				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(this, "递纸条失败！", 1000).show();
					zhitiao_layout.setVisibility(View.VISIBLE);

				}
				// The keyboard is hidden after both success and failure.
				imm.hideSoftInputFromWindow(edit_zhitiao_txt.getWindowToken(), 0); // 隐藏键盘
			} else {
				// Each call with flag false flips the panel. Opening it also gives focus to the
				// text box.
				if (zhitiao_layout.getVisibility() == View.GONE) {
					zhitiao_layout.setVisibility(View.VISIBLE);
					edit_zhitiao_txt.setFocusable(true);
					edit_zhitiao_txt.setFocusableInTouchMode(true);
					edit_zhitiao_txt.requestFocus();
				} else {
					zhitiao_layout.setVisibility(View.GONE);
				}
				// Toggles the keyboard to match the panel opening or closing.
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				this.content = content;
			}

		}
	}

	/**
	 * content and mList carry state between sendZhitiao and the send button.
	 */
	String content = "";
	List<JSONObject> mList = null;

	/** 创建ListAdapter */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	class Adapter extends BaseAdapter {

		private ThreadUtil threadUtil;
		/**
		 * Both key lists start out equal. Toggles rewrite entries in list, while srcList keeps the
		 * original key needed to look up the member array in userClassList.
		 */
		List<JSONObject> mClassesPhone = new ArrayList<JSONObject>();

		/**
		 * It defines no handleMessage, so the replies to follow and like requests are ignored and
		 * the screen keeps its local update.
		 */
		@SuppressLint("HandlerLeak")
		Handler handlerGuanZhu = new Handler() {

		};
		MailAdapter.IZhiTiaoMsg ZhitiaoService;
		private Activity context;
		private JSONObject userClassList;
		private List<String> srcList;
		/**
		 * Each key is comma separated: class name, follow count, like count, followed flag, liked
		 * flag, where "1" means on.
		 */
		private List<String> list;

		private Adapter(Activity context, JSONObject userClassList,
				MailAdapter.IZhiTiaoMsg ZhitiaoService) {
			this.context = context;
			this.userClassList = userClassList;
			this.ZhitiaoService = ZhitiaoService;
			// Rows follow the key order of userClassList, and the same position indexes both
			// lists.
			Iterator<String> iter = userClassList.keys();

			list = new ArrayList<String>();
			srcList = new ArrayList<String>();
			while (iter.hasNext()) {
				String key = iter.next();
				list.add(key);
				srcList.add(key);
			}

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than any row data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int posit, View convertView, ViewGroup parent) {

			// A new view is inflated for every call and convertView is ignored, so each row gets
			// new listeners.
			View view1 = LayoutInflater.from(context).inflate(
					R.layout.itemhomeactivity, null);

			MyClassotherGridview grdview = (MyClassotherGridview) view1
					.findViewById(R.id.grdview);

			TextView txtadd = (TextView) view1.findViewById(R.id.txtadd);
			txtadd.setVisibility(View.GONE);
			TextView txt = (TextView) view1.findViewById(R.id.txt);
			TextView txt1 = (TextView) view1.findViewById(R.id.txt1);
			TextView txt2 = (TextView) view1.findViewById(R.id.txt2);
			TextView txt3 = (TextView) view1.findViewById(R.id.txt3);

			// The key must have at least five comma-separated fields, or reading the fields throws
			// ArrayIndexOutOfBoundsException.
			String[] arr = list.get(posit).split(",");
			txt.setText(arr[0]);
			txt1.setText(arr[1] + "");
			txt2.setText(arr[2] + "");
			if (arr[3].equals("1")) {
				txt1.setCompoundDrawablesRelativeWithIntrinsicBounds(context
						.getResources().getDrawable(R.drawable.gz2), null,
						null, null);
				txt1.setTextColor(context.getResources()
						.getColor(R.color.greener));
			} else {
				txt1.setCompoundDrawablesRelativeWithIntrinsicBounds(context
						.getResources().getDrawable(R.drawable.gz), null, null,
						null);
				txt1.setTextColor(context.getResources().getColor(
						R.color.gray_font));
			}
			if (arr[4].equals("1")) {

				txt2.setCompoundDrawablesRelativeWithIntrinsicBounds(context
						.getResources().getDrawable(R.drawable.img_zan2), null,
						null, null);
				txt2.setTextColor(context.getResources()
						.getColor(R.color.greener));
			} else {
				txt2.setCompoundDrawablesRelativeWithIntrinsicBounds(context
						.getResources().getDrawable(R.drawable.img_zan), null,
						null, null);
				txt2.setTextColor(context.getResources().getColor(
						R.color.gray_font));
			}

			JSONArray jsonarray = null;
			try {
				// The lookup uses srcList because entries in list are rewritten by toggles. If the
				// array is missing, the grid stays empty and the note button later reports no
				// members.
				jsonarray = userClassList.getJSONArray(srcList.get(posit));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonarray != null) {
				GridPicAdapter gridPicAdapter = new GridPicAdapter(context,
						jsonarray);
				grdview.setAdapter(gridPicAdapter);
			}
			txt1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView view = (TextView) v;
					// The member array supplies the profession, year and class of its first member
					// to build the id.
					String banji = srcList.get(posit);
					String inSchool = "";
					String prof = "";
					String classes = "";
					String onlyId = "";
					try {
						inSchool = userClassList.getJSONArray(banji).getJSONObject(0)
								.getString("inSchool");
						prof = userClassList.getJSONArray(banji).getJSONObject(0)
								.getString("prof");
						classes = userClassList.getJSONArray(banji).getJSONObject(0)
								.getString("classes");
						// The id is profession, year and class joined with nothing between them.
						// If any lookup fails, nothing is sent and the label stays.
						onlyId = prof + inSchool + classes;
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "关注失败！", 2000).show();
						return;
					}

					// The state is read from list at tap time, not from the arr captured at bind
					// time, so taps alternate. For example, "A,10,3,0,1" becomes "A,11,3,1,1"
					// after one tap and goes back to a count of 10 after the next.
					if (list.get(posit).split(",")[3].equals("1")) {
						// true为关注，false为取消关注
						gzFunction(onlyId, false);
						view.setCompoundDrawablesRelativeWithIntrinsicBounds(
								context.getResources().getDrawable(
										R.drawable.gz), null, null, null);
						view.setTextColor(context.getResources().getColor(
								R.color.gray_font));
						// The count is read back from the label, so text that is not a number
						// throws NumberFormatException.
						int count = Integer.parseInt(view.getText().toString()) - 1;
						view.setText(count + "");

						String[] arr = list.get(posit).split(",");
						list.set(posit, arr[0] + "," + view.getText().toString()
								+ "," + arr[2] + "," + "0" + "," + arr[4]);
					} else {
						// true为关注
						gzFunction(onlyId, true);
						view.setCompoundDrawablesRelativeWithIntrinsicBounds(
								context.getResources().getDrawable(
										R.drawable.gz2), null, null, null);
						view.setTextColor(context.getResources().getColor(
								R.color.greener));
						int count = Integer.parseInt(view.getText().toString()) + 1;
						view.setText(count + "");

						String[] arr = list.get(posit).split(",");
						list.set(posit, arr[0] + "," + view.getText().toString()
								+ "," + arr[2] + "," + "1" + "," + arr[4]);
					}
				}
			});
			txt2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView view = (TextView) v;
					String banji = srcList.get(posit);
					String inSchool = "";
					String prof = "";
					String classes = "";
					String onlyId = "";
					try {
						inSchool = userClassList.getJSONArray(banji).getJSONObject(0)
								.getString("inSchool");
						prof = userClassList.getJSONArray(banji).getJSONObject(0)
								.getString("prof");
						classes = userClassList.getJSONArray(banji).getJSONObject(0)
								.getString("classes");
						onlyId = prof + inSchool + classes;
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "点赞失败！", 2000).show();
						return;
					}

					// The like toggle works the same way on fields 2 and 4. For example,
					// "A,10,3,0,1" becomes "A,10,2,0,0" after one tap.
					if (list.get(posit).split(",")[4].equals("1")) {
						zanFunction(onlyId, false);
						view.setCompoundDrawablesRelativeWithIntrinsicBounds(
								context.getResources().getDrawable(
										R.drawable.img_zan), null, null, null);
						view.setTextColor(context.getResources().getColor(
								R.color.gray_font));
						int count = Integer.parseInt(view.getText().toString()) - 1;
						view.setText(count + "");

						String[] arr = list.get(posit).split(",");
						list.set(posit, arr[0] + "," + arr[1] + ","
								+ view.getText().toString() + "," + arr[3] + ","
								+ "0");
					} else {
						zanFunction(onlyId, true);
						view.setCompoundDrawablesRelativeWithIntrinsicBounds(
								context.getResources().getDrawable(
										R.drawable.img_zan2), null, null, null);
						view.setTextColor(context.getResources().getColor(
								R.color.greener));
						int count = Integer.parseInt(view.getText().toString()) + 1;
						view.setText(count + "");

						String[] arr = list.get(posit).split(",");
						list.set(posit, arr[0] + "," + arr[1] + ","
								+ view.getText().toString() + "," + arr[3] + ","
								+ "1");
					}
				}
			});
			// The listener gets the display name and the member array as they were when the row
			// was built.
			txt3.setOnClickListener(new NearActivity.Adapter.MyZhiTiaoOnClickListener(
					arr[0], jsonarray));
			return view1;
		}

		private class MyZhiTiaoOnClickListener implements OnClickListener {
			String banji;
			JSONArray jsonarray;

			public MyZhiTiaoOnClickListener(String banji, JSONArray jsonarray) {
				this.banji = banji;
				this.jsonarray = jsonarray;
			}

			@Override
			public void onClick(View arg0) {
				// A null array means the lookup failed; an empty array means the class has no
				// members.
				if (jsonarray == null || jsonarray.length() == 0) {
					Toast.makeText(context, "该班级没有成员，无法递送纸条！", 2000).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(context, ZhiTiaoActivityQun.class);
					intent.putExtra("Banji", banji);
					// The members are passed as a JSON string extra, and the note is written in
					// ZhiTiaoActivityQun.
					intent.putExtra("Info", jsonarray.toString());
					startActivity(intent);
				}
			}

		}

		// 关注
		private void gzFunction(String onlyId, boolean isZan) {
			// The parameter string is built by joining strings. action_type is 1 here, me_id goes
			// in unquoted, and isZan is the word true or false inside quotes.
			threadUtil = new ThreadUtil(handlerGuanZhu);
			SharedPreferences sp = context.getSharedPreferences("qcxx",
					context.MODE_PRIVATE);
			String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonAction'}]";
			// 调用接口需要传的参数
			String jsonParamStr = "[{'primary_id':'" + onlyId
					+ "','action_type':1," + "'me_id':"
					+ sp.getString("userId", "") + ",'your_id':'-1','isZan':'"
					+ isZan + "'}]";
			// No dialog is shown, and the reply goes to handlerGuanZhu.
			threadUtil.doStartWebServicerequestWebService(context,
					jsonParamStr, methodStr, false);
		}

		// 赞
		private void zanFunction(String onlyId, boolean isZan) {
			// Same request as gzFunction, except that action_type is 2.
			threadUtil = new ThreadUtil(handlerGuanZhu);
			SharedPreferences sp = context.getSharedPreferences("qcxx",
					context.MODE_PRIVATE);
			String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonAction'}]";
			// 调用接口需要传的参数
			String jsonParamStr = "[{'primary_id':'" + onlyId
					+ "','action_type':2," + "'me_id':"
					+ sp.getString("userId", "") + ",'your_id':'-1','isZan':'"
					+ isZan + "'}]";
			threadUtil.doStartWebServicerequestWebService(context,
					jsonParamStr, methodStr, false);
		}
	}
}
