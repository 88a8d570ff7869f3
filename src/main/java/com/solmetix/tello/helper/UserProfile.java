/*
 * Plain holder for that row, with no checks of its own. Images are held as raw bytes in thumbnail
 * and profileImage, while every other field is a String apart from the int id.
 */
package com.solmetix.tello.helper;

/**
 * The single row of user_profile: the owner of this install.
 */
public class UserProfile {
	private int id;
	private String name;
	private String number;
	/**
	 * lastSeen is text; no time parsing happens here.
	 */
	private String lastSeen;
	private String regId;
	/**
	 * Byte arrays are kept by reference: setThumbnail keeps the caller's array and getThumbnail
	 * hands out that same array, so changing it afterwards changes this profile; profileImage
	 * behaves the same way.
	 */
	private byte[] thumbnail;
	private String profileStatus;
	private byte[] profileImage;
	private String arn;
	private String insertionTimestamp;
	private String countryCode;
	/**
	 * Both keys are Strings, so the caller must encode any binary key as text before setting it
	 * here.
	 */
	private String privateKey;
	private String publicKey;
	private String chatStatus;
	/**
	 * slow_net_mode is a String flag, so its on and off values are whatever the writer stores.
	 */
	private String slow_net_mode;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(String lastSeen) {
		this.lastSeen = lastSeen;
	}

	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getProfileStatus() {
		return profileStatus;
	}

	public void setProfileStatus(String profileStatus) {
		this.profileStatus = profileStatus;
	}

	public byte[] getProfileImage() {
		return profileImage;
	}

	public void setProfileImage(byte[] profileImage) {
		this.profileImage = profileImage;
	}

	public String getArn() {
		return arn;
	}

	public void setArn(String arn) {
		this.arn = arn;
	}

	public void setInsertionTimestamp(String insertionTimestamp) {
		this.insertionTimestamp = insertionTimestamp;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getChatStatus() {
		return chatStatus;
	}

	public void setChatStatus(String chatStatus) {
		this.chatStatus = chatStatus;
	}

	public String getSlow_net_mode() {
		return slow_net_mode;
	}

	public void setSlow_net_mode(String slow_net_mode) {
		this.slow_net_mode = slow_net_mode;
	}
}
