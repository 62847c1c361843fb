/*
 * Serializable holder for an app promoted through a push message. PushUtil.messageParsing fills it
 * from the "hot_app" object of a type 3 message and attaches it to MsgInfo only when all six text
 * fields are non-blank. The fields are plain get/set pairs with no checks, so any value, including
 * null, can be stored.
 */
package com.calnelor.android.pictorial.util;

import java.io.Serializable;

public class PushAppDetailInfo implements Serializable{
	/**
	 * Kept fixed so that instances serialized under this value still deserialize after compatible
	 * field changes.
	 */
	private static final long serialVersionUID = 3200616715661565481L;
	/**
	 * the pushApp's title
	 * 推送应用的主标题
	 */
	private String pushAppTitle;
	/**
	 * the pushApp's summary
	 * 推送应用的副标题
	 */
	private String pushAppSummary;
	/**
	 * the pushApp's name
	 * 推送应用的名称
	 */
	private String pushAppName;
	/**
	 * the pushApp's download_url
	 * 推送应用的下载地址
	 */
	private String pushAppDownloadUrl;
	/**
	 * the pushApp's thumb_url
	 * 推送应用的icon小图片路径
	 */
	private String pushAppThumbUrl;
	/**
	 * the pushApp's img_url
	 * 推送应用的大图片路径
	 */
	private String pushAppImageUrl;
	/**
	 * the pushApp's score
	 * 推送应用的评分
	 */
	private int pushAppScore;
	/**
	 * the pushApp's size
	 * 推送应用的大小
	 */
	private float pushAppSize;
	
	
	
	public String getPushAppName() {
		return pushAppName;
	}
	public void setPushAppName(String pushAppName) {
		this.pushAppName = pushAppName;
	}
	public String getPushAppSummary() {
		return pushAppSummary;
	}
	public void setPushAppSummary(String pushAppSummary) {
		this.pushAppSummary = pushAppSummary;
	}
	public String getPushAppImageUrl() {
		return pushAppImageUrl;
	}
	public void setPushAppImageUrl(String pushAppImageUrl) {
		this.pushAppImageUrl = pushAppImageUrl;
	}
	public float getPushAppSize() {
		return pushAppSize;
	}
	/**
	 * messageParsing passes the JSON "hot_size" double cast to float, so long values lose digits;
	 * 12.3456789 is stored as about 12.345679.
	 */
	public void setPushAppSize(float pushAppSize) {
		this.pushAppSize = pushAppSize;
	}
	

	public String getPushAppTitle() {
		return pushAppTitle;
	}
	public void setPushAppTitle(String pushAppTitle) {
		this.pushAppTitle = pushAppTitle;
	}
	public String getPushAppThumbUrl() {
		return pushAppThumbUrl;
	}
	public void setPushAppThumbUrl(String pushAppThumbUrl) {
		this.pushAppThumbUrl = pushAppThumbUrl;
	}
	public String getPushAppDownloadUrl() {
		return pushAppDownloadUrl;
	}
	public void setPushAppDownloadUrl(String pushAppDownloadUrl) {
		this.pushAppDownloadUrl = pushAppDownloadUrl;
	}
	public int getPushAppScore() {
		return pushAppScore;
	}
	/**
	 * Stored as given; messageParsing reads it with getInt, and no range is enforced here.
	 */
	public void setPushAppScore(int pushAppScore) {
		this.pushAppScore = pushAppScore;
	}

}
