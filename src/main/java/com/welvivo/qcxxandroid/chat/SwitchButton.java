/*
 * Draws its own on/off switch. onMeasure asks for 50 by 30 dp unless the parent fixes the size,
 * and onDraw paints the track and knob from isChecked(). setChecked adds invalidate, so every
 * state change is redrawn, including the one a click makes through toggle.
 */
package com.welvivo.qcxxandroid.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track (green when on) with a round knob on the right when on and on the
 * left when off. A click toggles it and tells the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF track = new RectF();

	public SwitchButton(Context context) {
		super(context);
		setClickable(true);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// e.g. at density 2 this asks for 100 by 60 px.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		track.set(0, 0, getWidth(), h);
		paint.setColor(isChecked() ? Color.rgb(0x4C, 0xC5, 0x52) : Color.rgb(0xCC, 0xCC, 0xCC));
		canvas.drawRoundRect(track, h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		// The knob centre sits h/2 from one end, and radius h/2 - 2 leaves a 2 px rim. At 100 by
		// 60 px the centre is at x 70 when on and x 30 when off, with radius 28.
		float cx = isChecked() ? getWidth() - h / 2 : h / 2;
		canvas.drawCircle(cx, h / 2, h / 2 - 2, paint);
	}
}
