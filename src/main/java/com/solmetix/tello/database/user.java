/*
 * DynamoDBMapper reads and writes this class through its annotated getters, pairing each with the
 * setter of the same property, and builds instances with the implicit no-argument constructor, so
 * both must stay. Every attribute is a String, so the text is stored as given and nothing is
 * parsed or checked here. Property names need not match the stored names: countryCode is stored as
 * country_code and thumbnail as thumbnailURL.
 */
package com.solmetix.tello.database;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * One item of the DynamoDB table user, keyed by the phone number.
 */
@DynamoDBTable(tableName = "user")
public class user {
	private String number;
	private String arn;
	private String countryCode;
	private String thumbnail;
	private String profileImage;
	private String loginStatus;
	private String accountStatus;
	private String regId;
	private String name;
	private String insertionTimeStamp;
	private String location;

	/**
	 * The only key: loads and saves find the item by number alone, so two objects with the same
	 * number address one item.
	 */
	@DynamoDBHashKey(attributeName = "number")
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@DynamoDBAttribute(attributeName = "arn")
	public String getArn() {
		return arn;
	}

	public void setArn(String arn) {
		this.arn = arn;
	}

	@DynamoDBAttribute(attributeName = "country_code")
	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * The table sees the annotation string, not the field name; changing it reads and writes a
	 * different attribute.
	 */
	@DynamoDBAttribute(attributeName = "thumbnailURL")
	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	@DynamoDBAttribute(attributeName = "profile_image_uri")
	public String getProfileImage() {
		return profileImage;
	}

	public void setProfileImage(String profileImage) {
		this.profileImage = profileImage;
	}

	@DynamoDBAttribute(attributeName = "login_status")
	public String getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(String loginStatus) {
		this.loginStatus = loginStatus;
	}

	@DynamoDBAttribute(attributeName = "account_status")
	public String getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	@DynamoDBAttribute(attributeName = "reg_id")
	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	@DynamoDBAttribute(attributeName = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Stored as text; the mapper does no date conversion.
	 */
	@DynamoDBAttribute(attributeName = "insertion_timestamp")
	public String getInsertionTimeStamp() {
		return insertionTimeStamp;
	}

	public void setInsertionTimeStamp(String insertionTimeStamp) {
		this.insertionTimeStamp = insertionTimeStamp;
	}

	@DynamoDBAttribute(attributeName = "location")
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
