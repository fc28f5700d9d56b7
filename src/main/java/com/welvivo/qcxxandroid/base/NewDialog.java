/*
 * An activity that shows a message with confirm and cancel labels taken from the msg, enter and
 * exit extras, and finishes with result code 101. The caller tells the two buttons apart by the
 * code extra: result for enter and code for exit.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvivo.qcxxandroid.R;

public class NewDialog extends  BaseActivity implements View.OnClickListener{
	
	private TextView msg;
	private TextView txt_enter;
	private TextView txt_exit;
	
	private Intent intent=new Intent();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newdialoger);
		msg=(TextView)findViewById(R.id.msg);
		
		// A missing msg extra makes toString throw, and the catch leaves the layout's own text in
		// place.
		try {
			msg.setText(getIntent().getStringExtra("msg").toString());
		} catch (Exception e) {
		}
		txt_enter=(TextView)findViewById(R.id.txt_enter);
		try {
			txt_enter.setText(getIntent().getStringExtra("enter"));
		} catch (Exception e) {
		}
		txt_exit=(TextView)findViewById(R.id.txt_exit);
		try {
			txt_exit.setText(getIntent().getStringExtra("exit"));
		} catch (Exception e) {
		}
		txt_exit.setOnClickListener(this);
		txt_enter.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.txt_exit:
			// Both buttons return result code 101, so only this extra differs between them.
			intent.putExtra("code","code");
			setResult(101, intent);
	        finish();
			break;
        case R.id.txt_enter:
        	intent.putExtra("code","result");
        	setResult(101, intent);
        	finish();
			break;

		default:
			break;
		}
		
	}

}
