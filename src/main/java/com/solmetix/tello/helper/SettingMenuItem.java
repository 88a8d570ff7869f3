package com.solmetix.tello.helper;

/**
 * One entry of a settings list: an image resource and a title.
 */
public class SettingMenuItem {
	private Integer image;
	private String title;

	public SettingMenuItem(Integer image, String title) {
		this.image = image;
		this.title = title;
	}

	public Integer getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}
}
