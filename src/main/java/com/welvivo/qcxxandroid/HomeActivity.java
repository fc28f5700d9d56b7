/*
 * Shows the classes returned by a web service as rows, each with a picture grid, and lets the user
 * join one or open the new-class screen. onCreate calls listOfClass, whose reply reaches
 * myhanlder, which builds the Adapter from the reply's "userClassList" object. A row's add button
 * stores a class name in the shared field classes and opens a NewDialog confirmation with request
 * code 1. A confirmed result triggers joinUserClass, whose reply goes to handler; on success
 * handler saves the class to preferences and closes the screen.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.GridPicAdapter;
import com.welvivo.qcxxandroid.base.MyClassotherGridview;
import com.welvivo.qcxxandroid.base.NewDialog;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class HomeActivity extends BaseActivity
{
	/**
	 * One Intent is reused for the Classitem and NewDialog launches, so extras put on it for the
	 * dialog stay on it for any later launch.
	 */
	private Intent intent = new Intent();

	private ListView list;

	private TextView newclass;

	private ThreadUtil thread;

	private Adapter adapter;

	/**
	 * Class name picked by the latest add click; joinUserClass sends it and handler stores it in
	 * preferences.
	 */
	private String classes;

	/**
	 * Request code for the new-class screen, kept apart from code 1, which the join dialog uses.
	 */
	private final static int NEW_CLASS_REQUEST = 100;

	@SuppressLint("HandlerLeak")
	Handler myhanlder = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Only what == 1, a delivered reply, is acted on; any other message leaves the list
			// without an adapter.
			switch (msg.what)
			{
				case 1:
					String returnJson = msg.getData().getString("returnJson");
					try
					{

						// Expects an array whose first element holds "userClassList", an object
						// mapping each key to a JSON array; any parse failure is printed and no
						// adapter is set.
						JSONObject jsonObj = new JSONArray(returnJson).getJSONObject(0).getJSONObject("userClassList");
						Iterator<String> iter = jsonObj.keys();
						// Keys are copied into a list so the adapter can index them by row
						// position, in the object's iteration order.
						List<String> keys = new ArrayList<String>();
						while (iter.hasNext())
						{
							keys.add(iter.next());
						}
						adapter = new Adapter(HomeActivity.this, jsonObj, keys);
						list.setAdapter(adapter);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					break;

				default:
					break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		list = (ListView) findViewById(R.id.list);
		newclass = (TextView) findViewById(R.id.newclass);
		newclass.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivityForResult(intent.setClass(getApplicationContext(), Classitem.class), NEW_CLASS_REQUEST);
			}
		});
		listOfClass();
	}

	private void listOfClass()
	{
		thread = new ThreadUtil(myhanlder);
		// Names the remote bean and method; the reply comes back to myhanlder through the
		// ThreadUtil made above.
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'listOfClass'}]";
		JSONArray jsonParamStr = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("flag", 1);
			// School and profession come from preferences and default to empty strings.
			jsonObj.put("inSchool", sp.getString("myinSchool", ""));
			jsonObj.put("prof", sp.getString("myprof", ""));
			jsonParamStr.put(jsonObj);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		thread.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == NEW_CLASS_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				// Only a "result" extra equal to "true" from Classitem closes this screen.
				if (data.getExtras().getString("result").equals("true"))
				{
					this.finish();
				}
			}
		}
		else if (requestCode == 1 && resultCode == 101)
		{
			// Code 1 with result 101 is the NewDialog confirmation; the join runs only when its
			// "code" extra is "result".
			if (data.getExtras().getString("code").equals("result"))
			{
				joinUserClass();
			}
		}
	}

	/**
	 * Sends userId, profession and the chosen class with flag 0 to saveUserClassWeb; the reply
	 * goes to handler, not myhanlder.
	 */
	private void joinUserClass()
	{
		thread = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'saveUserClassWeb'}]";
		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("flag", 0);
			jsonObj.put("userId", sp.getString("userId", ""));
			jsonObj.put("prof", sp.getString("myprof", ""));
			jsonObj.put("classes", classes);
			thread.doStartWebServicerequestWebService(this, new JSONArray().put(jsonObj).toString(), methodStr, true);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
					String returnJson = msg.getData().getString("returnJson");
					// Success is an exact match of the whole reply string, so any other content,
					// even equivalent JSON, shows the busy message.
					if (returnJson.equals("[{\"returnStr\":\"true\"}]"))
					{
						Toast.makeText(HomeActivity.this, "加入成功", Toast.LENGTH_SHORT).show();
						editor.putString("classes", classes);
						// Profession, school and class are joined with no separator, e.g. "A" +
						// "B" + "C" gives "ABC".
						editor.putString("classesId", sp.getString("myprof", "") + sp.getString("myinSchool", "")
								+ classes);
						editor.commit();
						finish();
					}
					else
					{
						toast("服务繁忙，请稍后再试", HomeActivity.this);
					}
					break;
				case 2:
					// what == 2 shows the same busy message as a non-matching reply.
					toast("服务繁忙，请稍后再试", HomeActivity.this);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * One row per key of the reply object; each row's grid shows that key's array through
	 * GridPicAdapter.
	 */
	class Adapter extends BaseAdapter
	{
		private Context context;

		private JSONObject jsonData;

		private List<String> keys;

		public Adapter(Context context, JSONObject jo, List<String> keys)
		{
			super();
			this.context = context;
			this.jsonData = jo;
			this.keys = keys;
		}

		@Override
		public int getCount()
		{
			// Counts the object's keys, which matches keys.size() because keys was filled from the
			// same object.
			return jsonData.length();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// Rows are inflated only when there is no recycled view, which is why visibility,
				// listener and tag are all set again below for every row.
				convertView = LayoutInflater.from(context).inflate(R.layout.itemhomeactivity, null);
			}
			MyClassotherGridview grdview = (MyClassotherGridview) convertView.findViewById(R.id.grdview);
			TextView txt = (TextView) convertView.findViewById(R.id.txt);
			TextView txtadd = (TextView) convertView.findViewById(R.id.txtadd);
			LinearLayout gz = (LinearLayout) convertView.findViewById(R.id.gz);
			LinearLayout zan = (LinearLayout) convertView.findViewById(R.id.zan);
			LinearLayout senZt = (LinearLayout) convertView.findViewById(R.id.send_zt);
			gz.setVisibility(View.GONE);
			zan.setVisibility(View.GONE);
			senZt.setVisibility(View.GONE);
			txtadd.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The tag is the row's key; the text before its first comma becomes the class
					// name, e.g. key "Class 3,17" gives "Class 3".
					classes = v.getTag().toString().split(",")[0];
					intent.putExtra("msg", "确认加入" + classes + "吗？");
					intent.putExtra("enter", "确认");
					intent.putExtra("exit", "取消");
					intent.setClass(getApplicationContext(), NewDialog.class);
					startActivityForResult(intent, 1);
				}
			});
			try
			{
				// The first element's "classes" is the row heading; an empty array is headed by the
				// key's class name, the one the join click uses.
				JSONArray jsonArr = jsonData.getJSONArray(keys.get(position));
				String heading = jsonArr.length() > 0 ? jsonArr.getJSONObject(0).getString("classes") : keys.get(position).split(",")[0];
				// The tag is set before the grid is filled, so the click handler above always
				// reads this row's key.
				txtadd.setTag(keys.get(position));
				GridPicAdapter gridPicAdapter = new GridPicAdapter(context, jsonArr);
				grdview.setAdapter(gridPicAdapter);
				txt.setText(heading);
			}
			catch (JSONException e)
			{
			}
			return convertView;
		}
	}
}
