/*
 * Plain holder filled from either table; it does no checks or conversion. Fields a row does not
 * fill stay null, or 0 for the int fields, which is how an unfilled Message ends up with id 0. A
 * message carries its text beside separate image, audio and video Strings plus mediaUrl and
 * fileUrl, and callers pick which ones apply.
 */
package com.solmetix.tello.helper;

/**
 * One row of the message or walkie_talkie_message table. An id of 0 means the message was not found; -1 marks a date separator row.
 */
public class Message {
	private int id;
	private String message;
	private String type;
	private String status;
	private int chat_id;
	private int contactId;
	/**
	 * timestamp and readTimestamp are separate Strings, so a message read later keeps its original
	 * time.
	 */
	private String timestamp;
	private String image;
	private String audio;
	private String video;
	private String uploadingStatus;
	/**
	 * The same id is stored on GroupDeliveryReport, where it ties each member's report to this
	 * message.
	 */
	private String serverMessageId;
	private String mediaUrl;
	private String fileUrl;
	/**
	 * edited is a String rather than a boolean; this class accepts any text, so the allowed values
	 * are set by the code that writes it.
	 */
	private String edited;
	private String readTimestamp;
	/**
	 * An int, unlike serverMessageId, so it reads as 0 when never set.
	 */
	private int sender_msg_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getChat_id() {
		return chat_id;
	}

	public void setChat_id(int chat_id) {
		this.chat_id = chat_id;
	}

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getUploadingStatus() {
		return uploadingStatus;
	}

	public void setUploadingStatus(String uploadingStatus) {
		this.uploadingStatus = uploadingStatus;
	}

	public String getServerMessageId() {
		return serverMessageId;
	}

	public void setServerMessageId(String serverMessageId) {
		this.serverMessageId = serverMessageId;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getEdited() {
		return edited;
	}

	public void setEdited(String edited) {
		this.edited = edited;
	}

	public String getReadTimestamp() {
		return readTimestamp;
	}

	public void setReadTimestamp(String readTimestamp) {
		this.readTimestamp = readTimestamp;
	}

	public int getSender_msg_id() {
		return sender_msg_id;
	}

	public void setSender_msg_id(int sender_msg_id) {
		this.sender_msg_id = sender_msg_id;
	}
}
