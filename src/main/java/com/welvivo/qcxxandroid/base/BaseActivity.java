/*
 * Base of the app's screens. It holds the shared preference handles as static fields, a toast
 * helper, a back handler for layout clicks and default delete callbacks. onDelete shows a one-item
 * dialog and passes the click to onClick(int).
 */
package com.welvivo.qcxxandroid.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

/**
 * 所有界面的父类。sp/editor 为登录用户数据（"qcxx"），remsp/remedit 为退出登录后仍保留的数据，
 * 均由 MyApplication 在任何界面创建之前赋值。
 */
public class BaseActivity extends Activity implements OnDeleteListioner {

	public static SharedPreferences sp;
	public static SharedPreferences.Editor editor;
	public static SharedPreferences remsp;
	public static SharedPreferences.Editor remedit;

	// 长按要删除的行
	protected int delID;

	public static void toast(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public void back(View v) {
		finish();
	}

	// 删除框中选项的回调，需要的界面重写
	public void onClick(int whichButton) {
	}

	@Override
	public void onDelete(int index) {
		delID = index;
		new AlertDialog.Builder(this).setItems(new String[] { "删除" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseActivity.this.onClick(which);
					}
				}).show();
	}

	@Override
	public void onDelete(int index, String str) {
	}

	/**
	 * Every row may be deleted unless a subclass overrides this.
	 */
	@Override
	public boolean isCandelete(int index) {
		return true;
	}

	@Override
	public void onBack() {
	}
}
