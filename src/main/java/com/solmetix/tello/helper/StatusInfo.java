package com.solmetix.tello.helper;

/**
 * Request of the status Lambda functions: a number and its status.
 */
public class StatusInfo {
	private String number;
	private String status;

	public StatusInfo() {
	}

	public StatusInfo(String number, String status) {
		this.number = number;
		this.status = status;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
