/*
 * Declares an empty class with no fields or methods.
 */
package com.welvivo.qcxxandroid.util;

public class SoundPlay {
}
