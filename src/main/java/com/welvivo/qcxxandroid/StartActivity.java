/*
 * Runs at app start: when both a saved number and pWord are present it waits one second on a
 * background thread and opens MainActivity, otherwise it asks the web service for the current data
 * version. The reply reaches handler, which compares it with the version saved under
 * dataBaseVersion and, when the server's is newer, calls schooldate to download the common data
 * list and rewrite the SchoolBean table. The field version carries the server number from the
 * first reply to the second so it is saved only after the table is rewritten. When the data is
 * current or reloaded, the loading area gives way to the welcome layout, from which toLogin and
 * toRegdit open the next screens.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ant.liao.GifView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.MainActivity;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

public class StartActivity extends BaseActivity {
	private RelativeLayout botmap;
	private LinearLayout welcome;
	private LinearLayout loadLin;
	private GifView xlistview_footer_progressbar;
	private ThreadUtil thread;
	/**
	 * Reused by MyThread, which sets its target class just before starting it.
	 */
	private Intent intent = new Intent();
	/**
	 * Server data version taken from the first reply; stays 0 until that reply parses.
	 */
	private int version = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyActivityManager.getInstance().addActivity(this);
		setContentView(R.layout.start_activity);
		welcome = (LinearLayout) findViewById(R.id.welcome);
		botmap = (RelativeLayout) findViewById(R.id.botmap);
		loadLin = (LinearLayout) findViewById(R.id.loadLin);
		xlistview_footer_progressbar = (GifView) findViewById(R.id.xlistview_footer_progressbar);
		try {
			xlistview_footer_progressbar.setGifImage(getResources().getAssets()
					.open("loading.gif"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		xlistview_footer_progressbar
				.setGifImageType(GifView.GifImageType.COVER);

		// StringUtils.isNotEmpty is false for null and for empty, so an empty stored number or
		// password sends the user down the version-check path instead.
		if (StringUtils.isNotEmpty(sp.getString("number", ""))
				&& StringUtils.isNotEmpty(sp.getString("pWord", ""))) {
			// 账号密码均已保存则直接进入主界面
			new Thread(new MyThread()).start();
		} else {
			getCurrDataBaseVersion();
		}
	}

	// 1 获取当前后台数据库的版本
	private void getCurrDataBaseVersion() {
		// handler treats what 1 as a reply whose body sits under returnJson and what 2 as a failed
		// request.
		thread = new ThreadUtil(handler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'getCurrVersion'}]";
		String jsonParamStr = "[{'versionType':'dataBase'}]";
		thread.doStartWebServicerequestWebService(this, jsonParamStr,
				methodStr, false);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String returnJson = msg.getData().getString("returnJson");
				try {
					// The reply is expected to be an array whose first object has an int
					// "version". A parse error shows the busy toast, as a failed request does.
					version = new JSONArray(returnJson).getJSONObject(0).getInt("version");
					// The default 0 means a first install reloads whenever the server reports
					// version 1 or more; an equal or newer stored version skips the download, e.g.
					// stored 3 and server 3 goes straight to welcome.
					int storedVersion = remsp.getInt("dataBaseVersion", 0);
					if (storedVersion < version) {
						// The loading area stays visible until schooldate's reply is handled.
						loadLin.setVisibility(View.VISIBLE);
						schooldate();
					} else {
						botmap.setVisibility(View.GONE);
						welcome.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					StartActivity.toast("服务繁忙，请稍后再试", getApplicationContext());
				}
				break;

			case 2:
				StartActivity.toast("服务繁忙，请稍后再试", getApplicationContext());
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	// 2从后台查询并存储学校信息
	public void schooldate() {
		// Created from handler's handleMessage, so it uses the same looper, and the whole table
		// rewrite below runs there.
		final Handler myhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					final String returnJson = msg.getData().getString(
							"returnJson");
					try {
						Log.e("开始", DateTimeUtil.getNowDateTime());
						final JSONArray catalog = new JSONArray(returnJson);// 返回的json数据转JSONArray
						final DataHelper dbHelper = DataHelper
								.getInstance(getApplicationContext());// 获取sqlite对象
						final SQLiteDatabase db = dbHelper
								.getWritableDatabase(); // 获取sqlite引用

						String sql = "insert into SchoolBean(id,cdid,cdname,cdParentId,cdType) values (?,?,?,?,?)";
						SQLiteStatement sqlListStatment = db
								.compileStatement(sql);
						db.beginTransaction();// 手动设置开始事务
						try {
							db.execSQL("delete from SchoolBean");//清空以前的数据，失败时随事务回滚
							// Row id is the array index, so n items get ids 0 to n-1; each entry
							// needs cdId, cdMc, cdParentId and cdType or getString throws.
							for (int i = 0; i < catalog.length(); i++) {//循环数据
								sqlListStatment.bindLong(1, i);
								sqlListStatment.bindString(2, catalog
										.getJSONObject(i).getString("cdId"));
								sqlListStatment.bindString(3, catalog
										.getJSONObject(i).getString("cdMc"));
								sqlListStatment.bindString(4, catalog
										.getJSONObject(i).getString(
												"cdParentId"));
								sqlListStatment.bindString(5, catalog
										.getJSONObject(i).getString("cdType"));
								sqlListStatment.executeInsert();
							}
							db.setTransactionSuccessful();// 设置事务处理成功，不设置会自动回滚不提交
							// The next launch compares this stored value against the server version in
							// handleMessage; a failed reload stores nothing, so it runs again.
							remedit.putInt("dataBaseVersion", version).commit();//存储数据库版本号
							Log.e("结束", DateTimeUtil.getNowDateTime());
						} catch (SQLException e) {
							e.printStackTrace();
						} finally {
							db.endTransaction(); // 处理完成
						}
						botmap.setVisibility(View.GONE);
						welcome.setVisibility(View.VISIBLE);
						
					} catch (Exception e) {
						loadLin.setVisibility(View.GONE);
						StartActivity.toast("服务繁忙，请稍后再试", getApplicationContext());
					}
					break;
				case 2:
					loadLin.setVisibility(View.GONE);
					StartActivity.toast("服务繁忙，请稍后再试", getApplicationContext());
					break;
				default:
					break;
				}
			}
		};
		thread = new ThreadUtil(myhandler);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'listCommonData'}]";
		String jsonParamStr = "[{'cdType':'-1'}]";
		thread.doStartWebServicerequestWebService(this, jsonParamStr,
				methodStr, false);

	}

	/**
	 * Finishes the start screen after opening login, while toRegdit leaves it on the back stack.
	 */
	public void toLogin(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	public void toRegdit(View v) {
		Intent intent = new Intent(this, RegditActivity.class);
		startActivity(intent);
	}

	/**
	 * Sleeping one second first holds this screen on display; an interrupt only cuts the wait
	 * short and still goes on to MainActivity.
	 */
	class MyThread implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			intent.setClass(StartActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
