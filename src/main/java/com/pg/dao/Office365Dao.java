/*
 * Declares the OneDrive for Business operations the gateway needs. These are reading a customer's
 * folder name, refreshing an access token, creating the library and per-user folders, making sure
 * the service login belongs to a site group, and storing that login on the token record. Each call
 * takes the site URL and access token it should use.
 */
package com.pg.dao;

import com.pg.element.PciAuthorizationTokenElement;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

/**
 * SharePoint REST calls of OneDrive for Business, made at the sharePointUrl of the token.
 */
public interface Office365Dao {

	String getOdbFolderName(int customerId);

	PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement);

	boolean createLibraryIfNotExists(String sharePointUrl, String accessToken, String accountId, String pbFolder,
			String cloudStoragePath);

	boolean createZallaViaFolderIfNotExists(String sharePointUrl, String accessToken, String folderUrl,
			String accountId, String userName, String cloudStoragePath, String pbFolder);

	boolean checkUserIsAssignedForGroupId(String sharePointUrl, String accessToken, String groupName,
			String accountId, String userName, String serviceAcctUserName, String serviceUserAcctLoginName,
			String pbFolder);

	PciAuthorizationTokens updateServiceUserAcctLoginName(int customerId, PciAuthorizationTokens tokens,
			String accessToken);
}
