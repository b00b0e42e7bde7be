/*
 * Reads the chunk size of a user's sync policy from MongoDB and returns it in bytes as the single
 * entry that FileUtils.splitAndWrite reads.
 */
package com.pg.sync.service.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.sync.service.SyncUploadService;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class SyncUploadServiceImpl implements SyncUploadService {

	/**
	 * With this default, a chunk is 4096 × 1024 = 4,194,304 bytes.
	 */
	private static final int DEFAULT_CHUNK_SIZE_IN_KB = 4096;

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * One entry: the chunk size in bytes of the user's sync policy, 4 MiB when the policy sets
	 * none.
	 */
	@Override
	public int[] getChunkSizeForSyncUser(int customerId, String cloudName, String userName) {
		UserBackupPolicyMapping mapping = mongoTemplate.findOne(query(where("user.userName").is(userName)),
				UserBackupPolicyMapping.class);
		int chunkSizeInKb = DEFAULT_CHUNK_SIZE_IN_KB;
		if (mapping != null && mapping.getSyncPolicy() != null && mapping.getSyncPolicy().getChunkSizeInKb() > 0) {
			chunkSizeInKb = mapping.getSyncPolicy().getChunkSizeInKb();
		}
		// KB are converted by multiplying by 1024 in int arithmetic; a policy of 8 KB gives 8192.
		return new int[] { chunkSizeInKb * 1024 };
	}
}
