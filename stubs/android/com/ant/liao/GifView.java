/*
 * Shows only the first frame, unlike the library's animating GifView; the type set here is never
 * read.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Stand-in for the GifView widget of the com.ant.liao library, which no reachable repository
 * serves. It shows the first frame of the given image; an image that cannot be decoded leaves the
 * view empty.
 */
public class GifView extends ImageView {

	/** 解码显示方式 */
	public enum GifImageType {
		WAIT_FINISH, SYNC_DECODER, COVER
	}

	/** 只显示第一帧，各种方式显示效果相同 */
	private GifImageType imageType = GifImageType.SYNC_DECODER;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(InputStream is) {
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		if (bitmap != null) {
			setImageBitmap(bitmap);
		}
	}

	public void setGifImage(int resId) {
		setGifImage(getResources().openRawResource(resId));
	}

	public void setGifImageType(GifImageType type) {
		imageType = type;
	}
}
