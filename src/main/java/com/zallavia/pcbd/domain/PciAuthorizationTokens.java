/*
 * Keeps one stored set of authorization values for a user's drive account. It records whose
 * account it is (userId, cloudName, emailId) and the OAuth client registration (clientId,
 * clientSecret, redirectUri). It also keeps the access, authentication and refresh tokens, plus
 * account details such as accountId and sharePointUrl. cloudStorageType names the kind of storage
 * through a small object, and serviceAccount together with serviceUserAcctLoginName covers records
 * that belong to a service login.
 */
package com.zallavia.pcbd.domain;

/**
 * Stored authorization tokens of a OneDrive or Google Drive account.
 */
public class PciAuthorizationTokens {

	/**
	 * id keys this record while userId names its owner; nothing here stops one userId from having
	 * several records, for example one per cloudName.
	 */
	private String id;
	private String userId;
	private String cloudName;
	private String accessToken;
	private String authenticationToken;
	private String clientId;
	private String clientSecret;
	private String emailId;
	private String redirectUri;
	/**
	 * In OAuth 2.0 this token is exchanged for a new access token; this class only stores it and
	 * keeps no expiry time for either token.
	 */
	private String refreshToken;
	/**
	 * Null until set, so getCloudStorageType().getName() throws NullPointerException on a record
	 * that never had a type.
	 */
	private CloudStorageType cloudStorageType;
	private String accountId;
	private String sharePointUrl;
	private String serviceUserAcctLoginName;
	/**
	 * A primitive, so records that never set it read false.
	 */
	private boolean serviceAccount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public CloudStorageType getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(CloudStorageType cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public String getServiceUserAcctLoginName() {
		return serviceUserAcctLoginName;
	}

	public void setServiceUserAcctLoginName(String serviceUserAcctLoginName) {
		this.serviceUserAcctLoginName = serviceUserAcctLoginName;
	}

	public boolean isServiceAccount() {
		return serviceAccount;
	}

	public void setServiceAccount(boolean serviceAccount) {
		this.serviceAccount = serviceAccount;
	}
}
