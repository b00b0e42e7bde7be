/*
 * Keeps gateway settings in one static string map keyed by the propertyFileKey constants, filled
 * once from the properties file when the class loads. Public setters overwrite or clear single
 * entries. Getters return either the raw string, which is null when absent, or the value parsed as
 * an int, long or boolean with a fallback. The path getters build folders by plain concatenation
 * onto the mount point, and two methods assemble OneDrive folder urls. Because the state is static
 * and the map is concurrent, a value set by one thread is seen by later reads on any other.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every setting of the gateway, held statically. Defaults come from the classpath file
 * privacygateway.properties, whose keys are the values of the propertyFileKey constants;
 * InitiateSettings overrides them with the values stored in the DB. Folder settings end with "/".
 */
public final class PCHelperConstant {

	/**
	 * Used only by the static block, to report a failure to read the properties file.
	 */
	private static Logger logger = LoggerFactory.getLogger(PCHelperConstant.class);

	/**
	 * Each string is both the key read from privacygateway.properties and the key of its VALUES
	 * entry, so changing a string means that key in the file is no longer picked up by its getter.
	 */
	public static final String propertyFileKeyReportDisplayRecords = "reportDisplayRecords";
	public static final String propertyFileKeyParacloudMountPoint = "paracloudMountPoint";
	public static final String propertyFileKeyParacloudURL = "paracloudURL";
	public static final String propertyFileKeyLocalDBURL = "localDBURL";
	public static final String propertyFileKeyCouchDBUserName = "couchDBUserName";
	public static final String propertyFileKeyCouchDBPWD = "couchDBPWD";
	public static final String propertyFileKeyAzureStorageAccountName = "azureStorageAccountName";
	public static final String propertyFileKeyAzureStorageAccountKey = "azureStorageAccountKey";
	public static final String propertyFileKeyAmazonS3StorageSecretKey = "amazonS3StorageSecretKey";
	public static final String propertyFileKeyAmazonS3StorageAccessKey = "amazonS3StorageAccessKey";
	public static final String propertyFileKeyAmazonS3StorageBuketName = "amazonS3StorageBuketName";
	public static final String propertyFileKeyUoloadToONEDRIVE = "uoloadToONEDRIVE";
	public static final String propertyFilekeyEnvironmant = "environmant";
	public static final String properyFileKeyCouchPort = "couchPort";
	public static final String propertyFileKeyClouchProtocol = "clouchProtocol";
	public static final String propertyFileKeyUploadToLocalFS = "uploadToLocalFS";
	public static final String propertyFileKeySSLAuthEnabled = "sSLAuthEnabled";
	public static final String propertyFileKeyEncryptionEnabled = "encryptionEnabled";
	public static final String propertyFileKeySyncFTPHost = "syncFTPHost";
	public static final String propertyFileKeySyncFTPHostUser = "syncFTPHostUser";
	public static final String propertyFileKeySyncFTPHostPWD = "syncFTPHostPWD";
	public static final String propertyFileKeyQuesryLimit = "quesryLimit";
	public static final String propertyFileKeyThreadLimit = "threadLimit";
	public static final String propertyFileKeySyncUploadPath = "syncUploadPath";
	public static final String propertyFileKeyBKPLoacalStoragePath = "bKPLoacalStoragePath";
	public static final String propertyFileKeySyncFTPEnabled = "syncFTPEnabled";
	public static final String propertyFileKeyLocalStorageEnabled = "localStorageEnabled";
	public static final String propertyFileKeyPGToEBMSEnabled = "pGToEBMSEnabled";
	public static final String propertyFileKeyPGOverLoadLimit = "pGOverLoadLimit";
	public static final String propertyFileKeyPGOverLoadInActivityPeriod = "pGOverLoadInActivityPeriod";
	public static final String propertyFileKeyReplicaSafeLimit = "replicaSafeLimit";
	public static final String propertyFileKeyReadPerference = "readPerference";
	public static final String propertyFileKeyPGWriteDelayLimit = "pGWriteDelayLimit";
	public static final String propertyFileKeyUploadODServiceACC = "uploadODServiceACC";
	public static final String propertyFileKeyRestoreQueryLimit = "restoreQueryLimit";
	public static final String propertyFileKeyJobThreadLimit = "jobThreadLimit";
	public static final String propertyFileKeyProxyPort = "proxyPort";
	public static final String propertyFileKeyProxyUserName = "proxyUserName";
	public static final String propertyFileKeyProxyPassword = "proxyPassword";
	public static final String propertyFileKeyProxyHost = "proxyHost";
	public static final String propertyFileKeyMaxReTryChunkUpdate = "maxReTryChunkUpdate";
	public static final String propertyFileKeyExpiryDeleteSyncFilesLimit = "expiryDeleteSyncFilesLimit";
	public static final String propertyFileKeyMntTempChunkPath = "mntTempChunkPath";
	public static final String propertyFileKeyMemcached_URL = "memcached_URL";
	public static final String propertyFileKeyMemcachedPort = "memcachedPort";
	public static final String propertyFileKeyMeMcachedTimeout = "meMcachedTimeout";
	public static final String propertyFileKeyODBFrequencyCallLimit = "oDBFrequencyCallLimit";
	public static final String propertyFileKeyFailedJobThreadLimit = "failedJobThreadLimit";
	public static final String propertyFileKeyRestoreMD5Check_Enabled = "restoreMD5Check_Enabled";

