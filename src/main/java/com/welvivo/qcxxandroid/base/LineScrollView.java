/*
 * A vertical scroll view that intercepts a touch only when the default ScrollView test and a
 * gesture detector both agree, so a mostly horizontal drag is left to its children. The decision
 * holds for the whole gesture and resets on ACTION_UP.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class LineScrollView extends ScrollView {
	private GestureDetector mGestureDetector = new GestureDetector(new YScrollDetector());
	private boolean canScroll = true;
	View.OnTouchListener mGestureListener;

	public LineScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			canScroll =true;
		}
		return super.onInterceptTouchEvent(ev)
				&& mGestureDetector.onTouchEvent(ev);
	}

	// Intercepts only gestures that are mainly vertical
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Once false, canScroll stays false until ACTION_UP; for example, distanceX 10 and
			// distanceY 4 give false.
			if (canScroll) {
				if (Math.abs(distanceY) >= Math.abs(distanceX)) {
					canScroll = true;
				} else {
					canScroll = false;
				}
			}
			return canScroll;
		}
	}
}
