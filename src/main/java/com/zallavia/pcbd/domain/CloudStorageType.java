package com.zallavia.pcbd.domain;

/**
 * Kind of storage an authorization token is for.
 */
public class CloudStorageType {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
