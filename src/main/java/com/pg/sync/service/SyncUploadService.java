package com.pg.sync.service;

public interface SyncUploadService {

	/**
	 * Returns the chunk sizes that FileUtils.splitAndWrite cuts a sync file of the user into.
	 */
	int[] getChunkSizeForSyncUser(int customerId, String cloudName, String userName);
}
