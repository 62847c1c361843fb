/*
 * Holds an ad's show and click addresses. It is Serializable because EntranceAd, which is itself
 * Serializable, keeps one in its adurl field.
 */
package com.calnelor.android.pictorial.bean;

import java.io.Serializable;

public class Adurl implements Serializable {
	private static final long serialVersionUID = 1L;
	private String showUrl;
	private String clickUrl;

	public String getShowUrl() {
		return showUrl;
	}
	public void setShowUrl(String showUrl) {
		this.showUrl = showUrl;
	}
	public String getClickUrl() {
		return clickUrl;
	}
	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}
}
