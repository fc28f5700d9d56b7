/*
 * Declares one callback, onSingleTapUp, taking no arguments, returning nothing.
 */
package com.welvivo.qcxxandroid.base;

public interface ListViewonSingleTapUpListenner {
	public abstract void onSingleTapUp();
}
