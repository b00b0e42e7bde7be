/*
 * Mapped record of a staged file. The push job in Jobs reads every FileInfo, hands each to
 * uploadAllFilesToCloud, and prints its file path with the result. size and fullBackup are
 * primitives, so they read as 0 and false when a stored document lacks them. compressed is a
 * Boolean and can be null.
 */
package com.pg.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A staged file waiting to be pushed to cloud storage; its id is the backup id.
 */
public class FileInfo {

	private String id;
	private String fileName;
	private String filePath;
	private String deviceUUID;
	private String osType;
	private String userName;
	private String md5;
	private long size;
	/**
	 * Starts as an empty list, so a new FileInfo has no null chunk list unless setChunkFiles
	 * passes null. The getter and setter hand the list over as is, without copying.
	 */
	private List<String> chunkFiles = new ArrayList<String>();
	/**
	 * The related backup ids are plain strings here, unlike the ObjectId backupId of BackupFile.
	 */
	private String prevBackupId;
	private String dedupBackupId;
	private String batchId;
	private String serverBackupJobId;
	/**
	 * Has three states: true, false, or null when never set. Unboxing a null throws
	 * NullPointerException.
	 */
	private Boolean compressed;
	private boolean fullBackup;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getPrevBackupId() {
		return prevBackupId;
	}

	public void setPrevBackupId(String prevBackupId) {
		this.prevBackupId = prevBackupId;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getServerBackupJobId() {
		return serverBackupJobId;
	}

	public void setServerBackupJobId(String serverBackupJobId) {
		this.serverBackupJobId = serverBackupJobId;
	}

	public Boolean getCompressed() {
		return compressed;
	}

	public void setCompressed(Boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}
}
