/*
 * Lists fixed class names in two AllListView lists, three rows in list and two in list1, and opens
 * MyClasslActivityDepar when any row is tapped; the rows pass no data to that screen.
 */
package com.welvivo.qcxxandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.AllListView;
import com.welvivo.qcxxandroid.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的部分所有的班级
 */
public class ClasslActivityDepar extends BaseActivity {

	private AllListView list1, list;
	private List<String> mylist;
	private Intent intent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deparactivity);
		list1 = (AllListView) findViewById(R.id.list1);
		list  = (AllListView) findViewById(R.id.list);
		mylist = new ArrayList<String>();

		mylist.add("华中科技大学计算机学院计算机系计算机专业1203班");
		mylist.add("华中科技大学计算机学院计算机系计算机专业1203班");
		mylist.add("华中科技大学计算机学院计算机系计算机专业1203班");

		list.setAdapter(new Adapter(getApplicationContext(), mylist));

		// A new list is made rather than the old one cleared, since the first adapter still holds
		// and reads the earlier list.
		mylist = new ArrayList<String>();
		mylist.add("华中科技大学计算机学院计算机系计算机专业1203班");
		mylist.add("华中科技大学计算机学院计算机系计算机专业1203班");

		list1.setAdapter(new Adapter(getApplicationContext(), mylist));

	}

	/**
	 * Adapter over a list of names; getItem returns the position rather than the name.
	 */
	class Adapter extends BaseAdapter {
		Context context;
		List<String> mylist;

		public Adapter(Context context, List<String> mylist) {
			this.context = context;
			this.mylist = mylist;
		}

		@Override
		public int getCount() {
			return mylist.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call and convertView is not reused.
			View view = LayoutInflater.from(context).inflate(
					R.layout.deparitemactivity, null);

			TextView txt = (TextView) view.findViewById(R.id.txt);
			txt.setText(mylist.get(position));
			RelativeLayout rel = (RelativeLayout) view.findViewById(R.id.rel);
			rel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both adapters share the activity's single intent field, set to the same
					// target before each start.
					intent.setClass(context, MyClasslActivityDepar.class);
					startActivity(intent);
				}
			});
			return view;
		}

	}

}
