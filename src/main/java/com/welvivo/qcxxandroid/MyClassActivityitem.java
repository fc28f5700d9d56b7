/*
 * Menu screen whose click handlers each open one class screen: the address book, activities,
 * shows, or comments.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvivo.qcxxandroid.base.BaseActivity;

@SuppressLint("CutPasteId")
public class MyClassActivityitem extends BaseActivity {
	/**
	 * One Intent is shared by all handlers, and each setClass replaces its target. The bundle is
	 * never filled here, so putExtras adds no extras.
	 */
	private Intent intent = new Intent();
	private Bundle bundle = new Bundle();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclass_actiivtyitem);
	}

	// 进行页面跳转
	public void classAddressBook(View v) {
		intent.setClass(getApplicationContext(), MaillistActivity.class);
		startActivity(intent);// 跳转到班级通讯录
	}

	public void classAc(View v) {
		intent.setClass(this, MyClassActivityAction.class).putExtras(bundle);
		startActivity(intent);// 班级活动
	}

	public void classShow(View v) {
		intent.setClass(this, MyClassActivityShow.class);
		startActivity(intent);// 班级秀
	}

	public void leaveMsg(View v) {
		intent.setClass(this, MyClassActivityLine.class).putExtras(bundle);
		startActivity(intent);
	}
}
