/*
 * Maps one row of the DynamoDB group table for the object mapper. Each row is a single membership,
 * keyed by group name as hash key and member number as range key, with the group's display name,
 * creator, ARNs and statuses stored alongside. getGroupMembers queries on the hash key, and
 * deleteMember relies on both keys.
 */
package com.solmetix.tello.database;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

@DynamoDBTable(tableName = "group")

public class GroupMapper {
	
	private String group_name;
	private String actual_name;
	private String member_number;
	private String creator_number;
	private String group_arn;
	private String group_status;
	private String member_status;
	private String subscription_arn;

	/**
	 * The hash key, shared by all members of one group, so a query on this value alone returns the
	 * whole group.
	 */
	@DynamoDBHashKey(attributeName = "group_name")
	public String getGroup_name() {
		return group_name;
	}
	
	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}
	
	/**
	 * The range key; together with group_name it identifies one row, so a save or delete needs
	 * both values set.
	 */
	@DynamoDBRangeKey(attributeName = "member_number")
	public String getMember_number() {
		return member_number;
	}
	
	public void setMember_number(String member_number) {
		this.member_number = member_number;
	}
	
	@DynamoDBAttribute(attributeName = "actual_name")
	public String getActual_name() {
		return actual_name;
	}
	
	public void setActual_name(String actual_name) {
		this.actual_name = actual_name;
	}
	
	@DynamoDBAttribute(attributeName = "creator_number")
	public String getCreator_number() {
		return creator_number;
	}
	
	public void setCreator_number(String creator_number) {
		this.creator_number = creator_number;
	}
	
	@DynamoDBAttribute(attributeName = "group_arn")
	public String getGroup_arn() {
		return group_arn;
	}
	
	public void setGroup_arn(String group_arn) {
		this.group_arn = group_arn;
	}
	
	@DynamoDBAttribute(attributeName = "group_status")
	public String getGroup_status() {
		return group_status;
	}
	
	public void setGroup_status(String group_status) {
		this.group_status = group_status;
	}
	
	@DynamoDBAttribute(attributeName = "subscription_arn")
	public String getSubscription_arn() {
		return subscription_arn;
	}
	
	public void setSubscription_arn(String subscription_arn) {
		this.subscription_arn = subscription_arn;
	}

	@DynamoDBAttribute(attributeName = "member_status")
	public String getMember_status() {
		return member_status;
	}

	public void setMember_status(String member_status) {
		this.member_status = member_status;
	}
}
