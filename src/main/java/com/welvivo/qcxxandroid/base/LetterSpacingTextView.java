/*
 * Text view whose letter spacing is given in pixels.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose setLetterSpacing takes the space between letters in pixels (callers give 3 or
 * 5) instead of a fraction of the text size.
 */
public class LetterSpacingTextView extends TextView {

	public LetterSpacingTextView(Context context) {
		super(context);
	}

	public LetterSpacingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Divides by the current text size, e.g. 5 px at 20 px text gives 0.25. Set the text size
	 * first, because a later size change keeps the fraction, not the pixels.
	 */
	@Override
	public void setLetterSpacing(float spacing) {
		// 像素换算成字号的倍数
		super.setLetterSpacing(spacing / getTextSize());
	}
}
