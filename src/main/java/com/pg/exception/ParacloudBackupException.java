package com.pg.exception;

/**
 * Unchecked error of the gateway, carrying the HTTP status code that describes it.
 */
public class ParacloudBackupException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public ParacloudBackupException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
