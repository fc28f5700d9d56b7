/*
 * Callbacks to delete an indexed item, check whether it can be deleted, and go back.
 */
package com.welvivo.qcxxandroid.base;

public interface OnDeleteListioner {
	public void onDelete(int index);
	public void onDelete(int index,String str);
	public boolean isCandelete(int index);
	public void onBack();
}
