/*
 * Shows a layout holding an XListView. searchNear is an empty click handler, so the screen loads
 * no data.
 */
package com.welvivo.qcxxandroid;

import android.os.Bundle;
import android.view.View;

import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;

public class NearSchoolmateActivity extends BaseActivity {
	
	private XListView listView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_schoolmate_activity);
		listView = (XListView) findViewById(R.id.listView);
	}

	public void searchNear(View v){
		
	}

}
