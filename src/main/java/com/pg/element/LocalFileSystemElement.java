/*
 * Plain mutable bean with a getter and setter for the file server path and for the user name and
 * password of that server; nothing is validated, and every field is null until set.
 */
package com.pg.element;

/**
 * SMB share details EBMS gives for the local file system copy.
 */
public class LocalFileSystemElement {

	private String fileServerPath;
	private String fileServerUserName;
	private String fileServerPassword;

	public String getFileServerPath() {
		return fileServerPath;
	}

	public void setFileServerPath(String fileServerPath) {
		this.fileServerPath = fileServerPath;
	}

	public String getFileServerUserName() {
		return fileServerUserName;
	}

	public void setFileServerUserName(String fileServerUserName) {
		this.fileServerUserName = fileServerUserName;
	}

	public String getFileServerPassword() {
		return fileServerPassword;
	}

	public void setFileServerPassword(String fileServerPassword) {
		this.fileServerPassword = fileServerPassword;
	}
}
