package com.welvivo.qcxxandroid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
