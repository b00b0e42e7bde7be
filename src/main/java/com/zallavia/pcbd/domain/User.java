/*
 * Holds a user's record id, user name, email, odbLoginId and a storage limit in MB.
 */
package com.zallavia.pcbd.domain;

/**
 * A user of the cloud; a storage limit of 0 means none.
 */
public class User {

	private String id;
	private String userName;
	private String emailId;
	private String odbLoginId;
	/**
	 * A double, so limits below one MB can be expressed; for example, 0.5 means half a megabyte.
	 */
	private double storageLimitInMb;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public double getStorageLimitInMb() {
		return storageLimitInMb;
	}

	public void setStorageLimitInMb(double storageLimitInMb) {
		this.storageLimitInMb = storageLimitInMb;
	}
}
