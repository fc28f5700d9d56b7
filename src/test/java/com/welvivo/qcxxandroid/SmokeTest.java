package com.welvivo.qcxxandroid;

import static org.junit.Assert.assertEquals;

import com.welvivo.qcxxandroid.base.BaseActivity;

import org.junit.Test;

public class SmokeTest extends StandInTest {
	@Test
	public void logsIn() throws Exception {
		String number = registerUser("小明");
		logIn(number, "pw123");
		assertEquals(number, BaseActivity.sp.getString("userId", ""));
	}
}
