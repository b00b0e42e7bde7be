/*
 * Mapped MongoDB record of one backed-up file version. getInfoFromLocalODPGAndSaveToMainDB reads
 * every one, sends it on, and deletes it by id. The trash job in Jobs selects them by user. The
 * wrapper fields, such as size and the timestamps, read as null when a stored document lacks them.
 */
package com.pg.domain;

import org.bson.types.ObjectId;
import java.util.List;

/**
 * Backup record of one file version, kept in the local PG and sent to the main DB.
 */
public class BackupFile {

	/**
	 * The key that CleanAndMovePGInfoDaoImpl removes the record by once it has been sent.
	 */
	private String id;
	/**
	 * Kept as an ObjectId here, while BluKryptBackupFileElement carries backupId as a String.
	 */
	private ObjectId backupId;
	private String fileName;
	private String filePath;
	private String md5;
	private Long size;
	private Long uploadedTimestamp;
	private Long lastClientModifiedTime;
	private String deviceUUID;
	/**
	 * Both the trash job's query and the user argument used when sending the record come from this
	 * field.
	 */
	private String userName;
	private String gatewayName;
	private String dedupBackupId;
	/**
	 * The trash job picks only records where this list has a first element. The list may be null
	 * on records stored without it.
	 */
	private List<ChunkFile> chunkFiles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ObjectId getBackupId() {
		return backupId;
	}

	public void setBackupId(ObjectId backupId) {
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

	public Long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(Long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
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

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
