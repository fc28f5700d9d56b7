package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.welvivo.qcxxandroid.util.Globals;

/**
 * ScrollView that leaves a down event to its children when childer reports it as handled and
 * Globals.childImageTouched is set.
 */
public class AllScrollView extends ScrollView {
	ChildeImageView childer;
	public AllScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		childer =new ChildeImageView(context);
	}

	public AllScrollView(Context context) {
		super(context);
		childer =new ChildeImageView(context);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return super.computeHorizontalScrollRange();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.e("intec", Globals.childImageTouched+"");
		// ChildeImageView sets Globals.childImageTouched on its own down events. When the flag is set, the
		// down event is not intercepted here, so the gesture stays with the child.
		if (ev.getAction()==MotionEvent.ACTION_DOWN&&childer.onTouchEvent(ev)&&Globals.childImageTouched) {
			return false;
		}else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		Log.e("dispatchTouchEvent", "dispatchTouchEvent");
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
			if (ev.getAction()==MotionEvent.ACTION_DOWN&&childer.onTouchEvent(ev)&&Globals.childImageTouched) {
				return false;
			}else {
				return super.onTouchEvent(ev);
			}
	}

}
