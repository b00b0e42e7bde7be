/*
 * Declares reads of every mini cloud and of a user's last sync record.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.MiniCloud;

import java.util.List;

public interface SyncFileDao {

	List<MiniCloud> getAllMiniClouds(int customerId);

	BackupFile getLastSyncFile(int customerId, String cloudName, String userName);
}
