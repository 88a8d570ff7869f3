package com.solmetix.tello.helper;

/**
 * Request of the status Lambda functions: a number and its status.
 */
public class StatusInfo {
	private String number;
	private String status;

	public StatusInfo(String number, String status) {
		this.number = number;
		this.status = status;
	}
}
