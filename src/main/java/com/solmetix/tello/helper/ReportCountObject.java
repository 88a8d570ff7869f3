package com.solmetix.tello.helper;

/**
 * One section of the group delivery screen: a report type and the contacts in it.
 */
public class ReportCountObject {
	private String type;
	private java.util.List<Integer> contactIds;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public java.util.List<Integer> getContactIds() {
		return contactIds;
	}

	public void setContactIds(java.util.List<Integer> contactIds) {
		this.contactIds = contactIds;
	}
}
