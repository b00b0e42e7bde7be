/*
 * Reads sync data straight from MongoDB, without filtering on customer or cloud.
 */
package com.pg.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.dao.SyncFileDao;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.MiniCloud;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;

public class SyncFileDaoImpl implements SyncFileDao {

	/**
	 * Collection the sync records are read from, in place of the default collection for
	 * BackupFile.
	 */
	static final String SYNC_FILE = "syncFile";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<MiniCloud> getAllMiniClouds(int customerId) {
		// Every mini cloud in the database; customerId is not used.
		return mongoTemplate.findAll(MiniCloud.class);
	}

	@Override
	public BackupFile getLastSyncFile(int customerId, String cloudName, String userName) {
		// Newest means the greatest id. The result is null when the user has no sync record.
		return mongoTemplate.findOne(query(where("userName").is(userName)).with(Sort.by(Sort.Direction.DESC, "id")),
				BackupFile.class, SYNC_FILE);
	}
}
