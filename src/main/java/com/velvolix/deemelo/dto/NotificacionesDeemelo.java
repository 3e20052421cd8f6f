/*
 * Plain holder of one notification and the user behind it: seven String fields, each with a getter
 * and setter. Nothing is parsed or checked, so every comparison a caller makes is a string
 * comparison.
 */
package com.velvolix.deemelo.dto;

/**
 * One notification, with who caused it; every field is a String as received ("0" in read means
 * unread) and stays null until set.
 */
public class NotificacionesDeemelo {

	/**
	 * Compared as text, so the same number written two ways, such as "7" and "07", counts as two
	 * different ids.
	 */
	private String id;
	/**
	 * Stored exactly as received; a caller tests it by equals on the string, not numerically.
	 */
	private String read;
	private String type;
	/**
	 * Kept as text, like id; nothing here ties it to a particular kind of record.
	 */
	private String targetId;
	private String callerName;
	private String callerThmbnail;
	private String callerEmail;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getCallerName() {
		return callerName;
	}

	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}

	public String getCallerThmbnail() {
		return callerThmbnail;
	}

	public void setCallerThmbnail(String callerThmbnail) {
		this.callerThmbnail = callerThmbnail;
	}

	public String getCallerEmail() {
		return callerEmail;
	}

	public void setCallerEmail(String callerEmail) {
		this.callerEmail = callerEmail;
	}

}
