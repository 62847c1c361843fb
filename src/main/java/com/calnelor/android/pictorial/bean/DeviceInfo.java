/*
 * Plain holder of the device facts that DeviceInfoUtil.getDeviceInfo collects. The class does no
 * lookups itself, so every field stays null or zero until it is set.
 */
package com.calnelor.android.pictorial.bean;

public class DeviceInfo {
	/**
	 * ANDROID_ID, or the uuid stored in the YokaSP preferences when the system gives none.
	 */
	private String deviceID;
	private String deviceModel;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The app's versionName, as filled in by DeviceInfoUtil.
	 */
	private String softVersion;
	/**
	 * Android release string taken from Build.VERSION.RELEASE.
	 */
	private String systemVersion;

	public String getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	public String getDeviceModel() {
		return deviceModel;
	}
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	public int getScreenWidth() {
		return screenWidth;
	}
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	public String getSoftVersion() {
		return softVersion;
	}
	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}
	public String getSystemVersion() {
		return systemVersion;
	}
	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}
}
