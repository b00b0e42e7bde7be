/*
 * Carries the fields of a BackupFile in the shape sent to EBMS. backupId becomes a String, and id,
 * lastClientModifiedTime and dedupBackupId are not carried. The getters and setters hold values as
 * given, with no conversion or checks.
 */
package com.pg.element;

import com.pg.domain.ChunkFile;
import java.util.List;

/**
 * Backup record as sent to EBMS.
 */
public class BluKryptBackupFileElement {

	/**
	 * Held as text, so the ObjectId backupId of a BackupFile has to be turned into a string when
	 * copied over.
	 */
	private String backupId;
	private String fileName;
	private String filePath;
	private String md5;
	/**
	 * Long, so it may be null when the source record has no size.
	 */
	private Long size;
	private Long uploadedTimestamp;
	private String deviceUUID;
	private String userName;
	private String gatewayName;
	/**
	 * Uses the same ChunkFile type as BackupFile, so a chunk list can be handed across without
	 * mapping.
	 */
	private List<ChunkFile> chunkFiles;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(Long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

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

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
