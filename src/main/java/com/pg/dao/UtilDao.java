/*
 * Declares lookups of a user's last backup record, token records (service account or per user), a
 * user's backup policy mapping, and user details by name or id.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;

public interface UtilDao {

	BackupFile getLastBackupFile(int customerId, String cloudName, String userName);

	PciAuthorizationTokens getPciAuthorizationTokens(int customerId);

	PciAuthorizationTokens getPciAuthorizationTokens(int customerId, boolean isServiceAccount);

	PciAuthorizationTokens getPciAuthorizationTokensForUserName(int customerId, String userName);

	UserBackupPolicyMapping getUserBackupPolicyMapping(int customerId, String userName);

	User getUserInfo(int customerId, String userName, String userId);
}
