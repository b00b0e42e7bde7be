/*
 * Links one User to the BackupPolicy and SyncPolicy that apply to them. Each policy carries its
 * own CloudCredentials, so a user's backup and sync can name different storage.
 */
package com.zallavia.pcbd.domain;

/**
 * The policies that apply to a user.
 */
public class UserBackupPolicyMapping {

	private User user;
	private BackupPolicy backupPolicy;
	private SyncPolicy syncPolicy;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public BackupPolicy getBackupPolicy() {
		return backupPolicy;
	}

	public void setBackupPolicy(BackupPolicy backupPolicy) {
		this.backupPolicy = backupPolicy;
	}

	public SyncPolicy getSyncPolicy() {
		return syncPolicy;
	}

	public void setSyncPolicy(SyncPolicy syncPolicy) {
		this.syncPolicy = syncPolicy;
	}
}
