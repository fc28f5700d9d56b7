/*
 * Declares five no-argument callbacks: single touch, right item, left item, up, down.
 */
package com.welvivo.qcxxandroid.base;

public interface MoveListener {
	void onSingleTouch();
	void rightitem();
	void leftitem();
	void upMove();
	 void downMove();
}
