/*
 * Plain holder for one chat row; it does no checks or conversion. Neither id is required, and an
 * id that is never set reads as 0, the Java default for int.
 */
package com.solmetix.tello.helper;

/**
 * One row of the chat table: a conversation with a contact (contact_id) or a group (groupId).
 */
public class Chat {
	private int id;
	private String status;
	private int contact_id;
	/**
	 * Timestamps are Strings, so comparing them as text follows time order only if the writer uses
	 * a fixed-width format.
	 */
	private String timestamp;
	private int groupId;
	private String last_message_timestamp;
	private String timmer;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getContact_id() {
		return contact_id;
	}

	public void setContact_id(int contact_id) {
		this.contact_id = contact_id;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setLast_message_timestamp(String last_message_timestamp) {
		this.last_message_timestamp = last_message_timestamp;
	}

	public String getTimmer() {
		return timmer;
	}

	public void setTimmer(String timmer) {
		this.timmer = timmer;
	}
}
