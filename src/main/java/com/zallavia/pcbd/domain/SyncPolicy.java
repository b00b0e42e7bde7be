/*
 * Carries the CloudCredentials of a sync policy plus a chunk size in KB, which reads 0 until set;
 * UserBackupPolicyMapping holds it beside the backup policy.
 */
package com.zallavia.pcbd.domain;

/**
 * Sync policy of a user.
 */
public class SyncPolicy {

	private CloudCredentials cloudCredentials;
	private int chunkSizeInKb;

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(CloudCredentials cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}

	public int getChunkSizeInKb() {
		return chunkSizeInKb;
	}

	public void setChunkSizeInKb(int chunkSizeInKb) {
		this.chunkSizeInKb = chunkSizeInKb;
	}
}
