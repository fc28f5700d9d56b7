/*
 * Small helpers for ids, the local timestamp, a width-weighted character count, PNG encoding of a
 * Bitmap and wrapping text for display.
 */
package com.welvivo.qcxxandroid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class GlobalUtil {

	// 32位唯一编号
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// 本机当前时间 yyyy-MM-dd HH:mm:ss
	public static String getLocalDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// 字数：中文等双字节字符算2个，英文数字算1个
	public static int getWordCount(String s) {
		if (s == null) {
			return 0;
		}
		// Every char outside 0x00–0xff becomes two asterisks, so "ab汉字" counts 2+4=6; a character
		// outside the basic plane is two chars and counts 4.
		return s.replaceAll("[^\\x00-\\xff]", "**").length();
	}

	// Bitmap 转 PNG 字节，needRecycle 为 true 时回收原图
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	// 把文字转成可显示的内容（不含表情编码，即原文）
	public static SpannableStringBuilder strToImgFace(TextView textView, String content, Context context) {
		// textView and context are not used; null content yields an empty builder.
		return new SpannableStringBuilder(content == null ? "" : content);
	}
}
