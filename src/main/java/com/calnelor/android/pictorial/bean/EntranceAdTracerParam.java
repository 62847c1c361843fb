package com.calnelor.android.pictorial.bean;

/**
 * One entrance ad trace for interface 123: the ad, the url it requested and the point (7 show, 8 click).
 */
public class EntranceAdTracerParam {
	private int advID;
	private String url;
	private int pointID;

	public EntranceAdTracerParam(int advID, String url, int pointID) {
		this.advID = advID;
		this.url = url;
		this.pointID = pointID;
	}

	public int getAdvID() {
		return advID;
	}
	public String getUrl() {
		return url;
	}
	public int getPointID() {
		return pointID;
	}
}
