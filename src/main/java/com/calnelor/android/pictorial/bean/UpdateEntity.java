/*
 * Serializable holder of an update answer: an int update field plus text fields for url, version,
 * pSize, description and expireDays. It has no logic of its own.
 */
package com.calnelor.android.pictorial.bean;

import java.io.Serializable;

public class UpdateEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private int update;
	private String url;
	private String version;
	private String pSize;
	private String description;
	private String expireDays;

	public int getUpdate() {
		return update;
	}
	public void setUpdate(int update) {
		this.update = update;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	/**
	 * The accessor names keep the field's lower-case p, so they read getpSize and setpSize.
	 */
	public String getpSize() {
		return pSize;
	}
	public void setpSize(String pSize) {
		this.pSize = pSize;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setExpireDays(String expireDays) {
		this.expireDays = expireDays;
	}
}
