/*
 * Plain holder of one content item's text and image address, with no logic beyond getters and
 * setters.
 */
package com.calnelor.android.pictorial.bean;

public class Content {
	private String text;
	private String imageUrl;

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
