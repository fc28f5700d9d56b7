/*
 * Renders one conversation of notes per row from ChatMsgBean items and picks the other party's
 * fields by tab. When tabHostValue is 0 it reads the sender fields and shows the unread badge from
 * prepare1. Any other value reads the recipient fields and hides the badge. The name view's tag
 * packs the other user's id and image URL into one comma-separated string for the click handler to
 * split.
 */
package com.welvivo.qcxxandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.base.OnDeleteListioner;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.Globals;

import org.apache.commons.lang.StringUtils;

import java.util.List;

/**
 * One row per conversation of notes: the other side's head image and nick name, the note and its
 * time, and on the received tab the unread count kept in prepare1. The name view's tag is
 * "otherUserId,otherImgUrl" for MyZhiTiaoActivity's click handler.
 */
public class MyZhiTiaoAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, so changes the caller makes appear after notifyDataSetChanged.
	 */
	private List<ChatMsgBean> list;
	/** 0 收到的直条，1 发出的直条 */
	private int tabHostValue;
	private OnDeleteListioner onDeleteListioner;

	public MyZhiTiaoAdapter(Context context, List<ChatMsgBean> list, int tabHostValue) {
		this.context = context;
		this.list = list;
		this.tabHostValue = tabHostValue;
	}

	public void setOnDeleteListioner(OnDeleteListioner onDeleteListioner) {
		this.onDeleteListioner = onDeleteListioner;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.my_zhi_tiao_adapter, null);
		}
		ImageView headImg = (ImageView) convertView.findViewById(R.id.headImg);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		TextView time = (TextView) convertView.findViewById(R.id.time);
		TextView num = (TextView) convertView.findViewById(R.id.num);
		ChatMsgBean msg = list.get(position);
		// 对方：收到的看发送人，发出的看接收人
		boolean received = tabHostValue == 0;
		String otherUserId = received ? msg.getFromUserId() : msg.getToUserId();
		String otherImgUrl = received ? msg.getImgUrl() : msg.getToImgUrl();
		ImageLoader.getInstance().displayImage(otherImgUrl, headImg, Globals.headOptions);
		name.setText(received ? msg.getNickName() : msg.getToNickName());
		// split(",") 丢掉末尾的空串，没有头像地址时写一个空格
		name.setTag(otherUserId + "," + StringUtils.defaultIfEmpty(otherImgUrl, " "));
		content.setText(msg.getContent());
		time.setText(DateTimeUtil.getTimeIntervalStr(msg.getTimeSend(), DateTimeUtil.getNowDateTime(),
				"yyyy-MM-dd HH:mm:ss"));
		// 未读条数只在收到的一栏显示
		if (received && StringUtils.isNotEmpty(msg.getPrepare1()) && !"0".equals(msg.getPrepare1())) {
			// prepare1 holds the count as text; null, empty or "0" hides the badge.
			num.setText(msg.getPrepare1());
			num.setVisibility(View.VISIBLE);
		} else {
			// Always reset, because a recycled row could otherwise keep an old badge.
			num.setVisibility(View.GONE);
		}
		return convertView;
	}
}
