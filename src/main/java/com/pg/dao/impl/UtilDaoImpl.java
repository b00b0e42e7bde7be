/*
 * Looks up users, their tokens, backup policy mappings and last backup records in MongoDB. No
 * query filters on customerId or cloudName, so each answer is the first match across the whole
 * database. A token lookup by user name first finds the user through getUserInfo, then matches the
 * token's userId to that user's id.
 */
package com.pg.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.dao.UtilDao;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;

public class UtilDaoImpl implements UtilDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * The user's newest backup record whose chunks carry a storage path.
	 */
	@Override
	public BackupFile getLastBackupFile(int customerId, String cloudName, String userName) {
		// The chunkFiles.cloudStoragePath test matches a record when any chunk has that field.
		// Among matches the greatest id wins; with none the result is null.
		return mongoTemplate.findOne(query(where("userName").is(userName).and("chunkFiles.cloudStoragePath").exists(true))
				.with(Sort.by(Sort.Direction.DESC, "id")), BackupFile.class);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokens(int customerId) {
		// Defaults to the service account's token record.
		return getPciAuthorizationTokens(customerId, true);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokens(int customerId, boolean isServiceAccount) {
		// Returns the first record whose serviceAccount flag equals the argument.
		return mongoTemplate.findOne(query(where("serviceAccount").is(isServiceAccount)), PciAuthorizationTokens.class);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int customerId, String userName) {
		User user = getUserInfo(customerId, userName, null);
		if (user == null) {
			// No user by that name means no token lookup.
			return null;
		}
		return mongoTemplate.findOne(query(where("userId").is(user.getId())), PciAuthorizationTokens.class);
	}

	@Override
	public UserBackupPolicyMapping getUserBackupPolicyMapping(int customerId, String userName) {
		// Matches on the userName nested inside the mapping's user.
		return mongoTemplate.findOne(query(where("user.userName").is(userName)), UserBackupPolicyMapping.class);
	}

	@Override
	public User getUserInfo(int customerId, String userName, String userId) {
		// A non-null, non-empty userId wins over userName. Otherwise the lookup is by name.
		if (!StringUtils.isEmpty(userId)) {
			// Null when no user has that id; the name is then not tried.
			return mongoTemplate.findById(userId, User.class);
		}
		return mongoTemplate.findOne(query(where("userName").is(userName)), User.class);
	}
}
