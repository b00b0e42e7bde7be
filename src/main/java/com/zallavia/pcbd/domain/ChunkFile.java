/*
 * Describes one chunk within a BackupFile's chunkFiles list: its name, md5, storage path, upload
 * time, product type and credential name. The md5, storage path, product type and credential name
 * also appear on ChunkDetail.
 */
package com.zallavia.pcbd.domain;

/**
 * A chunk of a backup file as stored in cloud storage.
 */
public class ChunkFile {

	private String fileName;
	private String md5;
	private String cloudStoragePath;
	private long uploadedTimeStamp;
	private String productType;
	/**
	 * Holds a name of the same kind as CloudCredentials.cloudCredentialName, not the credentials
	 * themselves.
	 */
	private String cloudCredentialName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public long getUploadedTimeStamp() {
		return uploadedTimeStamp;
	}

	public void setUploadedTimeStamp(long uploadedTimeStamp) {
		this.uploadedTimeStamp = uploadedTimeStamp;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getCloudCredentialName() {
		return cloudCredentialName;
	}

	public void setCloudCredentialName(String cloudCredentialName) {
		this.cloudCredentialName = cloudCredentialName;
	}
}
