/*
 * Callback receiving an integer connection state and a reason string.
 */
package com.welvivo.qcxxandroid.chat.xmpp;

public interface IConnectionStatusCallback {
    public void connectionStatusChanged(int connectedState, String reason);
}
