/*
 * Holds a member's number and subscription ARN as package-visible fields with plain getters and
 * setters, and no other logic.
 */
package com.solmetix.tello.helper;

public class GroupMember {
	String Number;
	String Subscription_arn;

	public String getNumber() {
		return Number;
	}

	public void setNumber(String number) {
		this.Number = number;
	}

	public String getSubscription_arn() {
		return Subscription_arn;
	}

	public void setSubscription_arn(String subscription_arn) {
		this.Subscription_arn = subscription_arn;
	}
}
