package com.zallavia.pcbd.domain;

/**
 * A chunk in the trash table, waiting to be deleted from Azure storage.
 */
public class DeletedBackUpImage {

	private String id;
	private String fileName;
	private String userName;
	private String md5;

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
}
