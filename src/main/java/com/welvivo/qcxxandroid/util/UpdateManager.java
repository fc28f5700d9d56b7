/*
 * Asks the user whether to download a new version and, on yes, streams the APK at the given URL
 * into a file under external storage on a background thread. Progress, completion and failure come
 * back as messages to mHandler, which runs on the main looper, updates or closes the progress
 * dialog and launches the installer. checkUpdateInfo is the entry point. showDownloadDialog must
 * set mProgressDialog and apkFile before the thread starts, because the handler and the download
 * both use them.
 */
package com.welvivo.qcxxandroid.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 提示有新版本；确认后下载安装包（显示进度），下载完成后打开安装界面。
 */
public class UpdateManager {

	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAIL = 3;

	private Context mContext;
	private String apkUrl;
	private String version;
	private File apkFile;
	private ProgressDialog mProgressDialog;

	/**
	 * Bound to the main looper so that dialog changes sent from the download thread happen on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgressDialog.setProgress(msg.arg1);
				break;
			case DOWN_OVER:
				mProgressDialog.dismiss();
				installApk();
				break;
			case DOWN_FAIL:
				mProgressDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	public UpdateManager(Context context, String url, String version) {
		this.mContext = context;
		this.apkUrl = url;
		this.version = version;
	}

	// 显示有新版本的对话框
	public void checkUpdateInfo() {
		new AlertDialog.Builder(mContext).setTitle("软件版本更新")
				.setMessage("发现新版本 " + version + "，是否下载更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void showDownloadDialog() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("正在下载新版本");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		// Not cancelable, so the dialog only closes on DOWN_OVER or DOWN_FAIL.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		File dir = new File(Environment.getExternalStorageDirectory(), "qcxx");
		dir.mkdirs();
		apkFile = new File(dir, "qcxx_" + version + ".apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[4096];
			int count = 0;
			int lastProgress = -1;
			int numread;
			while ((numread = is.read(buf)) != -1) {
				fos.write(buf, 0, numread);
				count += numread;
				// Multiplies as long because count*100 would overflow an int above about 21 MB;
				// e.g. 512000 of 2048000 bytes gives 25. An unknown length (-1) keeps progress at
				// 0.
				int progress = length > 0 ? (int) (count * 100L / length) : 0;
				// Posting only on change caps progress updates at 101 messages, however many
				// chunks arrive.
				if (progress != lastProgress) {
					lastProgress = progress;
					mHandler.obtainMessage(DOWN_UPDATE, progress, 0).sendToTarget();
				}
			}
			fos.close();
			is.close();
			conn.disconnect();
			mHandler.sendEmptyMessage(DOWN_OVER);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(DOWN_FAIL);
		}
	}

	// 打开安装界面
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when mContext is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
