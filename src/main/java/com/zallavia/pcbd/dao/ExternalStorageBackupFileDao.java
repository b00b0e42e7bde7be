/*
 * Declares the storage-side reads and writes used around chunk uploads: chunk details found by MD5
 * and saved, unreferenced chunk details listed and deleted by ObjectId, and backup records found
 * or deleted by backup id.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Chunk reference counts and the backup records that point at chunks.
 */
public interface ExternalStorageBackupFileDao {

	ChunkDetail getChunkDetailForMd5(int customerId, String md5, String dedupType, String userName,
			boolean isExternalStorage);

	void saveChunkDetail(int customerId, ChunkDetail chunkDetail);

	List<ChunkDetail> getUnReferencedChunks(int customerId);

	void deleteUnReferencedChunks(int customerId, List<ObjectId> objectIds);

	BackupFile getBackupFileForDedupBackupId(int customerId, String cloudName, String userName, String backupId);

	void deleteBackupFile(int customerId, String cloudName, String userName, String backupId);
}
