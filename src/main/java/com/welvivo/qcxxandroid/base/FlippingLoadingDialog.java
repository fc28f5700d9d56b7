/*
 * Shows a titleless loading dialog with a message, a flipping icon and an animated GIF. The
 * constructor sets the layout before init binds the views, so the views exist by the time setText
 * is called. dismiss closes the window only while it is showing.
 */
package com.welvivo.qcxxandroid.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.ant.liao.GifView;
import com.welvivo.qcxxandroid.R;

public class FlippingLoadingDialog extends Dialog {

	private FlippingImageView mFivIcon;
	private HandyTextView mHtvText;
	private GifView xlistview_header_progressbar;
	private String mText;

	public FlippingLoadingDialog(Context context, String text) {
		super(context, R.style.MyDialogStyle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mText = text;

		setContentView(R.layout.common_flipping_loading_diloag);

		init();
	}

	private void init() {
		
		mFivIcon = (FlippingImageView) 
				findViewById(R.id.loadingdialog_fiv_icon);
		mHtvText = (HandyTextView) findViewById(R.id.loadingdialog_htv_text);
		
		
		
		xlistview_header_progressbar=(GifView) findViewById(R.id.xlistview_header_progressbar);
		
		// A failure while loading the GIF is swallowed, so the dialog still opens with its text
		// and flipping icon.
		try {
			xlistview_header_progressbar.setGifImage(R.drawable.loading);
			xlistview_header_progressbar.setGifImageType(GifView.GifImageType.COVER);
		} catch (Exception e) {
		}
		
		mFivIcon.startAnimation();
		mHtvText.setText(mText);
	}

	public void setText(String text) {
		mText = text;
		mHtvText.setText(mText);
	}

	@Override
	public void dismiss() {
		if(isShowing()){
			xlistview_header_progressbar.destroyDrawingCache();
			super.dismiss();
			
		}
		
	}
	
}
