/*
 * Globals.childImageTouched is cleared before each event reaches this view and by each move. It is
 * set only while a down is being handled, and that window is what AllScrollView reads. On down the
 * event's action is rewritten to ACTION_MOVE in place, so any code that reads the same event
 * object after this call sees a move. onTouchEvent returns true for every action, so this view
 * takes the whole gesture and the superclass handler never runs.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.welvivo.qcxxandroid.util.Globals;

/**
 * Classifies each finished touch as a tap, a vertical swipe or a horizontal swipe and forwards it
 * to movelisten. Its down events are flagged through Globals.childImageTouched.
 */
public class ChildeImageView extends ImageView {

	PointF downP = new PointF();
	PointF curP = new PointF();
	/**
	 * In pixels: a tap stays under 10 on both axes. A vertical swipe moves under 200 horizontally
	 * and over 200 vertically, and a horizontal swipe the reverse.
	 */
	private int DISTAN = 200;
	private int SORDISAN = 200;
	private int CLICKSIAN = 10;
	MoveListener movelisten;
	private Context context;

	public ChildeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Globals.childImageTouched=false;
	}
	
	public ChildeImageView(Context context) {
		super(context);
		this.context = context;
		Globals.childImageTouched=false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Globals.childImageTouched=false;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		curP.x = ev.getX();
		curP.y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downP.x = ev.getX();
			downP.y = ev.getY();
			Globals.childImageTouched=true;
			Log.e("imageintec",Globals.childImageTouched+"");
			// The grandparent is asked, not the direct parent; AllScrollView's own detached
			// instance has no parent to ask.
			if (this.getParent() != null)
				this.getParent().getParent().requestDisallowInterceptTouchEvent(true);
			ev.setAction(MotionEvent.ACTION_MOVE);
			break;
		case MotionEvent.ACTION_UP:
			// For example, down at (50, 50) and up at (300, 80) gives dx 250 > 200 and dy 30 < 200
			// with x increasing, so rightitem fires. Moves between 10 and 200 on both axes, or
			// exactly 200, match no branch and are dropped.
			if (Math.abs((int) (downP.x - curP.x)) < CLICKSIAN
					&& Math.abs((int) (curP.y - downP.y)) < CLICKSIAN) {// 点击响应
				onSingleTouch();
			} else if (Math.abs((int) (downP.x - curP.x)) < DISTAN
					&& Math.abs((int) (curP.y - downP.y)) > SORDISAN
					&& curP.y > downP.y) {// 纵向下滑
				this.getParent().getParent().requestDisallowInterceptTouchEvent(true);
				downMove();
			} else if (Math.abs((int) (downP.x - curP.x)) < DISTAN
					&& Math.abs((int) (curP.y - downP.y)) > SORDISAN
					&& curP.y < downP.y) {// 纵向上拉
				this.getParent().getParent().requestDisallowInterceptTouchEvent(true);
				upMove();
			} else if(Math.abs((int) (downP.x - curP.x)) > DISTAN
					&& Math.abs((int) (curP.y - downP.y)) < SORDISAN
					&& curP.x < downP.x){// 横向左划
				leftitem();
			}else if(Math.abs((int) (downP.x - curP.x)) > DISTAN
					&& Math.abs((int) (curP.y - downP.y)) < SORDISAN
					&& curP.x > downP.x){// 横向右划
				rightitem();
			}

			break;
		case MotionEvent.ACTION_MOVE:
			// After any move, the flag no longer marks this gesture as a fresh down.
			Globals.childImageTouched=false;
			this.getParent().getParent().requestDisallowInterceptTouchEvent(true);
			break;
		}
		return true;
	}

	/**
	 * Each forwarder does nothing until setMoveListener has been called.
	 */
	public void onSingleTouch() {
		if (movelisten != null) {
			movelisten.onSingleTouch();
		}
	}

	public void downMove() {
		if (movelisten != null) {
			movelisten.downMove();
		}
	}

	public void upMove() {
		if (movelisten != null) {
			movelisten.upMove();
		}
	}

	public void leftitem() {
		if (movelisten != null) {
			movelisten.leftitem();
		}
	}
	
	public void rightitem(){
		if (movelisten != null) {
			movelisten.rightitem();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	public void setMoveListener(MoveListener movelistener) {
		this.movelisten = movelistener;
	}
}
