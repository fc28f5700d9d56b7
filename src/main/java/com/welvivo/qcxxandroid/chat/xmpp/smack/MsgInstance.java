package com.welvivo.qcxxandroid.chat.xmpp.smack;

import com.welvivo.qcxxandroid.bean.ChatMsgBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between ChatMsgBean and the JSON message body. Both methods must use the same key
 * names.
 */
public class MsgInstance {



	/**
	 * 将消息内容的body属性转换为json格式的字符串
	 */
	public static String getChatMsgBody(ChatMsgBean chatBean) {
		JSONObject bodyJson = new JSONObject();
		try {
			// A getter that returns null removes the key instead of storing it, so getChatMsgBean
			// stops filling at that field.
			bodyJson.put("chatTopic", chatBean.getChatTopic());
			bodyJson.put("type", chatBean.getType());
			bodyJson.put("toUserId", chatBean.getToUserId());
			bodyJson.put("toNickName", chatBean.getToNickName());
			bodyJson.put("toImgUrl", chatBean.getToImgUrl());
			bodyJson.put("content", chatBean.getContent());
			bodyJson.put("fromUserId", chatBean.getFromUserId());
			bodyJson.put("imgUrl", chatBean.getImgUrl());
			bodyJson.put("nickName", chatBean.getNickName());
			bodyJson.put("timeSend", chatBean.getTimeSend());
			bodyJson.put("fileSize", chatBean.getFileSize());
			bodyJson.put("timeLen", chatBean.getTimeLen());
			bodyJson.put("fileData", chatBean.getFileData());
			bodyJson.put("timeStamp", chatBean.getTimeStamp());
			bodyJson.put("prepare1", chatBean.getPrepare1());
			bodyJson.put("prepare2", chatBean.getPrepare2());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bodyJson.toString();
	}

	/**
	 * 将消息内容的body属性由JSON字符串转换为 ChatBEAN
	 */
	public static ChatMsgBean getChatMsgBean(String chatBody, int msgtype) {
		ChatMsgBean chatBean = new ChatMsgBean();
		try {
			// If chatBody is not valid JSON, the bean comes back with every field unset, including
			// msgtype.
			JSONObject bodyJson = new JSONObject(chatBody);
			chatBean.setMsgtype(msgtype);
			// getString throws on any missing key, so every field after the first missing one
			// keeps its default. The order of these calls decides which fields survive.
			chatBean.setChatTopic(bodyJson.getString("chatTopic"));
			chatBean.setType(bodyJson.getString("type"));
			chatBean.setContent(bodyJson.getString("content"));
			chatBean.setFromUserId(bodyJson.getString("fromUserId"));
			chatBean.setImgUrl(bodyJson.getString("imgUrl"));
			chatBean.setNickName(bodyJson.getString("nickName"));
			chatBean.setToUserId(bodyJson.getString("toUserId"));
			chatBean.setToImgUrl(bodyJson.getString("toImgUrl"));
			chatBean.setToNickName(bodyJson.getString("toNickName"));
			chatBean.setTimeSend(bodyJson.getString("timeSend"));
			chatBean.setFileSize(bodyJson.getString("fileSize"));
			chatBean.setTimeLen(bodyJson.getString("timeLen"));
			chatBean.setFileData(bodyJson.getString("fileData"));
			chatBean.setTimeStamp(bodyJson.getString("timeStamp"));
			chatBean.setPrepare1(bodyJson.getString("prepare1"));
			chatBean.setPrepare2(bodyJson.getString("prepare2"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chatBean;
	}


}
