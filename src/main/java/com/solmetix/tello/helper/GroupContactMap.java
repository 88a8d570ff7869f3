/*
 * Links a member id and a group id to a Contact object and a subscription ARN string, with plain
 * getters and setters. The Contact is held by reference, so changes made to it elsewhere show here
 * too.
 */
package com.solmetix.tello.helper;

public class GroupContactMap {
	private int member_id;
	private Contact contact;
	private int group_id;
	/**
	 * Stored apart from the Contact's own arn field; setting one does not update the other.
	 */
	private String subscription_arn;
	public int getMember_id() {
		return member_id;
	}
	public void setMember_id(int member_id) {
		this.member_id = member_id;
	}
	public Contact getContact() {
		return contact;
	}
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	public int getGroup_id() {
		return group_id;
	}
	public void setGroup_id(int group_id) {
		this.group_id = group_id;
	}
	public String getSubscription_arn() {
		return subscription_arn;
	}
	public void setSubscription_arn(String subscription_arn) {
		this.subscription_arn = subscription_arn;
	}

}
