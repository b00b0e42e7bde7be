/*
 * Mutable result holder: uploadToGD and uploadToODB set the status and storage path on the
 * instance they receive and return that same instance.
 */
package com.pg.element;

/**
 * Result of an upload to cloud storage.
 */
public class FileStatusElement {

	/**
	 * A primitive boolean, so it reads false until a setter stores true.
	 */
	private boolean uploadStatus;
	private String cloudStoragePath;
	private String cloudCredentialName;

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getCloudCredentialName() {
		return cloudCredentialName;
	}

	public void setCloudCredentialName(String cloudCredentialName) {
		this.cloudCredentialName = cloudCredentialName;
	}
}
