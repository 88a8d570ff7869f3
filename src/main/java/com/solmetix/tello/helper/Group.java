/*
 * Plain holder for one group_table row; it does no checks of its own. no_of_members is stored
 * apart from memberNames, so nothing here keeps the count in step with the names.
 */
package com.solmetix.tello.helper;

/**
 * One row of group_table. canonicalName is the SNS topic name of the group.
 */
public class Group {
	private int id;
	private String name;
	private int no_of_members;
	private String timestamp;
	private String canonicalName;
	private String status;
	private String createdBy;
	/**
	 * ARN of the group's topic; AmazonSNSClientWrapper.createTopic returns the same ARN again for
	 * the same canonicalName, so it can be rebuilt from the name.
	 */
	private String groupArn;
	/**
	 * A single String, so the caller packs any list of names into it.
	 */
	private String memberNames;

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

	public int getNo_of_members() {
		return no_of_members;
	}

	public void setNo_of_members(int no_of_members) {
		this.no_of_members = no_of_members;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getCanonicalName() {
		return canonicalName;
	}

	public void setCanonicalName(String canonicalName) {
		this.canonicalName = canonicalName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getGroupArn() {
		return groupArn;
	}

	public void setGroupArn(String groupArn) {
		this.groupArn = groupArn;
	}

	public String getMemberNames() {
		return memberNames;
	}

	public void setMemberNames(String memberNames) {
		this.memberNames = memberNames;
	}
}
