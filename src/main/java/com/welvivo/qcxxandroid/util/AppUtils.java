/*
 * Reads the app's own version name and code from the package manager, falling back to "" and 0
 * when the package lookup fails.
 */
package com.welvivo.qcxxandroid.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class AppUtils {

	// 清单中的 versionName
	public static String getVersionName(Context context) {
		try {
			// Flags 0 requests only basic package info, which already includes both version
			// fields.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	// 清单中的 versionCode
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
