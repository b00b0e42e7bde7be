/*
 * Mapped record of one backup batch, with its failed files embedded as full BackupFile records.
 * getInfoFromLocalPGAndSaveToMainDB PUTs each log to EBMS as JSON and then deletes it by id.
 */
package com.pg.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import org.bson.types.ObjectId;
import java.util.List;

/**
 * Log of one backup batch of a device.
 */
public class BackupLog {

	// Sent to EBMS as its hex string, the way backup records carry backupId.
	@JsonSerialize(using = ToStringSerializer.class)
	private ObjectId id;
	/**
	 * Nullable, unlike the counters below.
	 */
	private Integer restartId;
	private String deviceUUID;
	/**
	 * Each entry is a whole BackupFile, chunks included, and is sent along with the log.
	 */
	private List<BackupFile> failedFiles;
	/**
	 * The primitive counters read as 0 when a stored document lacks them.
	 */
	private long fileCount;
	private long totalSize;
	private int interruptedCount;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public Integer getRestartId() {
		return restartId;
	}

	public void setRestartId(Integer restartId) {
		this.restartId = restartId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public List<BackupFile> getFailedFiles() {
		return failedFiles;
	}

	public void setFailedFiles(List<BackupFile> failedFiles) {
		this.failedFiles = failedFiles;
	}

	public long getFileCount() {
		return fileCount;
	}

	public void setFileCount(long fileCount) {
		this.fileCount = fileCount;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public int getInterruptedCount() {
		return interruptedCount;
	}

	public void setInterruptedCount(int interruptedCount) {
		this.interruptedCount = interruptedCount;
	}
}
