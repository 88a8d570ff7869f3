/*
 * Holds one record that ties a chat id and a contact id to two session key strings, one for the
 * owner and one for the contact. It also holds insertion and modification timestamps and a version
 * number. Every field is private and has a plain getter and setter, with no checks and no derived
 * values.
 */
package com.solmetix.tello.helper;

public class HiddenChatKey {

	private int id;
	private int chatId;
	private int contactId;
	private String ownerSessionKey;
	private String contactSessionKey;
	/**
	 * Both timestamps are kept as strings; nothing here parses them or checks their format.
	 */
	private String modificationTimestamp;
	private String insertionTimestamp;
	/**
	 * Stored as a float, so a fractional version such as 1.5 is kept exactly as given.
	 */
	private float versionNo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getChatId() {
		return chatId;
	}

	public void setChatId(int chatId) {
		this.chatId = chatId;
	}

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public String getOwnerSessionKey() {
		return ownerSessionKey;
	}

	public void setOwnerSessionKey(String ownerSessionKey) {
		this.ownerSessionKey = ownerSessionKey;
	}

	public String getContactSessionKey() {
		return contactSessionKey;
	}

	public void setContactSessionKey(String contactSessionKey) {
		this.contactSessionKey = contactSessionKey;
	}

	public String getModificationTimestamp() {
		return modificationTimestamp;
	}

	public void setModificationTimestamp(String modificationTimestamp) {
		this.modificationTimestamp = modificationTimestamp;
	}

	public String getInsertionTimestamp() {
		return insertionTimestamp;
	}

	public void setInsertionTimestamp(String insertionTimestamp) {
		this.insertionTimestamp = insertionTimestamp;
	}

	public float getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(float versionNo) {
		this.versionNo = versionNo;
	}

}
