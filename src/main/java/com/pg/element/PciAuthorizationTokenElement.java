/*
 * Mutable holder of one account's tokens and storage details, with a getter and setter per field.
 * uploadToGD and uploadToODB read the access token from it, and they also pass the whole element
 * on to their services.
 */
package com.pg.element;

/**
 * Authorization tokens of a OneDrive or Google Drive account.
 */
public class PciAuthorizationTokenElement {

	/**
	 * Every String field starts as null, and no setter checks its argument, so a partly filled
	 * element can reach callers.
	 */
	private String userName;
	private String cloudName;
	/**
	 * uploadToGD and uploadToODB pass this value as the first argument of their service calls,
	 * separately from the element itself.
	 */
	private String accessToken;
	private String authenticationToken;
	private String clientId;
	private String clientSecret;
	private String emailId;
	private String redirectUri;
	private String refreshToken;
	private String cloudStorageType;
	/**
	 * Fits the accountId parameter of PCHelperConstant's folder url methods, which replace every
	 * character other than an ASCII letter or digit with "_".
	 */
	private String accountId;
	/**
	 * Fits the sharePointUrl parameter of PCHelperConstant's library url method, which appends
	 * "/_api/web/..." directly after it, with no separator added.
	 */
	private String sharePointUrl;
	private String serviceUserAcctLoginName;
	private String serviceAcctUserName;
	/**
	 * A primitive boolean, so it is false until setServiceAcct(true) is called, whereas the String
	 * fields start as null; its accessor uses the "is" prefix.
	 */
	private boolean serviceAcct;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(String cloudStorageType) {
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

	public String getServiceAcctUserName() {
		return serviceAcctUserName;
	}

	public void setServiceAcctUserName(String serviceAcctUserName) {
		this.serviceAcctUserName = serviceAcctUserName;
	}

	public boolean isServiceAcct() {
		return serviceAcct;
	}

	public void setServiceAcct(boolean serviceAcct) {
		this.serviceAcct = serviceAcct;
	}
}
