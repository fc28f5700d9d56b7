/*
 * Shows a screen whose content comes entirely from the activity_sx layout, with no further setup.
 */
package com.welvivo.qcxxandroid;

import android.os.Bundle;

import com.welvivo.qcxxandroid.base.BaseActivity;

public class SXActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sx);
	}
}
