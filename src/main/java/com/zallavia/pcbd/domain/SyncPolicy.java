package com.zallavia.pcbd.domain;

/**
 * Sync policy of a user.
 */
public class SyncPolicy {

	private CloudCredentials cloudCredentials;

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(CloudCredentials cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}
}