	/**
	 * The single store behind every setter and getter. ConcurrentHashMap refuses null values,
	 * which is why set removes the key rather than storing null, and why get returns null for any
	 * absent key.
	 */
	private static final Map<String, String> VALUES = new ConcurrentHashMap<String, String>();

	static {
		// Runs once, when the class is first used. If the resource is missing, getResourceAsStream
		// returns null and nothing is loaded, so every getter gives null, false or its numeric
		// default until a setter is called.
		Properties props = new Properties();
		try (InputStream in = PCHelperConstant.class.getClassLoader().getResourceAsStream("privacygateway.properties")) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			// The failure is logged but not rethrown, so class loading still succeeds, and
			// whatever props holds at this point is still copied below.
			logger.error("Unable to read privacygateway.properties " + e.getMessage());
		}
		// Values are trimmed on copy, so a line such as "threadLimit=4 " stores "4" and a trailing
		// space cannot break the later parseInt or parseBoolean calls; keys are copied as written.
		for (String key : props.stringPropertyNames()) {
			VALUES.put(key, props.getProperty(key).trim());
		}
	}

	private PCHelperConstant() {
	}

	/**
	 * A null clears the entry entirely. The file's value does not come back, because the file is
	 * read only in the static block, so getters then return null or their built-in default.
	 * Non-null values are trimmed, so " 8 " is stored as "8".
	 */
	private static void set(String key, String value) {
		if (value == null) {
			VALUES.remove(key);
		} else {
			VALUES.put(key, value.trim());
		}
	}

	/**
	 * Returns the stored string or null; file values need no separate lookup because the static
	 * block already copied them into VALUES.
	 */
	private static String get(String key) {
		return VALUES.get(key);
	}

	/**
	 * A missing or empty value yields the default, so an unset threadLimit gives 1. Otherwise
	 * Integer.parseInt runs, and a non-numeric value such as "four" throws NumberFormatException
	 * to the caller instead of falling back.
	 */
	private static int getInt(String key, int defaultValue) {
		String value = get(key);
		return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * Same rule as getInt for long values: "300000" parses to 300000L, while text outside the long
	 * range throws NumberFormatException.
	 */
	private static long getLong(String key, long defaultValue) {
		String value = get(key);
		return value == null || value.isEmpty() ? defaultValue : Long.parseLong(value);
	}

	/**
	 * Each public setter from here to the getters only forwards to set under its own key constant,
	 * so every one of them trims its value and treats null as a removal.
	 */
	public static void setpropertyFileValueReportDisplayRecords(String value) {
		set(propertyFileKeyReportDisplayRecords, value);
	}

	public static void setPropertyFileValueParacloudMountPoint(String value) {
		set(propertyFileKeyParacloudMountPoint, value);
	}

	public static void setPropertyFileValueParacloudURL(String value) {
		set(propertyFileKeyParacloudURL, value);
	}

	public static void setpropertyFileValueLocalURL(String value) {
		set(propertyFileKeyLocalDBURL, value);
	}

	public static void setPropertyFileValueCouchDBUserName(String value) {
		set(propertyFileKeyCouchDBUserName, value);
	}

	public static void setPropertyFileValueCouchDBPWD(String value) {
		set(propertyFileKeyCouchDBPWD, value);
	}

	public static void setPropertyFileValueAzureStorageAccountName(String value) {
		set(propertyFileKeyAzureStorageAccountName, value);
	}

	public static void setPropertyFileValueAzureStorageAccountKey(String value) {
		set(propertyFileKeyAzureStorageAccountKey, value);
	}

	public static void setPropertyFileValueAmazons3StorageSecretKey(String value) {
		set(propertyFileKeyAmazonS3StorageSecretKey, value);
	}

	public static void setPropertyFileValueAmazonS3StorageAccessKey(String value) {
		set(propertyFileKeyAmazonS3StorageAccessKey, value);
	}

	public static void setPropertyFileValueAmazonS3StorageBuketName(String value) {
		set(propertyFileKeyAmazonS3StorageBuketName, value);
	}

	public static void setPropertyFileValueUploadToONEDRIVE(String value) {
		set(propertyFileKeyUoloadToONEDRIVE, value);
	}

	public static void setPropertyFileValueEnvironmant(String value) {
		set(propertyFilekeyEnvironmant, value);
	}

	public static void setProperyFileValueCouchPort(String value) {
		set(properyFileKeyCouchPort, value);
	}

	public static void setPropertyFileKeyClouchProtocol(String value) {
		set(propertyFileKeyClouchProtocol, value);
	}

	public static void setPropertyFileValueUploadToLocalFS(String value) {
		set(propertyFileKeyUploadToLocalFS, value);
	}

	public static void setPropertyFileValueSSLAuthEnabled(String value) {
		set(propertyFileKeySSLAuthEnabled, value);
	}

	public static void setPropertyFileValueEncryptionEnabled(String value) {
		set(propertyFileKeyEncryptionEnabled, value);
	}

	public static void setPropertyFileValueSyncFTPHost(String value) {
		set(propertyFileKeySyncFTPHost, value);
	}

	public static void setPropertyFileValueSyncFTPHostUser(String value) {
		set(propertyFileKeySyncFTPHostUser, value);
	}

	public static void setPropertyFileValueSyncFTPHostPWD(String value) {
		set(propertyFileKeySyncFTPHostPWD, value);
	}

	public static void setPropertyFileValueQuesryLimit(String value) {
		set(propertyFileKeyQuesryLimit, value);
	}

	public static void setPropertyFileValueThreadLimit(String value) {
		set(propertyFileKeyThreadLimit, value);
	}

	public static void setPropertyFileValueSyncUploadPath(String value) {
		set(propertyFileKeySyncUploadPath, value);
	}

	public static void setPropertyFileValueBKPLoacalStoragePath(String value) {
		set(propertyFileKeyBKPLoacalStoragePath, value);
	}

	public static void setPropertyFileValueSyncFTPEnabled(String value) {
		set(propertyFileKeySyncFTPEnabled, value);
	}

	public static void setPropertyFileValueLocalStorageEnabled(String value) {
		set(propertyFileKeyLocalStorageEnabled, value);
	}

	public static void setPropertyFileValuePGToEBMSEnabled(String value) {
		set(propertyFileKeyPGToEBMSEnabled, value);
	}

	public static void setPropertyFileValuePGOverLoadLimit(String value) {
		set(propertyFileKeyPGOverLoadLimit, value);
	}

	public static void setPropertyFileValuePGOverLoadInActivityPeriod(String value) {
		set(propertyFileKeyPGOverLoadInActivityPeriod, value);
	}

	public static void setPropertyFileValueReplicaSafeLimit(String value) {
		set(propertyFileKeyReplicaSafeLimit, value);
	}

	public static void setPropertyFileValueReadPerference(String value) {
		set(propertyFileKeyReadPerference, value);
	}

	public static void setPropertyFileValuePGWriteDelayLimit(String value) {
		set(propertyFileKeyPGWriteDelayLimit, value);
	}

	public static void setPropertyFileValueUploadODServiceACC(String value) {
		set(propertyFileKeyUploadODServiceACC, value);
	}

	public static void setPropertyFileValueRestoreQueryLimit(String value) {
		set(propertyFileKeyRestoreQueryLimit, value);
	}

	public static void setPropertyFileValueJobThreadLimit(String value) {
		set(propertyFileKeyJobThreadLimit, value);
	}

	public static void setPropertyFileValueProxyPort(String value) {
		set(propertyFileKeyProxyPort, value);
	}

	public static void setPropertyFileValueProxyUserName(String value) {
		set(propertyFileKeyProxyUserName, value);
	}

	public static void setPropertyFileValueProxyPassword(String value) {
		set(propertyFileKeyProxyPassword, value);
	}

	public static void setPropertyFileValueProxyHost(String value) {
		set(propertyFileKeyProxyHost, value);
	}

	public static void setPropertyFileValueMaxReTryChunkUpdate(String value) {
		set(propertyFileKeyMaxReTryChunkUpdate, value);
	}

	public static void setPropertyFileValueExpiryDeleteSyncFilesLimit(String value) {
		set(propertyFileKeyExpiryDeleteSyncFilesLimit, value);
	}

	public static void setPropertyFileValueMntTempChunkPath(String value) {
		set(propertyFileKeyMntTempChunkPath, value);
	}

	public static void setPropertyFileKeyMemcached_URL(String value) {
		set(propertyFileKeyMemcached_URL, value);
	}

	public static void setPropertyFileValueMemcachedPort(String value) {
		set(propertyFileKeyMemcachedPort, value);
	}

	public static void setPropertyFileValueMeMcachedTimeout(String value) {
		set(propertyFileKeyMeMcachedTimeout, value);
	}

	public static void setPropertyFileValueODBFrequencyCallLimit(String value) {
		set(propertyFileKeyODBFrequencyCallLimit, value);
	}

	public static void setPropertyFileValueFailedJobThreadLimit(String value) {
		set(propertyFileKeyFailedJobThreadLimit, value);
	}

	public static void setPropertyFileValueRestoreMD5Check_Enabled(String value) {
		set(propertyFileKeyRestoreMD5Check_Enabled, value);
	}
	/**
	 * Raw getters such as this one return the stored string unchanged, or null when the key was
	 * never set or has been cleared.
	 */
	public static String getPropertyFileValueLocalURL() {
		return get(propertyFileKeyLocalDBURL);
	}

	public static String getPropertyFileValueForParacloudUrl() {
		return get(propertyFileKeyParacloudURL);
	}

	/**
	 * Prefix of the default upload and sync paths built below; those paths expect it to end with
	 * "/".
	 */
	public static String getPropertyFileValueParacloudMountPoint() {
		return get(propertyFileKeyParacloudMountPoint);
	}

	public static String getMntTempChunkPath() {
		return get(propertyFileKeyMntTempChunkPath);
	}

	/**
	 * Upload folder of a cloud under the mount point: the device folders are created in it.
	 */
	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		// Plain concatenation, so the mount point must already end with "/". A mount point of
		// "/mnt/pc/" and a cloudName of "c1" give "/mnt/pc/c1/upload/"; without the slash the
		// result would be "/mnt/pcc1/upload/".
		return getPropertyFileValueParacloudMountPoint() + cloudName + "/upload/";
	}

	/**
	 * Sync upload folder of a cloud under the mount point: the device folders are created in it.
	 */
	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		// Same concatenation as the upload path but ending in "/sync/", giving for example
		// "/mnt/pc/c1/sync/". It does not consult the syncUploadPath setting, which the next
		// getter returns.
		return getPropertyFileValueParacloudMountPoint() + cloudName + "/sync/";
	}

	public static String getPropertyFileValueSyncUploadPath() {
		return get(propertyFileKeySyncUploadPath);
	}

	/**
	 * Falls back to 10 when pGOverLoadLimit is missing or empty.
	 */
	public static int getPGOverloadLimit() {
		return getInt(propertyFileKeyPGOverLoadLimit, 10);
	}

	/**
	 * Falls back to 300000 when pGOverLoadInActivityPeriod is missing or empty; the number is
	 * returned as read, with no unit conversion.
	 */
	public static long getPGOverLoadInactivityPeriod() {
		return getLong(propertyFileKeyPGOverLoadInActivityPeriod, 300000L);
	}

	/**
	 * Reads the replicaSafeLimit key and defaults to 1000.
	 */
	public static int getReplicaSetLimit() {
		return getInt(propertyFileKeyReplicaSafeLimit, 1000);
	}

	/**
	 * Reads pGWriteDelayLimit; an unset or empty value gives 0.
	 */
	public static long getPGWriteDelayTime() {
		return getLong(propertyFileKeyPGWriteDelayLimit, 0L);
	}

	/**
	 * Defaults to 1 when threadLimit is unset or empty.
	 */
	public static int getPropertyFileValueThreadLimit() {
		return getInt(propertyFileKeyThreadLimit, 1);
	}

	/**
	 * Defaults to 3 when maxReTryChunkUpdate is unset or empty.
	 */
	public static int getPropertyFileValueMaxReTryChunkUpdate() {
		return getInt(propertyFileKeyMaxReTryChunkUpdate, 3);
	}

	/**
	 * The Azure account name and key are returned raw, and are null when neither the file nor a
	 * setter provided them.
	 */
	public static String getPropertyFileValueAzureStorageAccountName() {
		return get(propertyFileKeyAzureStorageAccountName);
	}

	public static String getPropertyFileValueAzureStorageAccountKey() {
		return get(propertyFileKeyAzureStorageAccountKey);
	}

	/**
	 * Boolean.parseBoolean is true only for "true", in any letter case; null, "yes" and "1" all
	 * give false, so an unset flag reads as disabled.
	 */
	public static boolean getPropertyFileValueLocalStorageEnabled() {
		return Boolean.parseBoolean(get(propertyFileKeyLocalStorageEnabled));
	}

	/**
	 * Parsed the same way as the local storage flag: only "true", ignoring case, turns sync FTP
	 * on.
	 */
	public static boolean getPropertyFileValueSyncFtpEnabled() {
		return Boolean.parseBoolean(get(propertyFileKeySyncFTPEnabled));
	}

	/**
	 * The FTP host, user and password getters return raw strings, with no defaults, and null when
	 * unset.
	 */
	public static String getSyncFtpHostProperty() {
		return get(propertyFileKeySyncFTPHost);
	}

	public static String getSyncFtpUserProperty() {
		return get(propertyFileKeySyncFTPHostUser);
	}

	public static String getSyncFtpPwdProperty() {
		return get(propertyFileKeySyncFTPHostPWD);
	}

	/**
	 * Returned as a raw string rather than parsed as a boolean, so each caller interprets the
	 * uoloadToONEDRIVE value itself.
	 */
	public static String getPropertyFileValueUploadToOneDrive() {
		return get(propertyFileKeyUoloadToONEDRIVE);
	}

	/**
	 * The proxy host, user name and password are raw strings; only the port is parsed.
	 */
	public static String getProxyHost() {
		return get(propertyFileKeyProxyHost);
	}

	/**
	 * Returns 0 when proxyPort is unset or empty; a non-numeric port throws NumberFormatException.
	 */
	public static int getProxyPort() {
		return getInt(propertyFileKeyProxyPort, 0);
	}

	public static String getProxyUserName() {
		return get(propertyFileKeyProxyUserName);
	}

	public static String getProxyPassword() {
		return get(propertyFileKeyProxyPassword);
	}

	/**
	 * Server-relative url of a folder in the account's OneDrive: Documents/pbFolder, then the user
	 * name and the storage path when they are given.
	 */
	public static String getZallaviaFolderUrl(String sharePointUrl, String accountId, String userName,
			String cloudStoragePath, String pbFolder) {
		// accountId must not be null. Every character outside A-Z, a-z and 0-9 becomes "_", so
		// "ab.cd-1" becomes "ab_cd_1", and the url starts "/personal/ab_cd_1/Documents/" followed
		// by pbFolder.
		StringBuilder url = new StringBuilder("/personal/").append(accountId.replaceAll("[^A-Za-z0-9]", "_"))
				.append("/Documents/").append(pbFolder);
		// userName and then cloudStoragePath are appended, each after a "/" and each only when it
		// is non-null and non-empty. With pbFolder "pb", userName "u1" and a path of "3", the url
		// ends "/Documents/pb/u1/3"; with an empty path it ends "/Documents/pb/u1".
		for (String segment : new String[] { userName, cloudStoragePath }) {
			if (segment != null && !segment.isEmpty()) {
				url.append('/').append(segment);
			}
		}
		// No "/" is added after the last segment.
		return url.toString();
	}

	/**
	 * SharePoint REST url of that folder, to which Files/add and itemcount are appended.
	 */
	public static String getZallaviaLibraryUrl(String sharePointUrl, String accountId, String userName,
			String cloudStoragePath, String pbFolder) {
		// sharePointUrl is prefixed exactly as given, so it should not end with "/". The folder
		// url from the method above is placed inside the quotes, giving for example sharePointUrl
		// + "/_api/web/GetFolderByServerRelativeUrl('/personal/ab_cd_1/Documents/pb/u1')".
		return sharePointUrl + "/_api/web/GetFolderByServerRelativeUrl('"
				+ getZallaviaFolderUrl(sharePointUrl, accountId, userName, cloudStoragePath, pbFolder) + "')";
	}
}
