/*
 * Broadcasts a launcher request to remove the home-screen shortcut for an activity, identified by
 * the app label plus a main/launcher intent for that class.
 */
package com.welvivo.qcxxandroid.util;

import android.content.Context;
import android.content.Intent;

public class AppShortCutUtil {

	// 通知桌面删除指向该界面的快捷方式
	public static void deleteShortCut(Context context, Class<?> clazz) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.setClass(context, clazz);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		context.sendBroadcast(shortcut);
	}
}
