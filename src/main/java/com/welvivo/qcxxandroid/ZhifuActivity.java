package com.welvivo.qcxxandroid;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.BaseActivity;

/**
 * Shows the payment layout with the last five characters of str on a red background.
 */
public class ZhifuActivity extends BaseActivity {
	private TextView txt;
	String str = "点击保存按钮，表示已经阅读并同意支付宝协议";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityzhifu);
		txt = (TextView) findViewById(R.id.txt); 
		SpannableStringBuilder style=new SpannableStringBuilder(str);
		// The span covers indices 16 to 20 of the 21-character str. Changing the text means
		// recomputing both offsets.
		style.setSpan(new BackgroundColorSpan(Color.RED), 16, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		txt.setText(style);
	}
	
	public void onback(View v){
		finish();
	}
	
}
