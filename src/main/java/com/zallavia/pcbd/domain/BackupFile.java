/*
 * Holds one backed-up file's id, name, path, owning user name and ordered list of ChunkFile
 * entries, plus dedupBackupId. ExternalStorageBackupFileDaoImpl looks records up by dedupBackupId
 * and deletes them by id.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

/**
 * Backup record as the storage jobs read it.
 */
public class BackupFile {

	private String id;
	private String fileName;
	private String filePath;
	private String userName;
	private String dedupBackupId;
	/**
	 * getChunkFiles hands back this list itself, not a copy, so edits made through it change the
	 * record; it stays null until set.
	 */
	private List<ChunkFile> chunkFiles;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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
