/*
 * Holds who sent an upload, from which gateway and device, the file's name, paths and size, how
 * many versions to keep, and the target container. The sync job in Jobs fills only userName and
 * osType, so every other field stays null there. Each field is a wrapper type or String and may be
 * null.
 */
package com.pg.element;

/**
 * File details an agent sends with an upload.
 */
public class BluKryptElement {

	/**
	 * The sync job passes the cloud name as a separate argument and leaves this unset.
	 */
	private String cloudName;
	private String userName;
	private String gatewayName;
	private String deviceUUID;
	private String fileName;
	/**
	 * fileName, fileCompletePath and filePath are set independently; nothing here keeps them
	 * consistent.
	 */
	private String fileCompletePath;
	/**
	 * Kept as a string, not a number.
	 */
	private String versionsToKeep;
	private Long fileSize;
	private String filePath;
	/**
	 * The sync job sets "Linux" here.
	 */
	private String osType;
	private String containerName;
	private String containerType;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getVersionsToKeep() {
		return versionsToKeep;
	}

	public void setVersionsToKeep(String versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}
}
