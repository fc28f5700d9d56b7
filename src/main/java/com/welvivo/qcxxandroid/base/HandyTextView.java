/*
 * Plain text view with both standard constructors, so layouts can inflate it by name; it adds no
 * behaviour.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the loading dialog.
 */
public class HandyTextView extends TextView {

	public HandyTextView(Context context) {
		super(context);
	}

	public HandyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
