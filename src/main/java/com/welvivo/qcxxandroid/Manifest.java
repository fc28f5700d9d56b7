/*
 * Holds the custom permission name string for the XMPP message receiver.
 */
package com.welvivo.qcxxandroid;

public final class Manifest {
    public static final class permission {
        public static final String XMPPMessageReciver="com.welvivo.qcxxandroid.XMPPMessageReciver";
    }
}
