package com.welvivo.qcxxandroid.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welvivo.qcxxandroid.R;

/**
 * 全局设置：服务器地址、图片显示选项和触摸标记。
 */
public class Globals {

	// 服务器地址，接口请求、图片和分享链接都以它为准
	public static String serverUrl = "http://127.0.0.1:8080/wechat";

	// ChildeImageView 按下时置为 true，AllScrollView 据此不拦截事件
	public static boolean childImageTouched = false;

	// 头像
	public static DisplayImageOptions headOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_head)
			.showImageForEmptyUri(R.drawable.default_head)
			.showImageOnFail(R.drawable.default_head)
			.cacheInMemory(true).cacheOnDisk(true).build();

	// 图片
	public static DisplayImageOptions picOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_pic)
			.showImageForEmptyUri(R.drawable.default_pic)
			.showImageOnFail(R.drawable.default_pic)
			.cacheInMemory(true).cacheOnDisk(true).build();
}
