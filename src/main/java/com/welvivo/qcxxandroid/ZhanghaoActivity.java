/*
 * Shows the account layout. backClick closes the activity, and its public void (View) signature is
 * the one Android requires for handlers named in a layout's onClick attribute.
 */
package com.welvivo.qcxxandroid;

import android.os.Bundle;
import android.view.View;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.ThreadUtil;

public class ZhanghaoActivity extends BaseActivity{
	private ThreadUtil thread;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activtiy_zhanghao);
	}
	
	private void init() {
		
	}
	
	public void backClick(View v){
		finish();
	}

}
