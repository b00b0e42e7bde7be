/*
 * Pairs a device's UUID with the user name it backs up for and a fullBackup flag.
 */
package com.zallavia.pcbd.domain;

/**
 * A device that backs up through the gateway.
 */
public class Device {

	private String deviceUUID;
	private String userName;
	/**
	 * A primitive, so a Device that never had it set reports false from isFullBackup.
	 */
	private boolean fullBackup;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}
}
