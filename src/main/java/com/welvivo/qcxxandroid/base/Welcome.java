/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.welvivo.qcxxandroid.base;

public class Welcome {
}
