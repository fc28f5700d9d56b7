/*
 * Shows a bottom-styled dialog with five share targets and sends a link to Globals.serverUrl
 * through whichever one the user taps. onCreate binds all five rows to onClick and starts an
 * asynchronous load of imgUrl. When that load completes, the image is scaled into the shared
 * bitmap field. The two IWXAPI paths use that bitmap as the thumbnail and fall back to the logo
 * drawable if it is still null. The two Tencent paths pass imgUrl itself in a Bundle and report
 * the outcome through BaseUiListener toasts.
 */
package com.welvivo.qcxxandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.Globals;

import java.util.ArrayList;

public class ShareDialog extends Dialog implements
		View.OnClickListener {
	/**
	 * Each row is found in onCreate and handled by the same onClick, which tells them apart by
	 * view id.
	 */
	private LinearLayout pengyou, weixin, weibo, qq, qzone;

	private IWXAPI api;
	/**
	 * Null until the image loader finishes or a share substitutes the logo. A later completed load
	 * still overwrites it.
	 */
	private Bitmap bitmap;
	private String imgUrl;
	/**
	 * Used for resources, toasts and the Tencent calls, which cast it to Activity, so the dialog
	 * must be created with an Activity.
	 */
	private Context context;

	public ShareDialog(Context context, String imgUrl) {
		super(context, R.style.MyDialogStyleBottom);
		this.imgUrl = imgUrl;
		this.context = context;
		// A tap outside the dialog dismisses it.
		setCanceledOnTouchOutside(true);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_dialog);
		pengyou = (LinearLayout) findViewById(R.id.pengyou);
		weixin = (LinearLayout) findViewById(R.id.weixin);
		weibo = (LinearLayout) findViewById(R.id.weibo);
		qq = (LinearLayout) findViewById(R.id.qq);
		qzone = (LinearLayout) findViewById(R.id.qzone);
		pengyou.setOnClickListener(this);
		weixin.setOnClickListener(this);
		weibo.setOnClickListener(this);
		qq.setOnClickListener(this);
		qzone.setOnClickListener(this);
		// Created in onCreate, so both IWXAPI share methods depend on onCreate having run first.
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		// The load is asynchronous, so a click before it completes, or after it fails, gets the
		// logo as the thumbnail.
		ImageLoader.getInstance() .loadImage(imgUrl, 
				new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The scale is fixed at 150x150 without keeping the aspect ratio, so a
						// 600x300 image is squeezed horizontally.
						bitmap = Bitmap.createScaledBitmap(loadedImage, 150, 150, true);					
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
	}

	@SuppressWarnings("deprecation")
	private void sharePengyou() {
		

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Globals.serverUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "我分享了一张青春秀秀的照片，快来围观！";
		msg.description = "我分享了一张青春秀秀的照片，快来围观！";
		// The fallback is stored in the field, so later shares reuse it unless the loader
		// overwrites it.
		if(bitmap==null){
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		}
		msg.thumbData = GlobalUtil.bmpToByteArray(bitmap, false);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction identifier for this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Timeline scene; shareWeixin differs mainly in using the session scene and a shorter
		// title.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}

	@SuppressWarnings("deprecation")
	private void shareWeixin() {

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Globals.serverUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "青春秀秀";
		msg.description = "我分享了一张青春秀秀的照片，快来围观！";
		if(bitmap==null){
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
		}
		msg.thumbData = GlobalUtil.bmpToByteArray(bitmap, false);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);

	}

	private void shareWeibo() {

	}

	private void shareQQ() {
		Bundle bundle = new Bundle();
		bundle.putInt("req_type", 1);
		bundle.putString("title", "青春秀秀");
		bundle.putString("summary", "我分享了一张青春秀秀的照片，快来围观！");
		bundle.putString("targetUrl", Globals.serverUrl);
		// The QQ share takes a single image address string, while the Qzone share puts the same
		// address in a list.
		bundle.putString("imageUrl", imgUrl);
		bundle.putString("appName", "青春秀秀");
		// A new Tencent instance is created for each share rather than kept in a field.
		Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
		mTencent.shareToQQ((Activity)context, bundle, new BaseUiListener());
	}
	private void shareQzone() {
		Bundle bundle = new Bundle();
		bundle.putInt("req_type", 1);
		bundle.putString("title", "青春秀秀");
		bundle.putString("summary", "我分享了一张青春秀秀的照片，快来围观！");
		bundle.putString("targetUrl", Globals.serverUrl);
		ArrayList<String> imgList = new ArrayList<String>();
		imgList.add(imgUrl);
		bundle.putStringArrayList("imageUrl", imgList);
		bundle.putString("appName", "青春秀秀");
		Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
		mTencent.shareToQzone((Activity)context, bundle, new BaseUiListener());
	}
	
	@Override
	public void onClick(View v) {
		// Any view id other than the five rows falls through to the default case and does nothing.
		switch (v.getId()) {
		case R.id.pengyou:
			sharePengyou();
			break;
		case R.id.weixin:
			shareWeixin();
			break;
		case R.id.weibo:
			shareWeibo();
			break;
		case R.id.qq:
			shareQQ();
			break;
		case R.id.qzone:
			shareQzone();
			break;

		default:
			break;
		}
	}
	/**
	 * Shows a toast on completion or error. Cancelling the share does nothing.
	 */
	private class BaseUiListener implements IUiListener {


		@Override
		public void onComplete(Object response) {
			Toast.makeText(context, "分享成功",1000).show();	
		}
		@Override
		public void onError(UiError e) {
			Toast.makeText(context, "分享失败",1000).show();

		}
		@Override
		public void onCancel() {

		}
	}
}
