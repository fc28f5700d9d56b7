/*
 * Converts a ChatMsgBean to and from the flat JSON string carried as a message body.
 * getChatMsgBody writes sixteen bean fields under fixed keys, and getChatMsgBean reads the same
 * keys into a new bean. The key names must match in both methods, or that field is lost on a round
 * trip; msgtype is not in the JSON and is supplied by the caller when reading.
 */
package com.welvivo.qcxxandroid.chat.xmpp.smack;

import com.welvivo.qcxxandroid.bean.ChatMsgBean;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgInstance {



	/**
	 * 将消息内容的body属性转换为json格式的字符串
	 */
	public static String getChatMsgBody(ChatMsgBean chatBean) {
		JSONObject bodyJson = new JSONObject();
		try {
			// A getter that returns null removes the key instead of storing it, so getChatMsgBean
			// reads that field back as null.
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
			// After a failed put, the keys written so far are still returned, so the body can lack
			// the later fields.
			e.printStackTrace();
		}
		// If only content is set to "hi" and every other getter returns null, this yields
		// {"content":"hi"}.
		return bodyJson.toString();
	}

	/**
	 * 将消息内容的body属性由JSON字符串转换为 ChatBEAN
	 */
	public static ChatMsgBean getChatMsgBean(String chatBody, int msgtype) {
		// Created before parsing, so a parse failure discards it.
		ChatMsgBean chatBean = new ChatMsgBean();
		try {
			// If chatBody is not valid JSON, null is returned.
			JSONObject bodyJson = new JSONObject(chatBody);
			chatBean.setMsgtype(msgtype);
			// A missing key leaves its field null, as it was when the body was made.
			chatBean.setChatTopic(bodyJson.optString("chatTopic", null));
			chatBean.setType(bodyJson.optString("type", null));
			chatBean.setContent(bodyJson.optString("content", null));
			chatBean.setFromUserId(bodyJson.optString("fromUserId", null));
			chatBean.setImgUrl(bodyJson.optString("imgUrl", null));
			chatBean.setNickName(bodyJson.optString("nickName", null));
			chatBean.setToUserId(bodyJson.optString("toUserId", null));
			chatBean.setToImgUrl(bodyJson.optString("toImgUrl", null));
			chatBean.setToNickName(bodyJson.optString("toNickName", null));
			// optString turns non-string values into text, so a timeSend stored as the number 1500
			// comes back as "1500".
			chatBean.setTimeSend(bodyJson.optString("timeSend", null));
			chatBean.setFileSize(bodyJson.optString("fileSize", null));
			chatBean.setTimeLen(bodyJson.optString("timeLen", null));
			chatBean.setFileData(bodyJson.optString("fileData", null));
			chatBean.setTimeStamp(bodyJson.optString("timeStamp", null));
			chatBean.setPrepare1(bodyJson.optString("prepare1", null));
			chatBean.setPrepare2(bodyJson.optString("prepare2", null));

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		// Callers must check for null here before using the bean.
		return chatBean;
	}


}
