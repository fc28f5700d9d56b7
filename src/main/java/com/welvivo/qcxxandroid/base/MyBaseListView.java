/*
 * List view whose rows can be deleted by long press. onItemLongClick asks the listener's
 * isCandelete, clears any previously marked row, greys the pressed one and calls
 * onDelete(position). The caller calls deleteItem() when done, which restores the saved
 * background.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be deleted: a long press on a row asks the listener isCandelete and
 * then onDelete for that row, which stays marked until deleteItem() is called.
 */
public class MyBaseListView extends ListView implements AdapterView.OnItemLongClickListener {
	private OnDeleteListioner mOnDeleteListioner;
	/** 长按选中、等待删除的行及其原背景 */
	private View mDeleteView;
	private Drawable mDeleteViewBg;

	public MyBaseListView(Context context) {
		super(context);
		setOnItemLongClickListener(this);
	}

	public MyBaseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	public void setDeleteListioner(OnDeleteListioner onDeleteListioner) {
		mOnDeleteListioner = onDeleteListioner;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false, with no listener or for a refused row, leaves the press to normal
		// long-click handling.
		if (mOnDeleteListioner == null || !mOnDeleteListioner.isCandelete(position)) {
			return false;
		}
		// Clearing first restores the last marked row, so at most one row is grey at a time.
		deleteItem();
		mDeleteView = view;
		// The background is saved before greying so deleteItem can put it back, even when it was
		// null.
		mDeleteViewBg = view.getBackground();
		view.setBackgroundColor(Color.LTGRAY);
		mOnDeleteListioner.onDelete(position);
		return true;
	}

	/**
	 * 删除完成后取消行的选中标记（再次长按时也先取消上一行的）
	 */
	public void deleteItem() {
		if (mDeleteView != null) {
			mDeleteView.setBackgroundDrawable(mDeleteViewBg);
			mDeleteView = null;
		}
	}
}
