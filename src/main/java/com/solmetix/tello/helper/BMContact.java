/*
 * Holds data for one contact: a number, thumbnail bytes, a profile image URI and two ARN strings.
 * Each is read and written through plain getters and setters with no checks.
 */
package com.solmetix.tello.helper;

public class BMContact {

	/**
	 * The setter stores the caller's array reference and the getter returns that same array, so
	 * changes made through either are shared.
	 */
	byte[] thumbnail;
	String Number;
	String profile_image_uri;
	String Arn;
	String subscription_arn;
	
	public String getNumber() {
		return Number;
	}
	public void setNumber(String number) {
		Number = number;
	}
	public String getArn() {
		return Arn;
	}
	public void setArn(String arn) {
		Arn = arn;
	}
	public String getSubscription_arn() {
		return subscription_arn;
	}
	public void setSubscription_arn(String subscription_arn) {
		this.subscription_arn = subscription_arn;
	}
	public byte[] getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}
	/**
	 * Reads and writes the profile_image_uri field.
	 */
	public String getProfileImage() {
		return profile_image_uri;
	}
	public void setProfileImage(String profile_image_uri) {
		this.profile_image_uri = profile_image_uri;	
	}
}
