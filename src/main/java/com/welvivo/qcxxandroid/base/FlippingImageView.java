/*
 * Image view that spins about its own centre without end once startAnimation() is called.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * ImageView that keeps turning once startAnimation() is called (the loading dialog's icon).
 */
public class FlippingImageView extends ImageView {

	public FlippingImageView(Context context) {
		super(context);
	}

	public FlippingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAnimation() {
		// A pivot at 0.5 of its own width and height turns it about its centre. One full turn
		// takes 1000 ms at constant speed and repeats forever, until the animation is cleared.
		RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		startAnimation(animation);
	}
}
