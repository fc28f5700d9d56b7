/*
 * Shows one hot topic's comment thread and lets the user post a comment to it. The title, publish
 * time and topicId come from the launching intent's extras. init sends a commentList request for
 * the current page through a ThreadUtil bound to handler, which rebuilds or extends the comments
 * array that LineAdapter reads. Pull-to-refresh resets page to 1 and load-more advances it before
 * calling init. Posting sends saveComment through handlerMsg, and a successful save reloads page 1
 * so the new comment shows.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotTopitamActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView listView;
	private ThreadUtil thread;
	private TextView title,time,send;
	private EditText msg;
	private String topicId;
	/**
	 * Holds every comment loaded so far across pages; LineAdapter reads this same array object.
	 */
	private JSONArray comments;
	private boolean firstLoad=true;
	private LineAdapter adapter;
	/**
	 * Time of the previous load, formatted yyyy-MM-dd HH:mm, which the next load shows as its
	 * refresh time.
	 */
	private String date;
    /**
     * 1-based page number sent to commentList; refresh, load-more, a successful post and a failed
     * reply all change it.
     */
    private int page=1;
	
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activityhottopitem);
    	listView=(XListView) findViewById(R.id.list);
    	title=(TextView) findViewById(R.id.title);
    	msg=(EditText) findViewById(R.id.msg);
    	time=(TextView) findViewById(R.id.time);
    	send=(TextView) findViewById(R.id.send);
    	try {
    		// Missing title or time extras are ignored so the screen still opens.
    		time.setText(getIntent().getExtras().getString("pubTime"));
    		title.setText(getIntent().getExtras().getString("title"));
		} catch (Exception e) {
		}
    	topicId=getIntent().getExtras().getString("topicId");
    	listView.setXListViewListener(this);
    	listView.setPullLoadEnable(true);
    	send.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View arg0) {
    			String msgStr=msg.getText().toString().trim();
    			if(StringUtils.isNotEmpty(msgStr)){
    				try {
    					// Uses handlerMsg, not handler, so the save reply is not read as a page of
    					// comments.
    					thread=new ThreadUtil(handlerMsg);
    					String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveComment'}]";
    					JSONObject jsonObj=new JSONObject();
    					// The save call uses snake_case keys such as primary_id, while the
    					// commentList request in init uses primaryId.
    					jsonObj.put("primary_id", getIntent().getExtras().getString("topicId"));
    					jsonObj.put("comment_type", "2");
    					jsonObj.put("comment_content", msgStr);
    					jsonObj.put("me_id", sp.getString("userId", ""));
    					jsonObj.put("comment_id", GlobalUtil.getUUID());
    					jsonObj.put("comment_time", GlobalUtil.getLocalDate());
    					jsonObj.put("page", "1");
    					jsonObj.put("pageSize", 10);
    					thread.doStartWebServicerequestWebService(HotTopitamActivity.this, new JSONArray().put(jsonObj).toString(), methodStr,true);
					} catch (Exception e) {
					}
    			}else{
    				Toast.makeText(HotTopitamActivity.this, "请输入留言内容", Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
    	// Only the first load shows the request dialog; later reloads pass false.
    	init(true);
    }
    
    public void back(View view) {
    	finish();
    }
    
	@Override
    public void onRefresh() {
    	// Ends any pending load-more before going back to page 1.
    	listView.stopLoadMore();
    	page=1;
    	init(false);
    }
	
	@SuppressLint("SimpleDateFormat")
    private void onLoad() {
    	listView.stopRefresh();
    	listView.stopLoadMore();
    	if (firstLoad) {
    		listView.setRefreshTime(":"+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    		firstLoad=false;
    	}else {
    		listView.setRefreshTime(":"+date);
    	}
    	date=new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
    
    @Override
    public void onLoadMore() {
    	listView.stopRefresh();
    	// The page moves forward before the request; handler moves it back if the request fails.
    	page++;
    	init(false);
    }
    
  	@SuppressLint("HandlerLeak")
	Handler handlerMsg=new Handler(){
  		public void handleMessage(android.os.Message msg) {
  			super.handleMessage(msg);
  			switch (msg.what) {
			case 1:
				String returnJson=msg.getData().getString("returnJson");
				JSONArray jsonArr;
				try {
					jsonArr=new JSONArray(returnJson);
					String returnStr=jsonArr.getJSONObject(0).getString("returnStr");
					// Only the literal string true in returnStr of the first element counts as a
					// successful save.
					if("true".equals(returnStr)){
						HotTopitamActivity.this.msg.setText("");
						Toast.makeText(HotTopitamActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
						// Reloads from page 1 so the new comment appears in a rebuilt list.
						page=1;
		    			init(false);
					}else{
						Toast.makeText(HotTopitamActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(HotTopitamActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				Toast.makeText(HotTopitamActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
				break;
			}
  		}
  	};
  	
  	@SuppressLint("HandlerLeak")
	Handler handler =new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case 1:
    			String returnJson=msg.getData().getString("returnJson");
    			try {
    				// Page 1 starts a fresh list. Later pages append to comments, which the adapter
    				// shares, so notifyDataSetChanged shows them.
    				if(page==1){
    					comments = new JSONArray();
    				}
    				JSONArray jsonArr=new JSONArray(returnJson);
    				// An empty page ends loading. The no-more toast is skipped while no adapter
    				// exists yet, as on an empty first load.
    				if(jsonArr.length()==0){
    					if(adapter!=null){
    						toast("没有更多内容了", getApplicationContext());
    					}
    					onLoad();
    					return;
    				}
    				for(int i = 0 ;i < jsonArr.length();i++){
    					comments.put(jsonArr.getJSONObject(i));
    				}
    				// A new adapter is set only on page 1, because comments was replaced above.
    				if (page==1) {
    					adapter = new LineAdapter(HotTopitamActivity.this,comments);
    					listView.setAdapter(adapter);
    				}
    				adapter.notifyDataSetChanged();
    				onLoad();
    				break;
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			// A reply that cannot be read fails like the request; a load-more's page is taken back.
    		case 2:
    			Toast.makeText(HotTopitamActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
    			page=Math.max(1, page-1);
    			onLoad();
    			break;
    		}
    	};
    };
	
	/**
	 * Requests one page of comments for topicId. The parameters are a one-element array holding
	 * primaryId, page and pageSize 10, and the reply goes to handler. Any exception while building
	 * or sending the request is swallowed.
	 */
	private void init(boolean showDialog) {
		thread=new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'commentList'}]";
		try {
			JSONArray jsonParamStr=new JSONArray();
			JSONObject  jsonObject=new JSONObject();
			jsonObject.put("primaryId", topicId);
			jsonObject.put("page", page);
			jsonObject.put("pageSize", 10);
			jsonParamStr.put(jsonObject);
			thread.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr,showDialog);
		} catch (Exception e) {
		}
	}

}
