/*
 * Callback reporting a single touch on the item at an index.
 */
package com.welvivo.qcxxandroid.base;

public interface OnSingleTouchListener {
	public void onSingleTouch(int index);
}
