/*
 * Shows one user's posts as a paged pull-to-refresh list under a profile header, and lets the
 * signed-in user like, comment on, message about, share and delete posts. onCreate reads the
 * profile from intent extras, binds the chat service and asks for page 1. listOfShows sends a
 * paged web-service call, and its reply reaches handler, which rebuilds or extends the shared
 * shows array that the inner Adapter draws. Row clicks store clickPosition and clickShowsId before
 * opening other screens, and onActivityResult uses them to patch comment counts or delete a post.
 * A like goes through topFunction, and a successful reply may send a chat message through the
 * bound service.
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
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.BigImageView;
import com.welvivo.qcxxandroid.base.GridHeadImgAdapter;
import com.welvivo.qcxxandroid.base.NewDialog;
import com.welvivo.qcxxandroid.base.PicPagerAdapter;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.chat.ZhiTiaoActivitySend;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.Globals;
import com.welvivo.qcxxandroid.util.ScreenUtils;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The activity is also its own list listener. A pull resets page to 1 and a load-more raises it,
 * and both then call listOfShows.
 */
public class MyShowListActivity extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * Shared by pubShow and several row click handlers. It is never replaced, so extras put on it
	 * for one launch are still on it for later launches.
	 */
	private Intent intent = new Intent();
	/**
	 * Shared bundle that the image and comment click handlers fill before attaching it to the
	 * shared intent.
	 */
	private Bundle bundle = new Bundle();
	private TextView back;
	private XListView listView;
	private ThreadUtil threadUtil;
	/**
	 * One-based page number sent to the server. A failed load-more rolls it back by one, and it
	 * never goes below 1.
	 */
	private int page = 1;
	/**
	 * True until the first onLoad runs. It selects which timestamp onLoad shows.
	 */
	private boolean firstLoad = true;
	/**
	 * Rows behind the adapter. When the viewed id is the signed-in user, index 0 holds a
	 * placeholder object {"itemType":1} instead of a post.
	 */
	private JSONArray shows;
	private Adapter adapter;
	private ImageView headImg;
	private TextView nickName;
	private TextView sign;
	private TextView schoolName;
	/**
	 * Id of the user whose posts are listed. Comparing it with the stored userId decides whether
	 * this is the user's own space.
	 */
	private String id;
	/**
	 * Row index recorded by a click just before another screen opens. onActivityResult and the
	 * like handler read it back later.
	 */
	private int clickPosition;
	/**
	 * Post id recorded with clickPosition. The delete request and the like notice use it.
	 */
	private String clickShowsId;
	
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	private XmppService mXmppService;
	
	private ServiceConnection mServiceConnection;
	private LinearLayout msgLin;
	private ImageView msgHead;
	private TextView msgCount;
	private String lastImgUrl;
	
	/**
	 * Time text saved by the previous onLoad. The next onLoad shows it as the last refresh time.
	 */
	private String date;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_show_list_activity);
		msgLin = (LinearLayout)findViewById(R.id.msgLin);
		msgHead = (ImageView)findViewById(R.id.msgHead);
		msgCount = (TextView)findViewById(R.id.msgCount);
		
		// The intent must carry extras with an "id" string. Without them this line throws and the
		// screen never opens.
		id = this.getIntent().getExtras().getString("id");
		back = (TextView) findViewById(R.id.back);
		// Only in the user's own space does the unread banner get counted and become clickable.
		// Any other space only gets a different title text.
		if(!id.equals(sp.getString("userId", ""))) {
			back.setText("秀秀空间");
		} else {
			initMsg();
			msgLin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent.setClass(getApplicationContext(), MyShowMsgListActivity.class);
					startActivity(intent);
				}
			});
		}
		
		listView = (XListView) findViewById(R.id.listView);
		nickName = (TextView) findViewById(R.id.nickName);
		nickName.setText(this.getIntent().getExtras().getString("nickName"));
		schoolName = (TextView) findViewById(R.id.schoolName);
		// The "schoolName" extra must be present because replace is called on it. The literal is
		// removed wherever it appears.
		schoolName.setText(this.getIntent().getExtras().getString("schoolName").replace("临时专业", ""));
		sign = (TextView) findViewById(R.id.sign);
		sign.setText(this.getIntent().getExtras().getString("sign"));
		headImg = (ImageView)findViewById(R.id.head_img);
		// The "headImg" extra is passed to the image loader as a ready URL.
		ImageLoader.getInstance().displayImage( this.getIntent().getExtras().getString("headImg"), headImg, Globals.headOptions );
		headImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				intent.setClass(MyShowListActivity.this, MyDetailActivity.class).putExtras(bundle);
				startActivity(intent);
			}
		});
		listView.setXListViewListener(this);
		// Load-more is on from the start. The first request goes out here, before the service
		// connection below exists, so page 1 may be built while mXmppService is still null.
		listView.setPullLoadEnable(true);
		listOfShows(false);
		
		// Keeps the service reference up to date. Both the adapter and handlerTop read it.
		mServiceConnection = new ServiceConnection() {
			
			public void onServiceDisconnected(ComponentName name) {
				mXmppService = null;
			}
			
			public void onServiceConnected(ComponentName name, IBinder service) {
                mXmppService = ((XmppService.XmppBinder) service).getService();
			}
		};

		// Must follow the assignment above, because the bind call passes mServiceConnection.
		bindXMPPService();	// 绑定XMPPService
	}	
	
	/**
	 * 绑定XMPPService
	 */
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XmppService.class);
		// Binds through the application context, the same context unbindXMPPService uses to
		// unbind. BIND_AUTO_CREATE creates the service if it is not running, and the boolean
		// result is only logged.
		Log.e("绑定service", this.getApplicationContext().bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE)+"");
	}
	
	/**
	 * 解除绑定XMPPService
	 */
	private void unbindXMPPService() {
	    // Unbinds through the application context that bound it. Unbinding a connection that was
	    // never bound throws IllegalArgumentException, which is logged and ignored.
	    try {
	        getApplicationContext().unbindService(mServiceConnection);
	    } catch (IllegalArgumentException e) {
	    	Log.e("unbindXMPPService", "Service wasn't bound!");
	        return;
	    }
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds before the superclass teardown so the connection is released while the activity
		// is still valid.
		unbindXMPPService();
		super.onDestroy();
	}

	/**
	 * Counts local messages addressed to the stored user with msgtype 1, isReaded 0 and type "6".
	 * For example, three matches give the text "3条新消息" and the banner shows the third row's image.
	 * Zero matches hide the banner. A query failure is printed and the banner stays as it was.
	 */
	private void initMsg() {
		Dao<ChatMsgBean, Integer> messageDao = DataHelper.getInstance(this).getChatMsgDAO();
				
		try {
			QueryBuilder<ChatMsgBean, Integer> builder = messageDao.queryBuilder();
			builder.where().eq("toUserId", sp.getString("userId", "")).and().eq("msgtype", 1).and().eq("isReaded", 0).and().eq("type", "6");
			List<ChatMsgBean> list = builder.query();
			msgCount.setText(list.size() + "条新消息");
			if(list.size() > 0) {
				lastImgUrl = list.get(list.size() - 1).getImgUrl();
				ImageLoader.getInstance().displayImage( lastImgUrl, msgHead, Globals.headOptions );
				msgLin.setVisibility(View.VISIBLE);
			} else {
				msgLin.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, whichever id is shown, so the count is read again after returning
		// from other screens.
		initMsg();
	}

	@SuppressLint("SimpleDateFormat")
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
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
	public void onRefresh() {
		// Ends any load-more in progress so the two indicators never run together.
		listView.stopLoadMore();
		page = 1;
		listOfShows(false);
	}

	@Override
	public void onLoadMore() {
		listView.stopRefresh();
		// If this page fails, handler case 2 lowers page again so the next load-more asks for the
		// same page.
		page++;
		listOfShows(false);
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				// The reply must parse as a JSON array of post objects.
				JSONArray jsonArr = net.sf.json.JSONArray.fromObject(returnJson);
				
				listView.setBackgroundColor(getResources().getColor(R.color.bg_color));
				
				// Page 1 throws away the old rows. The adapter built on the old array keeps
				// showing it until it is replaced below.
				if (page == 1) {
					shows = new JSONArray();					
					if (id.equals(sp.getString("userId", ""))) {
						JSONObject json = new JSONObject();
						json.put("itemType", 1);
						shows.add(0, json);
					}
				}
				
				// An empty reply stops the indicators and shows one of two toasts: the first if no
				// adapter has been built yet, the second otherwise. Control still reaches the
				// adapter step below, so on page 1 of one's own space the placeholder row is still
				// shown.
				if(jsonArr.size() == 0) {
					onLoad();
					if (adapter == null) {
						toast("暂无数据", getApplicationContext());
					} else {
						toast("没有更多内容了", getApplicationContext());
					}
				}
				for (int i = 0; i < jsonArr.size(); i++) {
					shows.add(jsonArr.getJSONObject(i));
				}
				// The adapter holds a reference to shows, so later pages only append and notify.
				// Page 1 builds a new adapter around the new array, with the XMPP service as it is
				// at that moment.
				if (page == 1) {
					
					adapter = new Adapter(MyShowListActivity.this, shows, mXmppService);
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				onLoad();
				break;
			case 2:
				toast("服务繁忙，请稍后再试", MyShowListActivity.this);
				onLoad();
				// Rolls back the increment made by onLoadMore. A failed page 1 is left at 1.
				if (page > 1) {
					page--;
				}
				break;
			}
		}
	};
	
	//秀秀列表
	private void listOfShows(boolean showDialog) {
		// A new ThreadUtil bound to handler is made for each request. The call runs without a
		// progress dialog when showDialog is false.
		threadUtil = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean':'listOfShows'}]";
		try {
			net.sf.json.JSONArray jsonParamStr = new net.sf.json.JSONArray();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("myShowUserId", id);
			jsonObject.put("userId", sp.getString("userId", ""));
			jsonObject.put("page", page);
			// Ten posts are asked for per page, together with the viewed id, the stored userId and
			// a fixed orderBy of 0.
			jsonObject.put("pageSize", 10);
			jsonObject.put("orderBy", 0);
			jsonParamStr.add(jsonObject);
			threadUtil.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, showDialog);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the publish screen with request code 1. The delete dialog and the comments screen use
	 * the same code, so onActivityResult tells the cases apart only by the extras returned.
	 */
	public void pubShow(View view) {
		intent.setClass(getApplicationContext(), ShowPubActivity.class);
		startActivityForResult(intent, 1);
	}
	/**
	 * 回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 101 is handled. A "refresh" extra reloads page 1. Otherwise "num" is
		// added to the comment count of the row at clickPosition, so a count of 4 with num 2
		// becomes 6.
		if (requestCode == 1 && resultCode == 101) {			
			if (data.getBooleanExtra("refresh", false)) {
				page = 1;
				listOfShows(false);
			} else {
				int num = data.getIntExtra("num", 0);
				int currNum = shows.getJSONObject(clickPosition).getInt("commentCount");
				shows.getJSONObject(clickPosition).put("commentCount", num + currNum);
				adapter.notifyDataSetChanged();
			}
			
			// Holds only when the "code" extra equals "result". The row is removed from the list
			// first, then the delete request is sent for clickShowsId.
			if (!"code".equals(data.getStringExtra("code")) && "result".equals(data.getStringExtra("code"))){
				shows.remove(clickPosition);
				adapter.notifyDataSetChanged();
				threadUtil = new ThreadUtil(handlerDel);
				String methodStr = "[{'com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean':'deleteShows'}]";
				net.sf.json.JSONArray jsonParamStr = new net.sf.json.JSONArray();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("showsId", clickShowsId);
				jsonParamStr.add(jsonObject);
				threadUtil.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, false);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handlerDel = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				break;
			}
		}
	};
	
	/**
	 * Adapter over the activity's shows array. getItem returns the position, not the row object.
	 */
	private class Adapter extends BaseAdapter {
		/**
		 * Context used for inflating, resources and launches. topFunction casts it to Activity, so
		 * it must be one.
		 */
		private Context context;
		private JSONArray jsonData;
		/**
		 * Service captured when the adapter was built.
		 */
		private XmppService mXmppService;

		private Adapter(Context context, JSONArray jsonData, XmppService mXmppService) {
			this.context = context;
			this.jsonData = jsonData;
			this.mXmppService = mXmppService;
		}

		@Override
		public int getCount() {
			// The count includes the placeholder row when there is one.
			return jsonData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		/**
		 * First image URL of the post last liked. The like notice message carries it.
		 */
		private String clickShowsImg;
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			//发布秀秀
			try {
				// Only rows that have "itemType" get the publish layout. For a real post this
				// lookup throws, the exception is ignored, and the normal row below is built.
				jsonData.getJSONObject(position).getInt("itemType");
				convertView = LayoutInflater.from(context).inflate(R.layout.show_pub, null);
				return convertView;
			} catch (Exception e) {
				
			}
			
			// convertView is never reused. Each call inflates a fresh row, so no state carries
			// over from a recycled view.
			convertView = LayoutInflater.from(context).inflate(R.layout.myshow_layout, null);
			final TextView pubContent = (TextView)convertView.findViewById(R.id.show_content);
			TextView timeDay = (TextView)convertView.findViewById(R.id.time_day);
			TextView timeMonth = (TextView)convertView.findViewById(R.id.time_month);
			TextView showType = (TextView)convertView.findViewById(R.id.man_show_type);
			
			ImageView delete = (ImageView)convertView.findViewById(R.id.delete);
			
			final TextView zanCount = (TextView)convertView.findViewById(R.id.zan_count);
			TextView commentCount = (TextView)convertView.findViewById(R.id.comment_count);
			TextView zhitiao = (TextView)convertView.findViewById(R.id.zhitiao);
			TextView share = (TextView)convertView.findViewById(R.id.share);
			
			ViewPager vp = (ViewPager) convertView.findViewById(R.id.vp);
			final ImageView page0 = (ImageView) convertView.findViewById(R.id.page0);
			final ImageView page1 = (ImageView) convertView.findViewById(R.id.page1);
			final ImageView page2 = (ImageView) convertView.findViewById(R.id.page2);
			final ImageView page3 = (ImageView) convertView.findViewById(R.id.page3);
			final ImageView page4 = (ImageView) convertView.findViewById(R.id.page4);
			final ImageView page5 = (ImageView) convertView.findViewById(R.id.page5);
			
			final GridView gridView = (GridView) convertView.findViewById(R.id.gridView);
			ImageView zanRight = (ImageView) convertView.findViewById(R.id.zanRight);
			
			final LinearLayout commentList = (LinearLayout) convertView.findViewById(R.id.commentList);
			ImageView commentHead = (ImageView) convertView.findViewById(R.id.comment_head);
			TextView commentNickName = (TextView) convertView.findViewById(R.id.comment_nickName);
			TextView commentTime = (TextView) convertView.findViewById(R.id.comment_time);
			TextView commentContent = (TextView) convertView.findViewById(R.id.comment_content);
			
			// Each post row must have showsId, pubContent, pubTime, subType, pubImgs, userId,
			// prepare1, topCount, commentCount, userInfo, actionList and commentList.
			final String showsId = jsonData.getJSONObject(position).getString("showsId");
			// Empty text hides the content view. Any other text is passed through the face-image
			// converter before being shown.
			if (jsonData.getJSONObject(position).getString("pubContent").equals("")) {
				pubContent.setVisibility(View.GONE);
			}else {
				pubContent.setVisibility(View.VISIBLE);
				SpannableStringBuilder sb = GlobalUtil.strToImgFace(pubContent, jsonData.getJSONObject(position).getString("pubContent"), context);
				pubContent.setText(sb);
			}
			
			// pubTime must be at least ten characters in year-month-day order. Characters 8–9 give
			// the day, and characters 5–6 are parsed as a number to drop a leading zero, so "03"
			// becomes "3月".
			timeDay.setText(jsonData.getJSONObject(position).getString("pubTime").substring(8, 10));
			timeMonth.setText(Integer.parseInt(jsonData.getJSONObject(position).getString("pubTime").substring(5, 7))+"月");
			
			// Types 0 to 3 get fixed labels and type 4 shows the post's own prepare2 text. Any
			// other value leaves the layout's text.
			switch (jsonData.getJSONObject(position).getInt("subType")) {
			case 0:
				showType.setText("生活秀");
				break;
			case 1:
				showType.setText("特长秀");
				break;
			case 2:
				showType.setText("专业秀");
				break;
			case 3:
				showType.setText("实习秀");
				break;
			case 4:
				showType.setText(jsonData.getJSONObject(position).getString("prepare2"));
				break;
			}
			
			final String pubImgs = jsonData.getJSONObject(position).getString("pubImgs");
			
			List<ImageView> imgViewList = new ArrayList<ImageView>();
			// Each comma-separated name becomes serverUrl/upload/images/<showsId>/<name>.jpg. An
			// empty pubImgs still splits into one empty name, so the row always has at least one
			// page.
			String[] imgArr = pubImgs.split(",");
			final List<String> imglist = new ArrayList<String>();;
			for (int i = 0; i < imgArr.length; i++) {
				
				// Copies the loop index so each image opens the viewer at its own position in
				// imglist.
				final int index = i;
				String url = Globals.serverUrl + "/upload/images/" + showsId + "/" + imgArr[i] + ".jpg";
				imglist.add(url);
				ImageView imgView = new ImageView(context);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().displayImage(url, imgView, Globals.picOptions);
				imgViewList.add(imgView);
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e("imageview", "imageview");
						bundle.putStringArrayList("list", (ArrayList<String>) imglist);
						bundle.putInt("item", index);
						intent.putExtras(bundle);
						intent.setClass(context, BigImageView.class);
						context.startActivity(intent);
					}
				});
			}
			vp.setAdapter(new PicPagerAdapter(imgViewList));
	        
			// The pager opens on its first page, so the first dot starts as the current one.
			page0.setImageDrawable(context.getResources().getDrawable(R.drawable.page_now));
			page1.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
			page2.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
			page3.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
			page4.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
			page5.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
			
			// For two to six images, one dot is shown per image. A single image hides every dot,
			// and more than six leave the dots as the layout set them.
			if (imgArr.length == 1) {
				page0.setVisibility(View.GONE);
				page1.setVisibility(View.GONE);
				page2.setVisibility(View.GONE);
				page3.setVisibility(View.GONE);
				page4.setVisibility(View.GONE);
				page5.setVisibility(View.GONE);
			} else if(imgArr.length==2) {
				page0.setVisibility(View.VISIBLE);
				page1.setVisibility(View.VISIBLE);
				page2.setVisibility(View.GONE);
				page3.setVisibility(View.GONE);
				page4.setVisibility(View.GONE);
				page5.setVisibility(View.GONE);
			} else if(imgArr.length==3) {
				page0.setVisibility(View.VISIBLE);
				page1.setVisibility(View.VISIBLE);
				page2.setVisibility(View.VISIBLE);
				page3.setVisibility(View.GONE);
				page4.setVisibility(View.GONE);
				page5.setVisibility(View.GONE);
			} else if(imgArr.length==4) {
				page0.setVisibility(View.VISIBLE);
				page1.setVisibility(View.VISIBLE);
				page2.setVisibility(View.VISIBLE);
				page3.setVisibility(View.VISIBLE);
				page4.setVisibility(View.GONE);
				page5.setVisibility(View.GONE);
			} else if(imgArr.length==5) {
				page0.setVisibility(View.VISIBLE);
				page1.setVisibility(View.VISIBLE);
				page2.setVisibility(View.VISIBLE);
				page3.setVisibility(View.VISIBLE);
				page4.setVisibility(View.VISIBLE);
				page5.setVisibility(View.GONE);
			} else if(imgArr.length==6) {
				page0.setVisibility(View.VISIBLE);
				page1.setVisibility(View.VISIBLE);
				page2.setVisibility(View.VISIBLE);
				page3.setVisibility(View.VISIBLE);
				page4.setVisibility(View.VISIBLE);
				page5.setVisibility(View.VISIBLE);
			}

			
			vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					// Only the selected dot and its direct neighbours are redrawn. A page index
					// above 5 changes no dot.
					switch (arg0) {
					case 0:
						page0.setImageDrawable(context.getResources().getDrawable(R.drawable.page_now));
						page1.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						break;
					case 1:
						page1.setImageDrawable(context.getResources().getDrawable(R.drawable.page_now));
						page0.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						page2.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						break;
					case 2:
						page2.setImageDrawable(context.getResources().getDrawable(R.drawable.page_now));
						page1.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						page3.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						break;
					case 3:
						page3.setImageDrawable(context.getResources().getDrawable(R.drawable.page_now));
						page2.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						page4.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						break;
					case 4:
						page4.setImageDrawable(context.getResources().getDrawable(R.drawable.page_now));
						page3.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						page5.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						break;
					case 5:
						page5.setImageDrawable(context.getResources().getDrawable(R.drawable.page_now));
						page4.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
						break;
					}
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			
			final String pubUserId = jsonData.getJSONObject(position).getString("userId");//权限
			// The delete icon appears only on posts whose userId matches the stored user.
			if(sp.getString("userId", "").equals(pubUserId)) {
				delete.setVisibility(View.VISIBLE);
			} else {
				delete.setVisibility(View.GONE);
			}
			// Opens a confirm dialog with request code 1. Its returned "code" extra decides in
			// onActivityResult whether clickShowsId is deleted.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickShowsId = showsId;
					clickPosition = position;
					intent.putExtra("msg", "确认删除?");
					intent.putExtra("enter", "确认");
					intent.putExtra("exit", "取消");
					intent.setClass(getApplicationContext(), NewDialog.class);
					startActivityForResult(intent, 1);
				}
			});
			
			// prepare1 equal to 1 marks a post the user has liked. The green text colour set here
			// is later read back as the like state.
			int prepare1 = jsonData.getJSONObject(position).getInt("prepare1");
			if (prepare1 == 1) {
				zanCount.setCompoundDrawablesRelativeWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.img_zan2),null, null, null);
				zanCount.setTextColor(context.getResources().getColor(R.color.greener));
			}else {	
				zanCount.setCompoundDrawablesRelativeWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.img_zan),null, null, null);
				zanCount.setTextColor(context.getResources().getColor(R.color.gray_font));
			}

			// The tag carries the post id to topFunction.
			zanCount.setTag(showsId);
			zanCount.setText(jsonData.getJSONObject(position).getString("topCount"));
			zanCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPosition = position;
					// Records the post author before the request so handlerTop knows who to
					// notify.
					toUserId = pubUserId;
					clickShowsId = showsId;
					clickShowsImg = imglist.get(0);
					
					// The current state comes from the text colour, not from the data. For
					// example, green "5" becomes grey "4" and sends an unlike, while grey "5"
					// becomes green "6" and sends a like.
					if (((TextView) v).getCurrentTextColor() == context.getResources().getColor(R.color.greener)) {//取消
						((TextView) v).setText((Integer.parseInt(((TextView)v).getText().toString()) - 1) + "");
						((TextView) v).setCompoundDrawablesRelativeWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.img_zan),null, null, null);
						((TextView) v).setTextColor(context.getResources().getColor(R.color.gray_font));
						jsonData.getJSONObject(clickPosition).put("prepare1", 0);
						JSONArray tmpArr = jsonData.getJSONObject(clickPosition).getJSONArray("actionList");
						// Removes the user's own entries from this post's liker list so the head
						// grid no longer shows them.
						for (int i = 0; i < tmpArr.size(); i++) {
							SharedPreferences sp = context.getSharedPreferences("qcxx", Context.MODE_PRIVATE);
							if (tmpArr.getJSONObject(i).getJSONObject("userInfo").getString("userId").equals(sp.getString("userId", ""))) {
								tmpArr.remove(i);
								notifyDataSetChanged();
							}
						}
						topFunction(v.getTag().toString(), false);
						
						// Saves the new count as text so the row shows it again when it is
						// redrawn.
						jsonData.getJSONObject(clickPosition).put("topCount", ((TextView) v).getText().toString());
					} else if (((TextView) v).getCurrentTextColor() == context.getResources().getColor(R.color.gray_font)) {//赞
						((TextView) v).setText((Integer.parseInt(((TextView)v).getText().toString()) + 1) + "");
						((TextView) v).setCompoundDrawablesRelativeWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.img_zan2),null, null, null);
						((TextView) v).setTextColor(context.getResources().getColor(R.color.greener));
					
						jsonData.getJSONObject(clickPosition).put("prepare1", 1);
						JSONArray tmpArr = jsonData.getJSONObject(clickPosition).getJSONArray("actionList");
						// The user's head is added at the front only while fewer than nine likers
						// are listed, so this click never grows the list past nine.
						if (tmpArr.size() < 9) {
							JSONObject json = new JSONObject();
							JSONObject userInfo = new JSONObject();
							SharedPreferences sp = context.getSharedPreferences("qcxx", Context.MODE_PRIVATE);
							userInfo.put("userId", sp.getString("userId", ""));
							userInfo.put("headImg", sp.getString("headImg", ""));
							json.put("userInfo", userInfo);
							tmpArr.add(0, json);
							notifyDataSetChanged();
						}
						
						jsonData.getJSONObject(clickPosition).put("topCount", ((TextView) v).getText().toString());
						topFunction(v.getTag().toString(), true);
					}
				}
			});
			
			commentCount.setTag(showsId);
			commentCount.setText(jsonData.getJSONObject(position).getString("commentCount"));
			// Sends the post id, author and first image through the shared bundle. The result
			// comes back to onActivityResult with clickPosition set here.
			commentCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPosition = position;
					bundle.putString("showsId",v.getTag().toString());
					bundle.putString("toUserId", pubUserId);
					bundle.putString("clickShowsImg", imglist.get(0));
					intent.setClass(context, CommentsActivity.class).putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			});
			
			
			// The private-note button is hidden on the user's own posts.
			if (pubUserId.equals(sp.getString("userId", ""))) {
				zhitiao.setVisibility(View.GONE);
			} else {
				zhitiao.setVisibility(View.VISIBLE);
			}
			final String pubnickname = jsonData.getJSONObject(position).getJSONObject("userInfo").getString("nickName");
			String pubHeadImg = jsonData.getJSONObject(position).getJSONObject("userInfo").getString("headImg");
			// The author's head URL is built the same way as image URLs, from the author's id and
			// the image name.
			final String pubHeadUrl = Globals.serverUrl + "/upload/images/" + pubUserId + "/" + pubHeadImg + ".jpg";
			zhitiao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intents = new Intent();
					intents.setClass(context, ZhiTiaoActivitySend.class);
					intents.putExtra("toUserId", pubUserId);
					intents.putExtra("toNickName", pubnickname);
					intents.putExtra("toImgUrl", pubHeadUrl);
					context.startActivity(intents);
				}
			});
			
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Shares the post's first image URL. The dialog is sized to the screen width
                    // after show.
                    ShareDialog dialog = new ShareDialog(context, Globals.serverUrl + "/upload/images/" + showsId + "/" + imgArr[0] + ".jpg");
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                    dialog.show();
                    dialog.getWindow().setLayout(ScreenUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.setCanceledOnTouchOutside(true);
				}
			});
			
			final JSONArray jsonArr = jsonData.getJSONObject(position).getJSONArray("actionList");
			// The liker arrow appears only when at least one liker is listed.
			if (jsonArr.size() >= 1) {
				zanRight.setVisibility(View.VISIBLE);
			} else {
				zanRight.setVisibility(View.GONE);
			}
			zanRight.setTag(showsId);
			zanRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, ZanUserListActivity.class).putExtra("primaryId", v.getTag().toString());
					context.startActivity(intent);
				}
			});
			
			// The grid draws the same actionList array that like clicks change, so
			// notifyDataSetChanged shows those changes.
			GridHeadImgAdapter headImgAdapter = new GridHeadImgAdapter(context, jsonArr);
			gridView.setAdapter(headImgAdapter);
			
			//评论头像
			if(jsonData.getJSONObject(position).getJSONArray("commentList").size() != 0) {
				commentList.setVisibility(View.VISIBLE);
				JSONObject commentObj = jsonData.getJSONObject(position).getJSONArray("commentList").getJSONObject(0);
				final String userId = commentObj.getJSONObject("userInfo").getString("userId");
				String headImg = commentObj.getJSONObject("userInfo").getString("headImg");
				String imgUrl = Globals.serverUrl + "/upload/images/" + userId + "/" + headImg+ ".jpg";
				final String commentNickname = commentObj.getJSONObject("userInfo").getString("nickName");
				final String commentSign = commentObj.getJSONObject("userInfo").getString("sign");
				
				ImageLoader.getInstance().displayImage( imgUrl, commentHead, Globals.headOptions );
				commentHead.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// Reads the array set on this view's tag further down. The tag is set only
						// when a comment exists, which is also the only case where this area is
						// visible.
						String[] arr = (String[]) v.getTag();
						bundle.putString("id", arr[0]);
						bundle.putString("nickName", arr[1]);
						bundle.putString("sign", arr[2]);
						bundle.putString("schoolName", arr[3]);
						bundle.putString("headImg", arr[4]);
						intent.setClass(context, MyShowListActivity.class).putExtras(bundle);
						context.startActivity(intent);
					}
				});
				
				commentNickName.setText(commentObj.getJSONObject("userInfo").getString("nickName"));
				commentTime.setText(commentObj.getString("commentTime"));
				commentContent.setText(commentObj.getString("commentContent"));
				
				String commentschoolName = "";
				// The school text is built from the class whose userClassId equals the commenter's
				// "weight". If none matches it stays empty, and if several match the last one
				// wins.
				JSONArray commentUserClassArray = commentObj.getJSONObject("userInfo").getJSONArray("userClasses");
				for (int i = 0; i < commentUserClassArray.size(); i++) {
					if (commentUserClassArray.getJSONObject(i).getString("userClassId").equals(commentObj.getJSONObject("userInfo").getString("weight"))) {
						commentschoolName = commentUserClassArray.getJSONObject(i).getJSONObject("schoolInfo").getString("cdMc") 
								+ commentUserClassArray.getJSONObject(i).getJSONObject("profInfo").getString("cdMc")
								+ commentUserClassArray.getJSONObject(i).getString("inSchool") + "级"
								+ commentUserClassArray.getJSONObject(i).getString("classes");						
					}
				}
				
				// The tag packs five fields in an array. The click handler reads them back by
				// position into the extras that onCreate reads.
				commentHead.setTag(new String[] { userId, commentNickname, commentSign, commentschoolName, imgUrl });
			} else {
				commentList.setVisibility(View.GONE);
			}
			
			// This opens the comments screen without a result, so comment counts are not updated
			// on return the way they are from the count button.
			commentContent.setTag(showsId);
			commentContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("showsId", v.getTag().toString());
					bundle.putString("toUserId", pubUserId);
					bundle.putString("clickShowsImg", imglist.get(0));
					intent.setClass(context, CommentsActivity.class).putExtras(bundle);
					context.startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		/**
		 * Author of the post last liked, set by the like click.
		 */
		private String toUserId;
		@SuppressLint("HandlerLeak")
		Handler handlerTop = new Handler () {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					String returnJson = msg.getData().getString("returnJson");
					if ("[{\"returnStr\":\"true\"}]".equals(returnJson)){
						Dao<ChatMsgBean,Integer> messageDao = DataHelper.getInstance(context).getChatMsgDAO();
						QueryBuilder<ChatMsgBean, Integer> builder = messageDao.queryBuilder();
						String chatTopic = XmppGlobals.getChatTopic(sp.getString("userId", ""), toUserId);
						long msgCount = 0;
						try {
							// Checks whether a notice for this post already exists in this chat
							// topic. A failed count leaves 0, so a notice is then still sent.
							builder.where().eq("chatTopic", chatTopic).and().eq("msgtype", 0).and().eq("type", "6").and().eq("prepare2", clickShowsId);													
							msgCount = builder.countOf();
							
						} catch (Exception e) {
						}
						
						// A notice is sent only for someone else's post, and only when none is
						// recorded for it. For example, liking the same post twice sends one
						// notice.
						if(!sp.getString("userId", "").equals(toUserId)
								&& msgCount <= 0) {//别人赞我的才进行点赞提示
							
							ChatMsgBean bean = new ChatMsgBean();
							bean.setMsgtype(0);
							bean.setChatTopic(chatTopic);
							bean.setType("6");
							bean.setContent("");
							bean.setFromUserId(sp.getString("userId", ""));
							bean.setImgUrl(sp.getString("userHeadImgUrl", ""));
							bean.setNickName(sp.getString("nickName", ""));
							bean.setToUserId(toUserId);
							bean.setToNickName("");
							bean.setToImgUrl("");
							bean.setTimeSend(DateTimeUtil.getNowDateTime());
							bean.setFileSize("");
							bean.setTimeLen("0");
							bean.setFileData("");
							bean.setTimeStamp("");
							// The liked post's first image and id travel in prepare1 and prepare2,
							// the fields the duplicate check above matches on.
							bean.setPrepare1(clickShowsImg);
							bean.setPrepare2(clickShowsId);
							
							try {
								// The activity's current service is used, so a connection made
								// after page 1 built the adapter is seen here. Any exception while
								// sending is swallowed.
								MyShowListActivity.this.mXmppService.sendMsg(bean);
							} catch (Exception e) {
							}
						}
						
					}else if ("[{\"returnStr\":\"yes\"}]".equals(returnJson)){
					}else {
						Toast.makeText(context, "服务繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					Toast.makeText(context, "服务繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		/**
		 * Sends a like (isZan true) or unlike (isZan false) for showsId. The parameters are built
		 * by string concatenation with your_id fixed at -2 and action_type at 2. The activity's
		 * threadUtil is replaced, and the reply goes to handlerTop.
		 */
		private void topFunction(String showsId, boolean isZan) {
			SharedPreferences sp = context.getSharedPreferences("qcxx", Context.MODE_PRIVATE);
			threadUtil = new ThreadUtil(handlerTop);
			String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonAction'}]";
			String jsonParamStr = "[{'primary_id':'"+showsId+"','your_id':'-2','action_type':2,'me_id':'"+sp.getString("userId", "")+"','isZan':'"+isZan+"'}]";
			threadUtil.doStartWebServicerequestWebService((Activity) context, jsonParamStr, methodStr, false);
		}
	}

}
