/*
 * Formats and compares date-time strings in the app's "yyyy-MM-dd HH:mm:ss" form and computes the
 * current week's Monday and Sunday bounds; every call makes a new SimpleDateFormat.
 */
package com.welvivo.qcxxandroid.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	// 当前时间 yyyy-MM-dd HH:mm:ss
	public static String getNowDateTime() {
		return new SimpleDateFormat(FORMAT).format(new Date());
	}

	// 时间 a 减去时间 b 的毫秒数，格式错误返回 0
	public static long getTimeInterval(String a, String b, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			return sdf.parse(a).getTime() - sdf.parse(b).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	// 从时间 a 到时间 b 过了多久：刚刚、N分钟前、N小时前、N天前，一周以上显示日期
	public static String getTimeIntervalStr(String a, String b, String format) {
		Date date;
		try {
			date = new SimpleDateFormat(format).parse(a);
		} catch (ParseException e) {
			return a;
		}
		// interval is b minus a; a b earlier than a, or an unparsable b, gives at most 0 and so
		// "刚刚". Example: 90 minutes gives "1小时前", and 8 days falls through to a's date.
		long interval = getTimeInterval(b, a, format);
		long minutes = interval / (60 * 1000);
		if (minutes < 1) {
			return "刚刚";
		}
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + "小时前";
		}
		long days = hours / 24;
		if (days < 7) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	// 本周一 00:00:00
	public static String getCurrentMonday() {
		return new SimpleDateFormat(FORMAT).format(getMonday().getTime());
	}

	// 本周日 23:59:59
	public static String getCurrentSunday() {
		Calendar cal = getMonday();
		cal.add(Calendar.DATE, 6);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		return new SimpleDateFormat(FORMAT).format(cal.getTime());
	}

	private static Calendar getMonday() {
		Calendar cal = Calendar.getInstance();
		// 周一为0，周日为6
		int offset = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		cal.add(Calendar.DATE, -offset);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
