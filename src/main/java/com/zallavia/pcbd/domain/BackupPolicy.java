/*
 * Carries just the CloudCredentials of a backup policy; UserBackupPolicyMapping pairs it with a
 * User and a SyncPolicy.
 */
package com.zallavia.pcbd.domain;

/**
 * Backup policy of a user.
 */
public class BackupPolicy {

	private CloudCredentials cloudCredentials;

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(CloudCredentials cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}
}
