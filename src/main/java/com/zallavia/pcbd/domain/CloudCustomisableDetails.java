package com.zallavia.pcbd.domain;

/**
 * A licensed feature of a cloud.
 */
public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
