/*
 * Row type for locally stored messages. ORMLite maps each annotated field to a column of the same
 * name and generates id on insert. ChatMainActivity queries rows by chatTopic and type, orders
 * them by id and changes isReaded from 0 to 1 for received rows, so those column names are part of
 * its queries. Every value except id, msgtype and isReaded is stored as a string, sizes and times
 * included.
 */
package com.welvivo.qcxxandroid.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 本地保存的一条消息，ORMLite 映射到 "ChatMsgBean" 表，列名与字段名相同。
 */
@DatabaseTable(tableName = "ChatMsgBean")
public class ChatMsgBean implements Serializable {

	/**
	 * Kept fixed so a serialized bean stays readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the database on insert; ChatMainActivity sorts on this column to list a
	 * conversation's notes.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	// 0 发出的，1 收到的
	@DatabaseField
	private int msgtype;

	// 0 未读，1 已读
	@DatabaseField
	private int isReaded;

	// 聊天主题
	@DatabaseField
	private String chatTopic;

	// 消息类型，5 直条，6 秀秀的赞/评论通知
	@DatabaseField
	private String type;

	@DatabaseField
	private String toUserId;

	@DatabaseField
	private String toNickName;

	@DatabaseField
	private String toImgUrl;

	@DatabaseField
	private String content;

	/**
	 * For sent notes, ChatMainActivity puts its own user id here and its own head image and nick
	 * name in imgUrl and nickName; the other side goes in the to* fields.
	 */
	@DatabaseField
	private String fromUserId;

	@DatabaseField
	private String imgUrl;

	@DatabaseField
	private String nickName;

	// 发送时间 yyyy-MM-dd HH:mm:ss
	@DatabaseField
	private String timeSend;

	/**
	 * ChatMainActivity stores the text length here as a string, e.g. "5" for a five-character
	 * note.
	 */
	@DatabaseField
	private String fileSize;

	/**
	 * ChatMainActivity sets this, fileData and timeStamp to empty strings for text notes.
	 */
	@DatabaseField
	private String timeLen;

	@DatabaseField
	private String fileData;

	@DatabaseField
	private String timeStamp;

	// 备用1
	@DatabaseField
	private String prepare1;

	// 备用2
	@DatabaseField
	private String prepare2;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	public int getIsReaded() {
		return isReaded;
	}

	public void setIsReaded(int isReaded) {
		this.isReaded = isReaded;
	}

	public String getChatTopic() {
		return chatTopic;
	}

	public void setChatTopic(String chatTopic) {
		this.chatTopic = chatTopic;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getToUserId() {
		return toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public String getToNickName() {
		return toNickName;
	}

	public void setToNickName(String toNickName) {
		this.toNickName = toNickName;
	}

	public String getToImgUrl() {
		return toImgUrl;
	}

	public void setToImgUrl(String toImgUrl) {
		this.toImgUrl = toImgUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getTimeSend() {
		return timeSend;
	}

	public void setTimeSend(String timeSend) {
		this.timeSend = timeSend;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getTimeLen() {
		return timeLen;
	}

	public void setTimeLen(String timeLen) {
		this.timeLen = timeLen;
	}

	public String getFileData() {
		return fileData;
	}

	public void setFileData(String fileData) {
		this.fileData = fileData;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getPrepare1() {
		return prepare1;
	}

	public void setPrepare1(String prepare1) {
		this.prepare1 = prepare1;
	}

	public String getPrepare2() {
		return prepare2;
	}

	public void setPrepare2(String prepare2) {
		this.prepare2 = prepare2;
	}
}
