/*
 * Mutable holder for one file that is sent in chunks, with a getter and setter for each field and
 * no other logic: the list of chunk strings, the full path, the name, the MD5 checksum and the
 * device UUID.
 */
package com.pg.element;

import java.util.List;

/**
 * A chunk being uploaded and the chunks of its file.
 */
public class ChunkFileElement {

	/**
	 * The list is held by reference, so the setter keeps the caller's own list and the getter
	 * returns that same list, and a change made through either is shared; every field is null
	 * until set.
	 */
	private List<String> fileChunks;
	private String fileCompletePath;
	private String fileName;
	private String md5checksum;
	private String deviceUUID;

	public List<String> getFileChunks() {
		return fileChunks;
	}

	public void setFileChunks(List<String> fileChunks) {
		this.fileChunks = fileChunks;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
