/*
 * Runs before any activity. It sets the static preference handles on BaseActivity that every
 * screen reads, then initializes the shared image loader once.
 */
package com.welvivo.qcxxandroid;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welvivo.qcxxandroid.base.BaseActivity;

/**
 * 应用入口：在任何界面创建之前准备好共享的 SharedPreferences 和图片加载器。
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored for getInstance, which returns null until this line has run.
		instance = this;
		// 登录用户的数据，退出登录时清空
		BaseActivity.sp = getSharedPreferences("qcxx", Context.MODE_PRIVATE);
		// One shared editor per file, so all screens write through the same Editor objects.
		BaseActivity.editor = BaseActivity.sp.edit();
		// 退出登录后仍保留的数据（数据库版本号、记住的账号密码）
		BaseActivity.remsp = getSharedPreferences("qcxx_rem", Context.MODE_PRIVATE);
		BaseActivity.remedit = BaseActivity.remsp.edit();

		// The guard makes a repeated initialization a no-op.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}
}
