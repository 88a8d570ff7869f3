/*
 * No setters or getters: the three values are fixed by the constructor for the whole life of the
 * request.
 */
package com.solmetix.tello.helper;

/**
 * Request of the updateProfileImage Lambda function.
 */
public class ProfileImageInfo {
	private String number;
	private String profileImageUrl;
	private String thumbnailUrl;

	public ProfileImageInfo(String number, String profileImageUrl, String thumbnailUrl) {
		this.number = number;
		this.profileImageUrl = profileImageUrl;
		this.thumbnailUrl = thumbnailUrl;
	}
}
