/*
 * Process-wide singleton that keeps every activity passed to addActivity and finishes them all in
 * exit.
 */
package com.welvivo.qcxxandroid;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开过的界面，退出登录时一次全部关闭。
 */
public class MyActivityManager {

	private static MyActivityManager instance;
	/**
	 * Holds strong references; entries leave only when exit clears the list.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	private MyActivityManager() {
	}

	public static synchronized MyActivityManager getInstance() {
		if (instance == null) {
			instance = new MyActivityManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 关闭所有记录的界面
	public void exit() {
		// Activities already finishing are skipped, and the list is cleared afterwards, so a
		// second exit does nothing.
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
