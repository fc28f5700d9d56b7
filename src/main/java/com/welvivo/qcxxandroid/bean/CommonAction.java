/*
 * ORMLite row type for the CommonAction table. Each row records one note sent: the sender id in
 * meId, the receiver id in youId and the send time as text, with id generated on insert.
 */
package com.welvivo.qcxxandroid.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地记录的一次发直条：我（meId）发给对方（youId）的时间，用于统计每周发送次数。
 */
@DatabaseTable(tableName = "CommonAction")
public class CommonAction {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String meId;

	@DatabaseField
	private String youId;

	// yyyy-MM-dd HH:mm:ss
	@DatabaseField
	private String actionTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMeId() {
		return meId;
	}

	public void setMeId(String meId) {
		this.meId = meId;
	}

	public String getYouId() {
		return youId;
	}

	public void setYouId(String youId) {
		this.youId = youId;
	}

	public String getActionTime() {
		return actionTime;
	}

	public void setActionTime(String actionTime) {
		this.actionTime = actionTime;
	}
}
