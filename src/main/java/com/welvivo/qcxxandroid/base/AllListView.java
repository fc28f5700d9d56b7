/*
 * Makes a list view measure to the full height of all its rows, so a scrolling parent can hold it
 * without inner scrolling.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that takes the full height of all its rows, so it can sit inside a scrolling view.
 */
public class AllListView extends ListView {

	public AllListView(Context context) {
		super(context);
	}

	public AllListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * AT_MOST with Integer.MAX_VALUE >> 2 sets a bound far above any real height while staying
	 * inside the size bits a spec can hold.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 不限高度，全部展开
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
