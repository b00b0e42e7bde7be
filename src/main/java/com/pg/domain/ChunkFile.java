/*
 * One entry of the chunkFiles list used by both BackupFile and BluKryptBackupFileElement, so
 * stored and sent records share one chunk shape.
 */
package com.pg.domain;

/**
 * One stored chunk of a backed up file.
 */
public class ChunkFile {

	private String fileName;
	private String md5;
	private String cloudStoragePath;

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
}
