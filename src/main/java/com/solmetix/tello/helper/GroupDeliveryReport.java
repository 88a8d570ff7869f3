/*
 * Plain holder with no checks: a report is tied to its group message through serverMessageId, not
 * the local message id, and to the member through contactId.
 */
package com.solmetix.tello.helper;

/**
 * One row of group_delivery_table: what one member has done with one group message.
 */
public class GroupDeliveryReport {
	private int id;
	private int groupId;
	private int contactId;
	private String serverMessageId;
	private int chatId;
	/**
	 * Free text whose values are set by whoever writes the row; ReportCountObject groups contacts
	 * by such a type.
	 */
	private String report;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public String getServerMessageId() {
		return serverMessageId;
	}

	public void setServerMessageId(String serverMessageId) {
		this.serverMessageId = serverMessageId;
	}

	public int getChatId() {
		return chatId;
	}

	public void setChatId(int chatId) {
		this.chatId = chatId;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}
}
