/*
 * Grid view that measures to the full height of all its rows, so a scrolling parent can hold it
 * without inner scrolling.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that takes the full height of all its rows, so it can sit inside a scrolling view.
 */
public class MyClassotherGridview extends GridView {

	public MyClassotherGridview(Context context) {
		super(context);
	}

	public MyClassotherGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * AT_MOST with Integer.MAX_VALUE >> 2 gives a bound far above any real height, while the value
	 * stays inside the size bits a measure spec can hold.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 不限高度，全部展开
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
