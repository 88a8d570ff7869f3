package com.solmetix.tello.helper;

/**
 * Request of the updateProfileImage Lambda function.
 */
public class ProfileImageInfo {
	private String number;
	private String profileImageUrl;
	private String thumbnailUrl;

	public ProfileImageInfo() {
	}

	public ProfileImageInfo(String number, String profileImageUrl, String thumbnailUrl) {
		this.number = number;
		this.profileImageUrl = profileImageUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
}
