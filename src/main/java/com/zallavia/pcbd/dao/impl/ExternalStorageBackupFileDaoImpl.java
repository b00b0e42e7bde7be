/*
 * Reads and writes ChunkDetail and BackupFile documents through the injected MongoTemplate,
 * building each filter with the static where and query helpers. Chunk cleanup takes two calls:
 * getUnReferencedChunks returns a bounded batch of chunks whose refCount is zero or below, and
 * deleteUnReferencedChunks removes the documents whose ids the caller passes.
 */
package com.zallavia.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.ChunkDetail;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class ExternalStorageBackupFileDaoImpl implements ExternalStorageBackupFileDao {

	/**
	 * Caps each cleanup read. With 250 chunks at refCount 0, a caller that deletes each batch
	 * before reading again sees 100, then 100, then 50, then an empty list.
	 */
	private static final int UNREFERENCED_BATCH_SIZE = 100;

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Chunks are counted per user: the chunk of another user with the same MD5 is not shared.
	 */
	@Override
	public ChunkDetail getChunkDetailForMd5(int customerId, String md5, String dedupType, String userName,
			boolean isExternalStorage) {
		return mongoTemplate.findOne(query(where("md5").is(md5).and("userName").is(userName)), ChunkDetail.class);
	}

	@Override
	public void saveChunkDetail(int customerId, ChunkDetail chunkDetail) {
		// save inserts when id is null and otherwise replaces the document by id. Because
		// ChunkDetail has a @Version field, a stale copy is rejected with an optimistic-locking
		// exception instead of overwriting.
		mongoTemplate.save(chunkDetail);
	}

	@Override
	public List<ChunkDetail> getUnReferencedChunks(int customerId) {
		return mongoTemplate.find(query(where("refCount").lte(0)).limit(UNREFERENCED_BATCH_SIZE), ChunkDetail.class);
	}

	@Override
	public void deleteUnReferencedChunks(int customerId, List<ObjectId> objectIds) {
		mongoTemplate.remove(query(where("id").in(objectIds)), ChunkDetail.class);
	}

	@Override
	public BackupFile getBackupFileForDedupBackupId(int customerId, String cloudName, String userName,
			String backupId) {
		return mongoTemplate.findOne(query(where("dedupBackupId").is(backupId)), BackupFile.class);
	}

	@Override
	public void deleteBackupFile(int customerId, String cloudName, String userName, String backupId) {
		// Here backupId is compared with the record's own id, whereas
		// getBackupFileForDedupBackupId compares it with dedupBackupId.
		mongoTemplate.remove(query(where("id").is(backupId)), BackupFile.class);
	}
}
