/*
 * Stops parent views from intercepting from the first down event on, so the whole gesture stays
 * with this pager. On up, a touch with no movement at all counts as a tap and is reported to the
 * MoveListener without reaching ViewPager. A long, nearly vertical drag is reported as downMove or
 * upMove, and then the event still goes to ViewPager for paging.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class ChildViewPager extends ViewPager{
	
	PointF downP = new PointF();
	PointF curP = new PointF();
	private int downY;
	/**
	 * DISTAN is the largest horizontal drift, and SORDISAN the smallest vertical travel, for a
	 * vertical swipe, in pixels.
	 */
	private int DISTAN = 200;
	private int SORDISAN = 500;
	MoveListener movelisten;
	
	public ChildViewPager(Context context) {
		super(context);
	}

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		Log.e("dispatchTouchEvent(MotionEvent ev)", handled+"");
		return handled;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.e("onTouchEvent", "onTouchEvent");
		curP.x=ev.getX();
		curP.y=ev.getY();
		if (ev.getAction()==MotionEvent.ACTION_DOWN) {
			downP.x=ev.getX();
			downP.y=ev.getY();
			downY=(int) curP.y;
			// Requesting on both down and move keeps vertical gestures in this view, which is why
			// vertical swipes are detected here and not by the parent.
			this.getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (ev.getAction()==MotionEvent.ACTION_MOVE) {
			this.getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (ev.getAction()==MotionEvent.ACTION_UP) {
			Log.e("downP.x+curP.x", downP.x+"  "+curP.x);
			// Exact equality means any movement at all rules out a tap.
			if (downP.x==curP.x&&downP.y==curP.y) {				
				onSingleTouch();
				return true;
			}
			// For example, down at (100, 300) and up at (150, 900) gives dx 50 < 200 and dy 600 >
			// 500 with y increasing, so downMove fires.
			if (Math.abs((int) (downP.x-curP.x))<DISTAN&&Math.abs((int)(curP.y-downY))>SORDISAN&&curP.y>downY) {
				Log.e("下拉", "下拉");
				movelisten.downMove();
			}else if (Math.abs((int) (downP.x-curP.x))<DISTAN&&Math.abs((int)(curP.y-downY))>SORDISAN&&curP.y<downY) {
				Log.e("上拉", "上拉");
				movelisten.upMove();
			}
		}
		return super.onTouchEvent(ev);
	}
	
	public void onSingleTouch() {
		if (movelisten != null) {
			movelisten.onSingleTouch();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
	
	public void setMoveListener(MoveListener movelistener){
		this.movelisten=movelistener;
	}
	
}
