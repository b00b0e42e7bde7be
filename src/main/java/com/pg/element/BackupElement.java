/*
 * Plain holder for one file an agent asks to back up, with its path, checksum, size, modification
 * time and target gateway and container. Every field is a wrapper type or String. So each field
 * may be null when the agent leaves it out, and nothing here checks the fields against each other.
 */
package com.pg.element;

/**
 * A file the agent asks to back up.
 */
public class BackupElement {

	private String fileName;
	private String fileCompletePath;
	/**
	 * present and folder are Booleans, so null differs from false, and unboxing a null throws
	 * NullPointerException.
	 */
	private Boolean present;
	private Boolean folder;
	private String md5Checksum;
	/**
	 * Long, so an unsent size stays null rather than 0.
	 */
	private Long size;
	private Long lastClientModifiedTime;
	/**
	 * Has the same three states as present and folder.
	 */
	private Boolean baseBackup;
	private String gatewayName;
	/**
	 * The container name and type are free strings that nothing here validates.
	 */
	private String containerName;
	private String containerType;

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

	public Boolean getPresent() {
		return present;
	}

	public void setPresent(Boolean present) {
		this.present = present;
	}

	public Boolean getFolder() {
		return folder;
	}

	public void setFolder(Boolean folder) {
		this.folder = folder;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(Long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public Boolean getBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(Boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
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
