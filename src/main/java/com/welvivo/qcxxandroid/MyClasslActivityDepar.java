/*
 * Shows two ranking lists for the user's department and school, loaded by one request. That
 * request is keyed by joining the stored "myprof" and "myinSchool" values. Each list row shows a
 * school-year label and a class name, and tapping a row opens ClassDetailActivity with that row's
 * JSON. The activity binds the XMPP service in onResume and unbinds it in onPause, keeping
 * mXmppService set only while it is connected.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.qcxxandroid.base.AllListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClasslActivityDepar extends BaseActivity {
	private JSONArray jsoo;
	private AllListView fengcai_list, renqi_list;
	@SuppressWarnings("unused")
	private mAdapter renqiAdapter, fengcaiAdapter;
	private TextView yxname, renqi_more, fengcai_more, sch;
	private ThreadUtil thread;
	@SuppressWarnings("unused")
	private AlertDialog aleritem, aler;
	@SuppressWarnings("unused")
	private List<String> str;
	private Intent intent = new Intent();
	private Bundle bundle = new Bundle();

	@SuppressLint("HandlerLeak")
	Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				try {
					JSONArray reply = new JSONArray(returnJson);
					// 秀秀榜
					JSONArray fengcaiRanking = reply.getJSONObject(0).getJSONArray("秀秀榜");
					// 人气榜
					JSONArray renqiRanking = reply.getJSONObject(0).getJSONArray("人气榜");
					// Each reply builds fresh adapters for both lists, replacing any earlier ones.
					renqiAdapter = new mAdapter(MyClasslActivityDepar.this, renqiRanking);
					renqi_list.setAdapter(renqiAdapter);
					fengcaiAdapter = new mAdapter(MyClasslActivityDepar.this, fengcaiRanking);
					fengcai_list.setAdapter(fengcaiAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myclassdepar);
		renqi_list = (AllListView) findViewById(R.id.renqi_list);
		yxname = (TextView) findViewById(R.id.yxname);
		renqi_more = (TextView) findViewById(R.id.renqi_more);
		fengcai_list = (AllListView) findViewById(R.id.fengcai_list);
		fengcai_more = (TextView) findViewById(R.id.fengcai_more);
		sch = (TextView) findViewById(R.id.sch);
		sch.setText(sp.getString("mySchoolName", ""));
		yxname.setText(sp.getString("myProfName", ""));
		initData();
		renqi_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MyClasslActivityDepar.this, "更多...", Toast.LENGTH_LONG).show();
			}
		});
		fengcai_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MyClasslActivityDepar.this, "更多...", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Adapter over a JSONArray. The count is the array length, and getItem returns the position
	 * rather than the row object.
	 */
	class mAdapter extends BaseAdapter {
		Context context;
		JSONArray list;

		public mAdapter(Context context, JSONArray list) {
			this.context = context;
			this.list = list;

		}

		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call and convertView is not reused. Each row
			// gets its own listener that captures its position.
			View view = LayoutInflater.from(context).inflate(R.layout.deparitemactivity, null);
			TextView txt = (TextView) view.findViewById(R.id.txt);
			try {
				JSONObject jobj = list.getJSONObject(position);
				// For example, inSchoolName "2012" and classes "3" give "2012级3".
				txt.setText(jobj.getString("inSchoolName") + "级" + jobj.getString("classes"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			view.setOnClickListener(new ItemClickListener(position));
			return view;
		}

		class ItemClickListener implements View.OnClickListener {
			int position;

			public ItemClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(MyClasslActivityDepar.this, ClassDetailActivity.class);
					intent.putExtra("LastBack", "系和院校");
					// The whole row object is passed as a JSON string under the "ClassName" extra.
					intent.putExtra("ClassName", list.getJSONObject(position).toString());
					MyClasslActivityDepar.this.startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	private void initData() {
		thread = new ThreadUtil(myhandler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'proAndCollageMain'}]";
		JSONArray jsonParamStr = new JSONArray();
		JSONObject param = new JSONObject();
		String prof = "";
		String inSchool = "";
		String primaryId = "";
		try {
			prof = sp.getString("myprof", "");
			inSchool = sp.getString("myinSchool", "");
			// The two values are joined with no separator; for example, "A1" and "2012" give
			// "A12012". If both are missing, the id is empty.
			primaryId = prof + inSchool;
			param.put("primaryId", primaryId);
			jsonParamStr.put(param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request is sent even if building the parameter failed. In that case the array is
		// still empty.
		thread.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
	}

	protected void onStop() {
		super.onStop();
	};

	@Override
	protected void onPause() {
		// Releases the binding that onResume makes again.
		unbindXMPPService();
		super.onPause();
	}

	public void backs(View v) {
		finish();
	}

	public void onlick(View v) {
	}

	@Override
	protected void onResume() {
		// Binds again every time the activity resumes; onPause unbinds.
		bindXMPPService();
		super.onResume();
	}

	public XmppService mXmppService;
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to XmppService.XmppBinder, so the service must return that binder
			// type.
			mXmppService = ((XmppService.XmppBinder) service).getService();
		}
	};

	private void unbindXMPPService() {
		try {
			// Unbinds through the activity itself, matching the bindService call in
			// bindXMPPService.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.e("unbindXMPPService", "Service wasn't bound!");
		}
	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XmppService.class);
		// Binds through the activity context with BIND_AUTO_CREATE, so the service is created if
		// it is not already running.
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
}
