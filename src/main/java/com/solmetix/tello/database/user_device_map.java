/*
 * Mapped by DynamoDBMapper like user: annotated getters with matching setters, a no-argument
 * constructor and only String values. Keyed by number alone, so one number holds one deviceId,
 * regId and arn at a time, and saving with the same number targets the same item.
 */
package com.solmetix.tello.database;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * One item of the DynamoDB table user_device_map: the device a number is registered from.
 */
@DynamoDBTable(tableName = "user_device_map")
public class user_device_map {
	private String number;
	private String arn;
	private String regId;
	private String deviceId;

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

	@DynamoDBAttribute(attributeName = "reg_id")
	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	/**
	 * Stored as device_id; the Java name deviceId never reaches the table.
	 */
	@DynamoDBAttribute(attributeName = "device_id")
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
