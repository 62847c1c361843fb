/*
 * Serializable record of one entrance ad, with every field stored as text except adurl. Adurl must
 * stay Serializable too, or serializing an EntranceAd fails with NotSerializableException.
 */
package com.calnelor.android.pictorial.bean;

import java.io.Serializable;

public class EntranceAd implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String phourl;
	private Adurl adurl;
	private String ptype;
	/**
	 * btime and etime are stored as text and never parsed here, so any time check must parse them
	 * first.
	 */
	private String btime;
	private String etime;
	private String linkurl;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPhourl() {
		return phourl;
	}
	public void setPhourl(String phourl) {
		this.phourl = phourl;
	}
	public Adurl getAdurl() {
		return adurl;
	}
	public void setAdurl(Adurl adurl) {
		this.adurl = adurl;
	}
	public String getPtype() {
		return ptype;
	}
	public void setPtype(String ptype) {
		this.ptype = ptype;
	}
	public String getBtime() {
		return btime;
	}
	public void setBtime(String btime) {
		this.btime = btime;
	}
	public String getEtime() {
		return etime;
	}
	public void setEtime(String etime) {
		this.etime = etime;
	}
	public String getLinkurl() {
		return linkurl;
	}
	public void setLinkurl(String linkurl) {
		this.linkurl = linkurl;
	}
}
