/*
 * Holds a folder name and an owner, both as plain strings; the owner is not linked to a User
 * object here.
 */
package com.zallavia.pcbd.domain;

/**
 * A shared sync folder and its owner.
 */
public class MiniCloud {

	private String miniCloudName;
	private String owner;

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
