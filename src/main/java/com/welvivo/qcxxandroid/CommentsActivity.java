/*
 * Shows the comments on one item identified by the showsId extra, and posts new comments from an
 * input box. commentList sends a paged commentList request whose reply reaches handler, which
 * fills or extends the shared comments array behind one Adapter; the send button sends
 * saveComment, whose reply reaches handlerMsg. After a successful save, handlerMsg reloads page 1,
 * counts the comment in num and, when the commenter is not toUserId, sends a chat message through
 * the bound XmppService. On leaving, num is returned as the "num" extra with result code 101.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.Globals;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/****
 * 状态评论
 * */
public class CommentsActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Single adapter over comments; later pages are appended to the same array, so only page 1 creates
	 * a new adapter.
	 */
	private Adapter adapter;
	/**
	 * Read from the intent extras in onCreate, which needs getExtras() to be non-null; showsId
	 * keys both requests, and toUserId and clickShowsImg go into the chat message.
	 */
	private String showsId,toUserId,clickShowsImg;
	private XListView listView;
	private boolean firstLoad = true;
	/**
	 * 1-based page of the comment list; 1 means the next list response replaces comments instead of
	 * appending.
	 */
	private int page = 1;
	private EditText msg;
	private TextView send;
	private JSONArray comments;
	/**
	 * Count of comments saved in this visit, raised only by handlerMsg and handed back by back and
	 * onBackPressed.
	 */
	private int num =0;
	/**
	 * Sets mXmppService once bound and clears it on disconnect, so it is null until the binding
	 * completes.
	 */
	private ServiceConnection mServiceConnection;
	private XmppService mXmppService;
	/**
	 * Time of the previous onLoad call, shown as the refresh label by the next call.
	 */
	private String date;
	private ThreadUtil threadUtil;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitycomment);
		
		showsId = getIntent().getExtras().getString("showsId");
		toUserId  =  getIntent().getExtras().getString("toUserId");
		clickShowsImg = getIntent().getExtras().getString("clickShowsImg");
		listView = (XListView) findViewById(R.id.list);
		msg = (EditText) findViewById(R.id.msg);
		send = (TextView) findViewById(R.id.send);
		// Tapping the box makes it focusable again, focuses it and opens the soft keyboard.
		msg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				msg.setFocusable(true);
				msg.setFocusableInTouchMode(true);
				msg.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) msg
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(msg, 0);
			}
		});
		
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The trimmed text must be non-empty and at most 100 characters; otherwise a toast
				// is shown and nothing is sent.
				String msgText = msg.getText().toString().trim();
				if(StringUtils.isNotEmpty(msgText))
				{
					if(msgText.length() <=100)
					{
						
							try {
								
								// Uses handlerMsg, not handler, so the save reply is read for
								// returnStr instead of being treated as a comment list.
								threadUtil = new ThreadUtil(handlerMsg);
								String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveComment'}]";
								JSONObject jsonObj = new JSONObject();
								jsonObj.put("primary_id", showsId);
								jsonObj.put("comment_type", "1");
								jsonObj.put("comment_content", msgText);
								jsonObj.put("me_id", sp.getString("userId", ""));
								
								// The comment id comes from a client-side UUID and the time from
								// the local clock.
								jsonObj.put("comment_id", GlobalUtil.getUUID());
								jsonObj.put("comment_time",GlobalUtil.getLocalDate());
								
								jsonObj.put("page", "1");
								jsonObj.put("pageSize", 10);
							
								// The last argument is true, so the call is made with a dialog, as
								// on the first list load.
								threadUtil.doStartWebServicerequestWebService(CommentsActivity.this,new JSONArray().put(jsonObj).toString(), methodStr, true);
								
							} catch (Exception e) {
							}
						}else
							toast("内容长度不能大于100", CommentsActivity.this);
					}
				else
					Toast.makeText(CommentsActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
			
			}
		});
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		// The first page is requested with the dialog shown before the service is bound.
		commentList(true);
		mServiceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mXmppService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mXmppService = ((XmppService.XmppBinder) service).getService();
			}
		};
		// Bound through the application context; onDestroy unbinds it through the same context and
		// ignores the IllegalArgumentException for an unbound service.
		bindXMPPService();
	}
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XmppService.class);
		Log.e("绑定service", getApplicationContext().bindService(mServiceIntent,
				mServiceConnection, Context.BIND_AUTO_CREATE)+"");
	}

	private void unbindXMPPService() {
		try {
			getApplicationContext().unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e("unbindXMPPService", "Service wasn't bound!");
		}
	}
	@Override
	protected void onDestroy() {
		unbindXMPPService();
		super.onDestroy();
	}
	@Override
	public void back(View v){
		Intent intent = new Intent();
		intent.putExtra("num", num);
		setResult(101, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("num", num);
		setResult(101, intent);
		finish();
	}
	
	@SuppressLint("HandlerLeak")
	Handler handlerMsg = new Handler(){
		public void handleMessage(android.os.Message msgData) {
			super.handleMessage(msgData);
			switch (msgData.what) {
			case 1://请求数据成功
				String returnJson =msgData.getData().getString("returnJson");
				try {
					JSONArray data = new JSONArray(returnJson);
					// Only the first element's returnStr is checked; a parse error or a missing
					// key is caught below and ignored silently.
					String returnStr =data.getJSONObject(0).getString("returnStr");
					if("true".equals(returnStr))
					{
						Toast.makeText(CommentsActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
						// Reloads page 1, where the new comment is, and num rises only after the
						// server returns "true".
						page = 1;
						commentList(false);
						num++;
						// No chat message is sent when the commenter is toUserId, so commenting on
						// one's own item notifies nobody.
						if(!sp.getString("userId", "").equals(toUserId)){
							String chatTopic = XmppGlobals.getChatTopic(sp.getString("userId", ""), toUserId);
							ChatMsgBean bean = new ChatMsgBean();
							bean.setMsgtype(0);
							bean.setChatTopic(chatTopic);
							bean.setType(6+"");
							// The content is read from the input box here, before msg.setText("")
							// below clears it, so this order has to stay.
							bean.setContent(msg.getText().toString().trim());
							bean.setFromUserId(sp.getString("userId", ""));
							bean.setImgUrl(sp.getString("userHeadImgUrl", ""));
							bean.setNickName(sp.getString("nickName", ""));
							bean.setToUserId(toUserId);
							bean.setToNickName("");
							bean.setToImgUrl("");
							bean.setTimeSend(DateTimeUtil.getNowDateTime());
							bean.setFileSize("");
							bean.setTimeLen(0+"");
							bean.setFileData("");
							bean.setTimeStamp("");
							bean.setPrepare1(clickShowsImg);
							bean.setPrepare2(showsId);
							try {
								// Any exception from sending, including one while mXmppService is
								// still null, is caught and ignored; the comment is already saved.
								mXmppService.sendMsg(bean);
							} catch (Exception e) {
							}
						}
						msg.setText("");
					}else
						toast("服务繁忙，请稍后再试", CommentsActivity.this);
				} catch (Exception e) {
				}			
				break;
			case 2://请求数据失败
				toast("服务繁忙，请稍后再试", CommentsActivity.this);
				break;
			}		
		
		}
	};
	@Override
	public void onRefresh() {
		// A pull to refresh cancels a pending load-more indicator and restarts from page 1.
		listView.stopLoadMore();
		page = 1;
		commentList(false);
	}

	@SuppressLint("SimpleDateFormat")
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// The first call labels the list with the current time; later calls show the time stored
		// by the call before. Loads at 10:00 and 10:05 both show 10:00, and date becomes 10:05 for
		// the next one.
		if (firstLoad) {
			listView.setRefreshTime(":" + new SimpleDateFormat("yyyy-MM-dd HH:mm")
					.format(new Date()));
			firstLoad = false;
		} else {
			listView.setRefreshTime(":" + date);
		}
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

	}

	@Override
	public void onLoadMore() {
		listView.stopRefresh();
		// The page is advanced before the request is sent; a failed request takes it back.
		page += 1;
		commentList(false);
	}

	/**
	 * Shows each comment row from the JSONArray handed in, which is the activity's comments array,
	 * so appended rows show up without a new adapter.
	 */
	class Adapter extends BaseAdapter {

		private Context context;
		private JSONArray jsonData;

		private Adapter(Context context, JSONArray jsonData) {
			this.context = context;
			this.jsonData = jsonData;
		}

		public int getCount() {
			return jsonData.length();
		}

		/**
		 * Returns null when the position is not a JSONObject, after printing the stack trace.
		 */
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = jsonData.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when no recycled view is given; each view is then filled again for
				// its position.
				convertView = LayoutInflater.from(context).inflate(R.layout.commentlistact,null);
			}
			ImageView headImg = (ImageView) convertView.findViewById(R.id.head_img);
			TextView nickName = (TextView) convertView.findViewById(R.id.nick_name);
			TextView commentTime = (TextView) convertView.findViewById(R.id.comment_time);
			TextView content = (TextView) convertView.findViewById(R.id.content);
			try {
				final String userId =jsonData.getJSONObject(position).getString("meId");
				final String img =jsonData.getJSONObject(position).getJSONObject("userInfo").getString("headImg");
				// The avatar URL is built from serverUrl, the author's meId and headImg, e.g.
				// serverUrl/upload/images/<meId>/<headImg>.jpg.
				ImageLoader.getInstance().displayImage(Globals.serverUrl + "/upload/images/" +userId+"/"+  img + ".jpg", headImg, Globals.headOptions);
				// Tapping the avatar opens MyDetailActivity with the author's meId under "id".
				headImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
						bundle.putString("id", userId);
						Intent intent = new Intent(context,MyDetailActivity.class);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});
				nickName.setText(jsonData.getJSONObject(position).getJSONObject("userInfo").getString("nickName"));
				// Shows the time since commentTime, parsed with the pattern "yyyy-MM-dd HH:mm:ss",
				// instead of the raw timestamp.
				commentTime.setText(DateTimeUtil.getTimeIntervalStr(jsonData.getJSONObject(position).getString("commentTime"), DateTimeUtil.getNowDateTime(), "yyyy-MM-dd HH:mm:ss"));
				content.setText(jsonData.getJSONObject(position).getString("commentContent"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}
	/**
	 * showDialog is only passed on to ThreadUtil; onLoad uses the firstLoad field for the time label.
	 */
	private void commentList(boolean showDialog) {
		threadUtil = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'commentList'}]";
		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("primaryId", showsId);
			jsonObject.put("page", page);
			jsonObject.put("pageSize",10);
			
			jsonParamStr.put(jsonObject);
			
				threadUtil.doStartWebServicerequestWebService(CommentsActivity.this,jsonParamStr.toString(), methodStr, showDialog);
		} catch (Exception e) {
		}}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 正确得到返回值
				// Called on the main thread for each reply, success or failure, for the current
				// value of page.
				listView.setBackgroundColor(getResources().getColor(R.color.white));
				String returnJson = msg.getData().getString("returnJson");
				try {
					// Page 1 starts a new array; later pages append to the one the adapter already
					// holds.
					if(page==1)
						comments =new JSONArray();
					JSONArray jsonArr = new JSONArray(returnJson);

					// An empty reply shows one toast when no adapter exists yet and another when
					// one does; page is not rolled back here.
					if (jsonArr.length() == 0) {
						if (adapter == null)
							toast("暂无评论", CommentsActivity.this.getApplicationContext());
						else
							toast("没有更多内容了", CommentsActivity.this.getApplicationContext());
						onLoad();
					} else {
						for (int n = 0; n < jsonArr.length(); n++) {
							comments.put(jsonArr.getJSONObject(n));
						}
						if (page == 1) {
							adapter = new Adapter(CommentsActivity.this, comments);
							listView.setAdapter(adapter);
						} else {
							// The adapter holds comments itself, so appended rows appear after a
							// notify alone.
							adapter.notifyDataSetChanged();
						}
						onLoad();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// A failed list request stops the indicators and takes back the page onLoadMore advanced.
			case 2:// 请求数据失败
				toast("服务繁忙，请稍后再试", CommentsActivity.this);
				onLoad();
				if (page > 1)
					page -= 1;
				break;
			}
		}
	};

}
