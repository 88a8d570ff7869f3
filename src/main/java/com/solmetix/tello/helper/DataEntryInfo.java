/*
 * Pairs a sender number with a list of registered numbers, set through the constructor or the
 * setters. The list is stored by reference, so later changes the caller makes to it show through
 * getRegistered.
 */
package com.solmetix.tello.helper;

import java.util.List;

public class DataEntryInfo {
	private String fromNumber;
	private List<String> Registered;
	public DataEntryInfo(String fromNumber, List<String> Registered) {
		this.fromNumber = fromNumber;
		this.Registered = Registered;
	}
	public String getFromNumber() {
		return fromNumber;
	}
	public void setFromNumber(String fromNumber) {
		this.fromNumber = fromNumber;
	}
	public List<String> getRegistered() {
		return Registered;
	}
	public void setRegistered(List<String> registered) {
		Registered = registered;
	}

}
