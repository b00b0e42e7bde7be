/*
 * Uploads encrypted backup and sync files to the storage target set in a user's policy, and
 * deletes them again. The main uploadToCloud reads the policy's credentials, then sends the file
 * to a jclouds blob store, a local filesystem store, a OneDrive or Google Drive helper, and
 * optionally an FTP server, folding every outcome into one FileStatusElement. Local storage uses
 * numbered folders such as "3" or "2/5". The folder is derived from the newest stored chunk's path
 * and moves on once it holds 4000 entries. Deletes resolve credentials the same way and remove a
 * blob from a sanitized container. Each blob-store call opens and closes its own context.
 */
package com.pg.service.impl;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;
import com.pg.dao.Office365Dao;
import com.pg.dao.SyncFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jclouds.ContextBuilder;
import org.jclouds.apis.ApiMetadata;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.domain.Location;
import org.jclouds.openstack.swift.SwiftApiMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The fields hold only DAOs and the logger, so no upload state is shared between calls; the
 * synchronized path helpers lock on this instance.
 */
public class CloudSupportServiceImpl implements CloudSupportService {

	/**
	 * A credentials cloud name equal to this value, compared case-insensitively, sends the upload
	 * to the filesystem store instead of a remote blob store, and makes getLocalStoragePath use
	 * the credentials' endpoint URL as the storage root.
	 */
	public static final String LOCAL_STORAGE = "localStorage";
	/**
	 * Passed as jclouds.mpu.parts.size, so multipart uploads are sent in parts of 1048576 bytes,
	 * which is 1 MiB.
	 */
	private static final String MULTIPART_PART_SIZE = "1048576";
	private static final String UPLOADING_TO_CLOUD = " uploading to cloud .... ";
	private static final String CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE = " CONTAINER NAME IS EMPTY............ Remove this logic ... Testing purpose";
	private static final String FAILED = " failed.";
	private static final String AWS_S3 = "aws-s3";
	private static final String ZALLAVIA = "ZallaVia";
	private SyncFileDao syncFileDao;
	@Autowired
	private UtilDao utilDao;
	@Autowired
	private Office365Dao office365Dao;

	private Logger logger = LoggerFactory
			.getLogger(CloudSupportServiceImpl.class);

	public void setSyncFileDao(SyncFileDao syncFileDao) {
		this.syncFileDao = syncFileDao;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public Office365Dao getOffice365Dao() {
		return office365Dao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	/**
	 * Builds a new jclouds context whose identity and credential properties are scoped by the
	 * provider id, with the given multipart part size and parallel degree. The endpoint is applied
	 * only for "swift"; other providers keep their built-in endpoints. The caller owns the
	 * returned context and must close it.
	 */
	private BlobStoreContext getBlobStoreContext(String providerId,
			String identity, String passKey, String endpointUrl,
			String partSize, int numThreads) {

		Properties properties = new Properties();
		properties.setProperty(providerId + ".identity", identity);
		properties.setProperty(providerId + ".credential", passKey);
		properties.setProperty("jclouds.mpu.parts.size", partSize);
		properties.setProperty("jclouds.mpu.parallel.degree",
				Integer.toString(numThreads));

		ContextBuilder contextBuilder = ContextBuilder.newBuilder(providerId)
				.overrides(properties);

		if ("swift".equalsIgnoreCase(providerId)) {
			contextBuilder.endpoint(endpointUrl);
		}

		return contextBuilder.buildView(BlobStoreContext.class);
	}

	/**
	 * Uploads one file as a multipart blob and returns true only when the container exists or was
	 * created and putBlob finished without an exception. For aws-s3 non-sync uploads with a
	 * directory, the blob key gets a prefix, so directory "alice" and file "a.enc" give
	 * "alice/a.enc". The context is closed in finally on every path, including the early false
	 * return.
	 */
	@Override
	public boolean uploadToCloud(String provider, String identity,
			String passKey, String endpointUrl, String containerName,
			File file, String directoryName, boolean isSync) {

		boolean uploadSuccess = false;
		String containerNameTemp = containerName;
		String fileName = file.getName();
		logger.error(" inside uploadtocloud...........");
		// The 2 becomes jclouds.mpu.parallel.degree, so at most two parts of a multipart upload
		// are sent at once.
		BlobStoreContext context = getBlobStoreContext(provider, identity,
				passKey, endpointUrl, MULTIPART_PART_SIZE, 2);

		// The name is sanitized before it is used for both the existence check and putBlob, so
		// both see the same lowercased, dash-substituted name.
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp);

		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata()
					.getApiMetadata();

			BlobStore blobStore = context.getBlobStore();

			Location location = null;
			// Swift gets the first assignable location, or null when it has none; every other API
			// passes null, which asks the provider for its default location.
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(),
						null);
			}

			boolean containerAvailable = createContainerIfNotExists(containerNameTemp,
					blobStore, location);
			logger.debug(provider + " blob exists vals......... " + containerAvailable);
			// Returning here still runs the finally block, so the context is closed even when the
			// container could not be made.
			if (!containerAvailable) {
				return false;
			}

			if (AWS_S3.equalsIgnoreCase(provider)
					&& !StringUtils.isEmpty(directoryName) && !isSync) {
				fileName = directoryName + "/" + fileName;
			}
			logger.debug(provider + " upload to dir ...." + directoryName
					+ ". flag..." + isSync + "...filename..." + fileName
					+ "..blobexists .." + containerAvailable);
			// The content length is taken from the file on disk so the multipart upload knows the
			// total size before sending.
			Blob blob = blobStore.blobBuilder(fileName).payload(file)
					.contentLength(file.length()).build();

			blobStore.putBlob(containerNameTemp, blob,
					PutOptions.Builder.multipart());
			logger.debug("upload @@SUCCESSFUL......." + fileName);
			uploadSuccess = true;

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(fileName + " ....upload failed .... " + e.getMessage());
			uploadSuccess = false;
			return uploadSuccess;
		} finally {
			context.close();
		}
		return uploadSuccess;
	}

	/**
	 * Returns true when the container already exists or createContainerInLocation reports true. A
	 * false from the create call, or any exception, counts as unavailable, and the caller then
	 * aborts the upload.
	 */
	private boolean createContainerIfNotExists(String containerName,
			BlobStore blobStore, Location location) {

		boolean containerAvailable = false;
		try {
			if (blobStore.containerExists(containerName)) {
				containerAvailable = true;
			} else {
				if (blobStore.createContainerInLocation(location, containerName)) {
					containerAvailable = true;
				}
			}
		} catch (Exception ee) {
			logger.debug(" unable to connect to ccloud ... " + ee);
			logger.error("Exception while conecting cloud "+ee.getMessage());
			containerAvailable = false;
		}
		return containerAvailable;
	}

	/**
	 * Produces a container name. The name is lowercased, names under 3 characters get "-zallavia"
	 * appended, and every character other than a letter, digit or comma becomes "-". For example,
	 * "Ab" gives "ab-zallavia" and "My Box" gives "my-box". An empty name is returned unchanged.
	 */
	private String checkPreConditionForCreateContainer(String containerName) {
		String containerNameTemp = containerName;

		// Lowercasing happens before the empty check, so a null name throws NullPointerException
		// here rather than being returned.
		containerNameTemp = containerNameTemp.toLowerCase();

		if (StringUtils.isEmpty(containerNameTemp)) {

			return containerNameTemp;
		}

		if (containerNameTemp.length() < 3) {
			containerNameTemp = containerNameTemp + "-zallavia";
		}

		containerNameTemp = containerNameTemp.replaceAll("[^A-Za-z0-9,]", "-");
		containerNameTemp = containerNameTemp.replaceAll(" ", "-");

		return containerNameTemp;
	}

	/**
	 * Scans the license details for an entry named "ODB User Level Enabled", ignoring case and
	 * skipping null entries; an empty list gives false. The result decides whether OneDrive tokens
	 * are looked up per user or from the cloud-wide service account.
	 */
	private boolean isODBUserLevelEnabled(
			List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null
					&& "ODB User Level Enabled"
							.equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}

	/**
	 * Resolves sync or backup credentials for the user, then uploads through the matching target
	 * and returns a FileStatusElement. Exceptions are caught and reported as a false upload
	 * status, never thrown. Several branches replace the element with one returned by a helper, so
	 * the final status check at the end is what guarantees a false status on any failure.
	 */
	@Override
	public FileStatusElement uploadToCloud(Cloud cloud, String containerName,
			File encryptedFile, String userName, boolean isSync,
			String lastStoragePathForSameFile, RateLimiter rateLimiter,
			BackupFile backupFile) {
		String containerNameTemp = containerName;
		String userNameTemp = userName;
		boolean uploadSuccess, allCloudUploadSuccess = false;
		FileStatusElement fileStatusElement = new FileStatusElement();
		// Used only in log messages, to name the target that was being tried when a failure is
		// logged.
		String cloudName = "";
		boolean isFtpUploadFailed = false;

		try {

			// Charges one permit per KiB of the file, so 5120 bytes take 5 permits, and at least one
			// for a file under 1 KiB. Sync uploads are not throttled.
			if (rateLimiter != null && !isSync) {
				logger.debug("Inside rateLimiter not nulll>>>>>");
				// The cast binds to the file length before the division, and acquire blocks the
				// calling thread until enough permits are free, so throttling delays an upload
				// rather than rejecting it.
				rateLimiter.acquire(Math.max(1, (int) encryptedFile.length() / 1024));

			}

			// An empty container name falls back to the lowercased ZALLAVIA constant; non-S3
			// providers use this name, while S3 replaces it with the credentials' container
			// further down.
			if (StringUtils.isEmpty(containerNameTemp)) {
				containerNameTemp = ZALLAVIA.toLowerCase();
			}

			CloudCredentials cloudCredentials = null;
			// The mapping is looked up by cloud id and user name. Sync uploads take the sync
			// policy's credentials and backup uploads take the backup policy's; a missing mapping
			// or policy leaves the credentials null.
			UserBackupPolicyMapping userBackupPolicyMapping = utilDao
					.getUserBackupPolicyMapping(cloud.getCloudId(), userNameTemp);
			
			logger.debug(isSync+" ..........policy mapping ..... "+userNameTemp);
			
			if (userBackupPolicyMapping != null) {
				if (isSync) {
					
					SyncPolicy syncPolicy = userBackupPolicyMapping
							.getSyncPolicy();
					if (syncPolicy != null) {
						cloudCredentials = syncPolicy.getCloudCredentials();
					}
				} else {
					BackupPolicy backupPolicy = userBackupPolicyMapping
							.getBackupPolicy();

					if (backupPolicy != null) {
						cloudCredentials = backupPolicy.getCloudCredentials();
					}
				}
			}
			logger.debug(" cloud credentials ...... " + cloudCredentials);
			List<CloudCustomisableDetails> licenseDetails = cloud
					.getCloudCustomisableDetails();

			// Both drive flags come from the credentials' cloud name, so they are false whenever
			// the credentials are null.
			boolean isODBEnabled = isODBEnabled(cloudCredentials);
			boolean isGDEnabled = isGDEnabled(cloudCredentials);
			// A null license list from the cloud would throw here, and the outer catch would
			// report the upload as failed.
			boolean isODBUserLevelEnabled = isODBUserLevelEnabled(licenseDetails);

			// Because the drive flags are false without credentials, this amounts to: no
			// credentials and local storage off means immediate failure. With no credentials and
			// local storage on, only the FTP step can decide the result, and with FTP also off the
			// status ends false.
			if (cloudCredentials == null && !isODBEnabled && !isGDEnabled
					&& !PCHelperConstant.getPropertyFileValueLocalStorageEnabled()) {
				fileStatusElement.setUploadStatus(false);
				return fileStatusElement;
			}

			boolean isLocalStorageEnabled = false;
			// The blob-store and local paths are used only for credentials that are neither
			// OneDrive nor Google Drive.
			if (cloudCredentials != null && !isODBEnabled && !isGDEnabled) {
				logger.debug(UPLOADING_TO_CLOUD
						+ cloudCredentials.getCloudName());
				if (LOCAL_STORAGE.equalsIgnoreCase(cloudCredentials
						.getCloudName())) {
					isLocalStorageEnabled = true;
				}
				
				logger.debug("...............>>>>>"+isLocalStorageEnabled);
				
				if (!isLocalStorageEnabled) {
					try {
						cloudName = cloudCredentials.getCloudName();
						String directoryName = "";

						// For S3 the blob key is prefixed with the user name, and the container
						// comes from the credentials, falling back to the identity when empty.
						// Other providers keep the caller's container or the default from above.
						if (AWS_S3.equalsIgnoreCase(cloudCredentials
								.getProvider())) {

							directoryName = userNameTemp;

							containerNameTemp = cloudCredentials
									.getContainerName();

							if (StringUtils.isEmpty(cloudCredentials
									.getContainerName())) {

								containerNameTemp = cloudCredentials
										.getIdentity();
								logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE
										+ containerNameTemp);
							}

						}

						// The overload catches its own upload failures and returns false, so this
						// catch mostly guards the credential getters.
						uploadSuccess = uploadToCloud(
								cloudCredentials.getProvider(),
								cloudCredentials.getIdentity(),
								cloudCredentials.getCredential(),
								cloudCredentials.getEndPointUrl(),
								containerNameTemp, encryptedFile, directoryName,
								isSync);

						fileStatusElement
								.setCloudCredentialName(cloudCredentials
										.getCloudCredentialName());
						fileStatusElement.setUploadStatus(uploadSuccess);
						// Recording the blob result here lets both the FTP step and the final
						// check at the end see a failed blob upload.
						allCloudUploadSuccess = uploadSuccess;

						if (uploadSuccess) {
							logger.debug(UPLOADING_TO_CLOUD
									+ cloudCredentials.getCloudName()
									+ " completed ..");
						} else {
							logger.debug(UPLOADING_TO_CLOUD
									+ cloudCredentials.getCloudName()
									+ " failed ..");
						}

					} catch (Exception e) {
						logger.trace("" + e);
						logger.error(" $$ upload to blob storage cloud  "
								+ cloudName + FAILED + e.getMessage());
						fileStatusElement.setUploadStatus(false);

					}

				}
			}
			// This runs in addition to whichever target was chosen above, whenever the FTP
			// property is on. It succeeds only with the FTP upload, and never turns a failed blob
			// store upload into a success; a failed FTP upload fails the whole upload.
			if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {
				cloudName = "Ftp-Server";
				boolean isBlobStoreUsed = cloudCredentials != null && !isODBEnabled && !isGDEnabled
						&& !isLocalStorageEnabled;
				// The FTP failure is also kept in its own flag because the local, OneDrive and
				// Google Drive branches below set allCloudUploadSuccess to true. The final check
				// at the end still fails the upload when FTP failed.
				isFtpUploadFailed = !uploadFileToFTPPath(encryptedFile);
				allCloudUploadSuccess = !isFtpUploadFailed && (allCloudUploadSuccess || !isBlobStoreUsed);
				fileStatusElement.setUploadStatus(allCloudUploadSuccess);

			}
			logger.debug(" local storage flag ..... " + isLocalStorageEnabled);

			// Local storage replaces the element built so far with a new one from
			// uploadFileToLocalStorage, so any status set by the FTP step is dropped. Only the
			// separate FTP flag still carries that result.
			if (isLocalStorageEnabled) {
				cloudName = "Local";
				uploadSuccess = false;
				// Because this branch runs only for the localStorage cloud name,
				// getLocalStoragePath returns the credentials' endpoint URL as the storage root.
				String cloudStoragePath = getLocalStoragePath(cloudCredentials);
				fileStatusElement = uploadFileToLocalStorage(encryptedFile,
						uploadSuccess, userNameTemp, isSync,
						lastStoragePathForSameFile, cloud.getCloudName(),
						cloudStoragePath);
				fileStatusElement.setCloudCredentialName(cloudCredentials
						.getCloudCredentialName());
				// Success is set without checking the returned element, since
				// uploadFileToLocalStorage either throws or returns a true status; a throw reaches
				// the outer catch instead.
				allCloudUploadSuccess = true;

			}

			// Either drive flag implies the mapping was non-null, because credentials come only
			// from it; user is null only if the mapping itself has no user.
			User user = userBackupPolicyMapping == null ? null : userBackupPolicyMapping.getUser();
			if (isODBEnabled) {
				logger.error(userNameTemp + " ISODB ENABLED ........ "
						+ isODBEnabled+"......"+user.getOdbLoginId());

				// For sync, a file inside a mini cloud is uploaded under the mini cloud owner's
				// name, so tokens are looked up for the owner rather than the caller.
				if (isSync) {
					userNameTemp = getUserNameForSync(backupFile, userNameTemp);
				}
				boolean isServiceAcct = false;
				PciAuthorizationTokens pciAuthorizationTokens;

				// With the user-level license each user's own tokens are used; otherwise the
				// cloud-wide tokens are used and marked as a service account.
				if (isODBUserLevelEnabled) {
					pciAuthorizationTokens = utilDao
							.getPciAuthorizationTokensForUserName(
									cloud.getCloudId(), userNameTemp);

				} else {
					pciAuthorizationTokens = utilDao
							.getPciAuthorizationTokens(cloud.getCloudId());
					isServiceAcct = true;

				}
				if (pciAuthorizationTokens != null) {
					// Service-account tokens that lack a login name have it filled in through
					// office365Dao, and the tokens it returns are used from here on.
					if (pciAuthorizationTokens.isServiceAccount()
							&& StringUtils.isEmpty(pciAuthorizationTokens
									.getServiceUserAcctLoginName())) {
						pciAuthorizationTokens = office365Dao
								.updateServiceUserAcctLoginName(
										cloud.getCloudId(),
										pciAuthorizationTokens,
										pciAuthorizationTokens.getAccessToken());
					}
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setServiceAcct(isServiceAcct);
					pciTokenElement.setUserName(userNameTemp);

					OneDriveUtil odbUtil = OneDriveUtil.getInstance();
					// The account id is the OneDrive login id lowercased, falling back to the
					// email address lowercased when no login id is stored.
					if (StringUtils.isEmpty(user.getOdbLoginId())) {
						pciTokenElement.setAccountId(user.getEmailId()
								.toLowerCase());
					} else {
						pciTokenElement.setAccountId(user.getOdbLoginId()
								.toLowerCase());
					}
					logger.debug(user.getOdbLoginId()
							+" ....uploading using odbutil for user login id....... "
							+ user.getEmailId());
					// The helper returns the element that is reported. allCloudUploadSuccess is
					// set to true whatever status that element carries, so its own status is kept
					// unless FTP failed.
					fileStatusElement = odbUtil.uploadToODB(pciTokenElement,
							isSync, fileStatusElement, encryptedFile,
							lastStoragePathForSameFile);
					allCloudUploadSuccess = true;
				} else {
					// With no tokens the final check forces a false status.
					allCloudUploadSuccess = false;
					logger.error(" Onedrive account has expired or not configured for user ... "
							+ userNameTemp);
				}
			}
			// Mirrors the OneDrive branch, with three differences: the service-account choice
			// comes from the GD license, the account id is not lowercased, and the cloud's name is
			// set on the token element.
			if (isGDEnabled) {
				logger.error(userNameTemp + " Google drive ENABLED ........ "
						+ isODBEnabled + "......" + user.getOdbLoginId());

				if (isSync) {
					userNameTemp = getUserNameForSync(backupFile, userNameTemp);
				}
				boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
				PciAuthorizationTokens pciAuthorizationTokens;

				// The service-account license selects the cloud-wide tokens through the
				// two-argument lookup; otherwise the per-user tokens are used.
				if (isGDServiceAcctEnabled) {
					pciAuthorizationTokens = utilDao
							.getPciAuthorizationTokens(cloud.getCloudId(), true);

				} else {
					pciAuthorizationTokens = utilDao
							.getPciAuthorizationTokensForUserName(
									cloud.getCloudId(), userNameTemp);

				}
				if (pciAuthorizationTokens != null) {

					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setUserName(userNameTemp);
					GoogleDriveUtil googleDriveUtil = GoogleDriveUtil
							.getInstance();
					if (StringUtils.isEmpty(user.getOdbLoginId())) {
						pciTokenElement.setAccountId(user.getEmailId());
					} else {
						pciTokenElement.setAccountId(user.getOdbLoginId());
					}
					pciTokenElement.setCloudName(cloud.getCloudName());
					logger.debug(user.getOdbLoginId()
							+ " ....uploading using googleDriveUtil for user login id....... "
							+ user.getEmailId());
					fileStatusElement = googleDriveUtil.uploadToGD(
							pciTokenElement, isSync, fileStatusElement,
							encryptedFile, lastStoragePathForSameFile);
					allCloudUploadSuccess = true;
				} else {
					allCloudUploadSuccess = false;
					logger.error(" Onedrive account has expired or not configured for user ... "
							+ userNameTemp);
				}
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED
					+ e.getMessage());
			allCloudUploadSuccess = false;

		}
		logger.debug(allCloudUploadSuccess + " upload variable ");
		// The final rule: the upload counts as successful only if the chosen target succeeded and
		// FTP, when it ran, also succeeded.
		if (!allCloudUploadSuccess || isFtpUploadFailed) {
			fileStatusElement.setUploadStatus(false);
		}

		return fileStatusElement;
	}

	/**
	 * Loads the mini clouds, takes the second path segment of the file as the mini cloud name, and
	 * returns that mini cloud's owner when the name matches one, ignoring case; otherwise it
	 * returns the given user name. For "/Team/docs/a.txt" the name checked is "Team".
	 */
	private String getUserNameForSync(BackupFile backupFile,
			String userName) {
		List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
		String mcNameForPath = getMCName(backupFile.getFilePath());
		if (isPathInsideMC(miniCloudElementList, mcNameForPath)) {
			return getMiniCloudOwner(miniCloudElementList, mcNameForPath);
		}
		return userName;
	}

	/**
	 * True only for non-null credentials whose cloud name is "oneDrive", ignoring case.
	 */
	private boolean isODBEnabled(CloudCredentials cloudCredentials) {
		boolean isODBEnabled = false;

		if (cloudCredentials != null
				&& !StringUtils.isEmpty(cloudCredentials.getCloudName())
				&& "oneDrive"
						.equalsIgnoreCase(cloudCredentials.getCloudName())) {
			isODBEnabled = true;
		}
		return isODBEnabled;
	}

	/**
	 * True only for non-null credentials whose cloud name is "googleDrive", ignoring case.
	 */
	private boolean isGDEnabled(CloudCredentials cloudCredentials) {
		boolean isGDEnabled = false;

		if (cloudCredentials != null
				&& !StringUtils.isEmpty(cloudCredentials.getCloudName())
				&& "googleDrive"
						.equalsIgnoreCase(cloudCredentials.getCloudName())) {
			isGDEnabled = true;
		}
		return isGDEnabled;
	}

	/**
	 * Same scan as isODBUserLevelEnabled but for an entry named "GD Service Account Enabled"; null
	 * entries are skipped and an empty list gives false.
	 */
	private boolean isGDServiceAcctEnabled(
			List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDServiceAcctEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null
					&& "GD Service Account Enabled"
							.equalsIgnoreCase(license.getName())) {
				isGDServiceAcctEnabled = true;
				break;
			}
		}
		return isGDServiceAcctEnabled;
	}

	/**
	 * Copies the stored tokens into a transport element, and an empty element comes back for null
	 * tokens. The user name is filled from the user the tokens belong to, via utilDao.getUserInfo
	 * with the token's user id; both callers then overwrite it with their own user name.
	 */
	private PciAuthorizationTokenElement getTokenElement(
			PciAuthorizationTokens pciAuthorizationTokens) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();

		if (pciAuthorizationTokens == null) {
			return tokenElement;
		}

		tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
		tokenElement.setAuthenticationToken(pciAuthorizationTokens
				.getAuthenticationToken());
		tokenElement.setClientId(pciAuthorizationTokens.getClientId());
		tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
		tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
		tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
		tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
		tokenElement.setCloudStorageType(pciAuthorizationTokens
				.getCloudStorageType().getName());
		tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
		tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
		tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());
		tokenElement.setServiceUserAcctLoginName(pciAuthorizationTokens
				.getServiceUserAcctLoginName());

		User user = utilDao.getUserInfo(1, "", pciAuthorizationTokens
				.getUserId().toString());

		if (user != null) {
			tokenElement.setUserName(user.getUserName());
		}

		return tokenElement;
	}

	/**
	 * Chooses the numbered folder for the file and writes it there through the jclouds filesystem
	 * provider. The starting path is lastStoragePathForSameFile when given, otherwise the path of
	 * the user's newest stored file. Sync files go under <root>/sync and backups under
	 * <root>/backup/<user>. The path helpers set the filesystem basedir in the shared properties
	 * and return the leaf folder as the container.
	 */
	private FileStatusElement uploadFileToLocalStorage(File encryptedFile,
			boolean uploadSuccess, String userName, boolean isSync,
			String lastStoragePathForSameFile, String cloudName,
			String localStoragePath) {

		String lastCloudStoragePath;
		FileStatusElement fileStatusElement = new FileStatusElement();
		if (!StringUtils.isEmpty(lastStoragePathForSameFile)) {
			logger.error(" lastStoragePathForSameFile exists >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> "
					+ lastStoragePathForSameFile);
			lastCloudStoragePath = lastStoragePathForSameFile;
		} else {
			lastCloudStoragePath = checkDriveStoragePath(cloudName, userName,
					isSync);
		}

		// Turns a path such as "2/7" into [2, 7]; the path helpers may change this list in place
		// when they move on to the next folder.
		ArrayList<Integer> folderNameList = splitPathIntoFolderNumbers(lastCloudStoragePath);

		// These are starting values only: the path helpers replace the container with the numbered
		// leaf folder name.
		String containerName = "backup";
		String provider = "filesystem";

		Properties properties = new Properties();

		String intermediateUploadFolder = PCHelperConstant
				.getPropertyFileValueSyncUploadPath();

		logger.debug(isSync + " local upload path for file@@@ .... "
				+ intermediateUploadFolder + " ... storage path ...."
				+ lastCloudStoragePath);

		// The intermediate folder comes from the sync upload path property and is only created
		// here, not written to; a folder that is missing and cannot be created aborts with a 500
		// ParacloudBackupException.
		File intermediateFolder = new File(intermediateUploadFolder);
		// if the intermediateUploadFolder folder does not exist. Create new
		// one.
		if (!(intermediateFolder.exists()) && !(intermediateFolder.mkdirs())) {
			throw new ParacloudBackupException("Folder Cannot be created",
					500);
		}

		if (isSync) {
			containerName = "sync";
			logger.debug(" ### inside sync path .......... " + containerName);
			// Path-choice failures are only logged, so the code below still runs with whatever
			// properties and container name were set before the failure.
			try {
				containerName = getSyncStoragePath(userName, fileStatusElement,
						lastCloudStoragePath, folderNameList, containerName,
						properties, localStoragePath);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Uploading File to Local Storage :"+e.getMessage());
			}

		} else {

			logger.debug(" ### inside backup path .......... " + containerName);
			try {
				String bkpPath = localStoragePath + "/" + containerName;
				containerName = getBkpCurrentStoragePath(userName,
						fileStatusElement, lastCloudStoragePath,
						folderNameList, properties, bkpPath);
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Uploading File Local Storage :"+e.getMessage());
			}

		}

		// The properties must already hold jclouds.filesystem.basedir from a path helper before
		// the context is built; try-with-resources closes the context.
		try (BlobStoreContext context = ContextBuilder.newBuilder(provider)
				.overrides(properties).buildView(BlobStoreContext.class)) {
			// file will be written from the context specified in the above line
			// to the path(from properties file)

			BlobStore blobStore = context.getBlobStore();

			// A null location asks the filesystem provider for its default; the container is the
			// numbered leaf folder, which the helper has already created.
			if (!blobStore.containerExists(containerName)) {
				blobStore.createContainerInLocation(null, containerName);
			}

			Blob blob = blobStore.blobBuilder(encryptedFile.getName())
					.payload(encryptedFile).contentLength(encryptedFile.length())
					.build();

			blobStore.putBlob(containerName, blob);
		}

		fileStatusElement.setUploadStatus(true);

		return fileStatusElement;
	}

	/**
	 * Counts the direct entries, files and folders alike, in <root>/sync/<last path>, creating
	 * that folder if missing, and lets checkDriveStoragePathAndCount choose the same or the next
	 * folder. For last path "3" holding 4000 entries the result is "4", so basedir becomes
	 * <root>/sync and the container "4". For "2/5" the container is "5" and basedir <root>/sync/2.
	 * Being synchronized, counting and choosing are serialized per instance.
	 */
	private synchronized String getSyncStoragePath(String userName,
			FileStatusElement fileStatusElement, String lastCloudStoragePath,
			ArrayList<Integer> folderNameList, String containerName,
			Properties properties, String localStoragePath) throws IOException {
		String cloudStoragePath;
		String containerNameTemp = containerName;
		String syncPath = localStoragePath + "/" + containerNameTemp;
		long count;

		File file = new File(syncPath + "/" + lastCloudStoragePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		Stream<Path> list = Files.list(Paths.get(syncPath + "/"
				+ lastCloudStoragePath));

		count = list.count();
		// Closing the stream releases the open directory handle that Files.list holds.
		list.close();

		cloudStoragePath = checkDriveStoragePathAndCount(folderNameList,
				(int) count);

		syncPath = syncPath + "/" + cloudStoragePath;
		File newfile = new File(syncPath);

		if (!newfile.exists()) {
			newfile.mkdirs();
		}
		// The filesystem provider stores blobs as basedir/container/name, so the leaf folder
		// becomes the container and its parent becomes the basedir. The caller must build the
		// context after this property is set. The storage path kept is the whole numbered path.
		containerNameTemp = newfile.getName();

		// set the path of file that has to be stored
		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
		fileStatusElement.setCloudStoragePath(cloudStoragePath);

		logger.debug(cloudStoragePath + " .................sync................... "
				+ count + "  .... containername .... " + containerNameTemp);

		return containerNameTemp;
	}

	/**
	 * Same folder choice as getSyncStoragePath, but under <bkpPath>/<user>. With bkpPath
	 * "/mnt/backup", user "alice" and last path "1", it counts "/mnt/backup/alice/1"; when that
	 * folder is full the file goes to "/mnt/backup/alice/2", with basedir "/mnt/backup/alice" and
	 * container "2".
	 */
	private synchronized String getBkpCurrentStoragePath(String userName,
			FileStatusElement fileStatusElement, String lastCloudStoragePath,
			ArrayList<Integer> folderNameList, Properties properties,
			String bkpPath) throws IOException {
		String cloudStoragePath;

		String bkpCompletePath = bkpPath + "/" + userName + "/"
				+ lastCloudStoragePath;

		long count;
		File file = new File(bkpCompletePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		Stream<Path> list = Files.list(Paths.get(bkpCompletePath));

		count = list.count();
		list.close();

		cloudStoragePath = checkDriveStoragePathAndCount(folderNameList,
				(int) count);

		bkpCompletePath = bkpPath + "/" + userName + "/" + cloudStoragePath;
		File newfile = new File(bkpCompletePath);
		if (!newfile.exists()) {
			newfile.mkdirs();
		}
		String containerName = newfile.getName();

		// set the path of file that has to be stored
		properties
				.setProperty("jclouds.filesystem.basedir", newfile.getParent());
		fileStatusElement.setCloudStoragePath(cloudStoragePath);
		logger.debug(cloudStoragePath
				+ " ............backup..........getBkpCurrentStoragePath.............. "
				+ count + "  .... containername .... " + containerName);

		return containerName;
	}


	private boolean uploadFileToFTPPath(File file) {

		boolean success = true;
		FTPClient ftpClient = new FTPClient();
		try {
			ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());
			boolean login = ftpClient.login(PCHelperConstant
					.getSyncFtpUserProperty(),
					PCHelperConstant.getSyncFtpPwdProperty());

			// Binary mode keeps the encrypted bytes unchanged; ASCII mode could rewrite line
			// endings in transfer.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			if (login) {
				logger.debug("Connection established...");
				boolean uploaded;
				try (FileInputStream inputStream = new FileInputStream(
						file)) {
					uploaded = ftpClient
							.storeFile(PCHelperConstant
									.getPropertyFileValueSyncUploadPath()
									+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
									+ file.getName(), inputStream);
				}

				logger.debug(file.getPath() + " .....File path and file name....   "
						+ file.getName());

				if (uploaded) {

					logger.debug("File uploaded successfully !");
				} else {
					success = false;
					logger.debug("Error in uploading file !!!!! "
							+ ftpClient.getReplyCode());
				}

				// logout the user, returned true if logout successfully
				if (ftpClient.logout()) {
					logger.debug("Connection close...");
				}
			} else {
				success = false;
				logger.debug("Connection fail...");
			}

		} catch (Exception e) {
			success = false;
			logger.trace("" + e);
			logger.error("Exception While Uploading File to FTP Path :"+e.getMessage());
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Exception While Uploading File to FTP Path :"+e.getMessage());
			}
		}	

		return success;

	}

	

	 /**
	  * Reads the newest sync or backup file for this cloud name and user and returns its storage
	  * path via getLastStoragePath; with no such file the path is "1".
	  */
	 private synchronized String checkDriveStoragePath(String cloudName,
			String userName, boolean isSync) {
		com.zallavia.pcbd.domain.BackupFile latestFile;
		if (isSync) {
			latestFile = syncFileDao
					.getLastSyncFile(1, cloudName, userName);
		} else {
			latestFile = utilDao.getLastBackupFile(1, cloudName, userName);
		}
		logger.debug(isSync + "**************************8 latest files ...... "
				+ latestFile);
		String cloudStoragePath = "1";
		if (latestFile != null) {
			logger.debug("latestfile storagepath>>>>>>>>>>>>  "
					+ latestFile.getId().toString());

			cloudStoragePath = getLastStoragePath(latestFile);
		}

		logger.debug(userName + "Inside check storagepath>>>>>>>>>>>>"
				+ cloudStoragePath);

		return cloudStoragePath;
	}

	/**
	 * A null or empty path gives an empty list. A segment that is not a number, including the
	 * empty segment from a leading "/", throws NumberFormatException.
	 */
	private ArrayList<Integer> splitPathIntoFolderNumbers(
			String cloudStoragePath) {
		ArrayList<Integer> pathListNumbers = new ArrayList<>();
		if (!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath
					.split("/");

			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		}
		return pathListNumbers;
	}

	 /**
	  * Decides the next numbered folder from the last path and its entry count, with 4000 entries
	  * per folder. Single level: under 4000 keeps the folder; a full folder below 900 moves to the
	  * next number; a full "900" becomes "1/1". Deeper paths use only the last two segments: "4/7"
	  * full becomes "4/8", and "4/900" full becomes "5/1". A last segment above 900 gives an empty
	  * path. The list is updated to match.
	  */
	 private synchronized String checkDriveStoragePathAndCount(
			ArrayList<Integer> folderNameList, int count) {
		int maxFileCount = 4000;
		String cloudStoragePath = "";
		int folderDepthSize = folderNameList.size();
		int countTemp = count;

		if (folderDepthSize == 1) {
			int folderValue = folderNameList.get(0);

			// Exactly 900 with room left still returns "900"; only values above 900 give an empty
			// path.
			if (folderValue > 900) {

				// do nothing, the folder limit is already passed
			} else if (countTemp < maxFileCount) {
				cloudStoragePath = String.valueOf(folderValue);

			} else if (folderValue < 900) {
				countTemp = 0;
				folderNameList.set(0, folderValue + 1);
				cloudStoragePath = String.valueOf(folderValue + 1);
			} else if (folderValue >= 900) {// if nested
				folderNameList.clear();
				countTemp = 0;
				folderNameList.add(0, 1);
				folderNameList.add(1, 1);
				cloudStoragePath = "1/1";
			}

			countTemp++;

		} else {

			// if folder 1/1 like tht return the files till 4000 then next folder

			int lastFolder = folderNameList.get(folderDepthSize - 1);
			int previousFolder = folderNameList.get(folderDepthSize - 2);

			if (lastFolder > 900) {

				// do nothing, the folder limit is already passed
			} else if (countTemp < maxFileCount) {
				cloudStoragePath = previousFolder + "/"
						+ lastFolder;

			} else if (lastFolder < 900) {
				countTemp = 0;
				folderNameList.set(folderDepthSize - 1, lastFolder + 1);
				++lastFolder;
				cloudStoragePath = previousFolder + "/"
						+ lastFolder;
			} else if (lastFolder >= 900) {// if nested
				countTemp = 0;
				folderNameList.set(folderDepthSize - 1, 1);
				folderNameList.set(folderDepthSize - 2, previousFolder + 1);
				++previousFolder;
				cloudStoragePath = previousFolder + "/1";

			}

			countTemp++;

		}

		logger.debug(maxFileCount + " max size " + cloudStoragePath
				+ " endo of method ........" + countTemp);
		return cloudStoragePath;
	}

	/**
	 * Sorts the file's chunk list in place, newest uploaded timestamp first, and returns the
	 * newest chunk's storage path. It returns "1" when there are no chunks or the newest has no
	 * path.
	 */
	private String getLastStoragePath(com.zallavia.pcbd.domain.BackupFile fileInfo) {

		String lastStoragePathForSameFile = "1";

		List<ChunkFile> files = fileInfo.getChunkFiles();

		if (!CollectionUtils.isEmpty(files)) {
			Collections.sort(files, new Comparator<ChunkFile>() {
				@Override
				public int compare(ChunkFile c1, ChunkFile c2) {

					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();

					if (t2 > t1)
						return 1;
					if (t1 > t2)
						return -1;
					else
						return 0;
				}
			});

			ChunkFile chunkFile = files.get(0);

			if (!StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
				lastStoragePathForSameFile = chunkFile.getCloudStoragePath();
			}
		}
		return lastStoragePathForSameFile;
	
	}

	/**
	 * Matches the name against every mini cloud ignoring case; an empty name is never inside one.
	 */
	private boolean isPathInsideMC(List<MiniCloud> cloudElementList, String mcNameFromPath) {

		if (StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}
		boolean isPathInsideMC = false;
		for (MiniCloud miniCloudElement : cloudElementList) {

			if (mcNameFromPath.equalsIgnoreCase(miniCloudElement
					.getMiniCloudName())) {
				isPathInsideMC = true;
				break;
			}
		}
		return isPathInsideMC;
	}
	
	/**
	 * Returns the second segment after splitting on "/", so "/Team/a" gives "Team" but "Team/a"
	 * gives "a"; a path with no "/" gives an empty name.
	 */
	private static String getMCName(String path) {
		String[] list = path.split("/");
		if (list != null && list.length == 1) {
			return "";
		} else {
			return list[1];
		}
	}

	/**
	 * Returns the owner of the first mini cloud whose name matches ignoring case, or null when
	 * none does; its caller checks for a match first.
	 */
	private String getMiniCloudOwner(List<MiniCloud> miniCloudList,
			String miniCloudName) {

		for (MiniCloud miniCloud : miniCloudList) {
			if (miniCloud.getMiniCloudName().equalsIgnoreCase(miniCloudName)) {
				return miniCloud.getOwner();
			}

		}
		return null;
	}

	/**
	 * Deletes through the backup policy's credentials whatever isSync is. Sync deletes use
	 * container "zallavia". Returns what the blob-store delete returned.
	 */
	@Override
	public boolean deleteFromCloud(Cloud cloud, String containerName,
			String fileName, String userName, boolean isSync) {
		String containerNameTemp = containerName;
		boolean deleteSuccess = false;
		String cloudName = "";

		try {

			if (isSync) {
				containerNameTemp = ZALLAVIA.toLowerCase();
			}

			CloudCredentials cloudCredentials = null;
			UserBackupPolicyMapping userBackupPolicyMapping = utilDao
					.getUserBackupPolicyMapping(cloud.getCloudId(), userName);
			if (userBackupPolicyMapping != null) {

				BackupPolicy backupPolicy = userBackupPolicyMapping
						.getBackupPolicy();
				if (backupPolicy != null) {
					cloudCredentials = backupPolicy.getCloudCredentials();
				}
			}

			boolean isODBEnabled = isODBEnabled(cloudCredentials);

			// Only the credentials branch below can set deleteSuccess, so without credentials this
			// method returns false whether or not local storage is enabled.
			if (cloudCredentials == null && !isODBEnabled
					&& !PCHelperConstant.getPropertyFileValueLocalStorageEnabled()) {
				return false;
			}

			if (cloudCredentials != null) {
				logger.debug(UPLOADING_TO_CLOUD
						+ cloudCredentials.getCloudName());

				try {
					cloudName = cloudCredentials.getCloudName();
					String directoryName = "";

					// Same S3 rule as the upload: container from the credentials, falling back to
					// the identity when empty.
					if (AWS_S3.equalsIgnoreCase(cloudCredentials.getProvider())) {

						directoryName = userName;

						containerNameTemp = cloudCredentials.getContainerName();

						if (StringUtils.isEmpty(cloudCredentials
								.getContainerName())) {

							containerNameTemp = cloudCredentials.getIdentity();
							logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE
									+ containerNameTemp);
						}

					}

					deleteSuccess = deleteFromAppropriateCloud(cloudCredentials.getProvider(),
							cloudCredentials.getIdentity(),
							cloudCredentials.getCredential(),
							cloudCredentials.getEndPointUrl(),
							containerNameTemp, fileName,
							directoryName, isSync);


					logger.debug(UPLOADING_TO_CLOUD
							+ cloudCredentials.getCloudName() + " completed ..");

				} catch (Exception e) {
					logger.trace("" + e);
					logger.error(" $$ upload to blob storage cloud  "
							+ cloudName + FAILED + e.getMessage());
				}

			}
			if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled()) {

			}

			if (PCHelperConstant.getPropertyFileValueLocalStorageEnabled()) {

			}

			logger.error(userName + " ISODB ENABLED ........ " + isODBEnabled);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED
					+ e.getMessage());
			deleteSuccess = false;

		}
		logger.debug(deleteSuccess + " deleteFromCloud status ");

		return deleteSuccess;
	}

	/**
	 * Sanitizes the container name, creates the container if it is missing (at Swift's first
	 * location), and removes the blob named fileName. It returns true when removeBlob returns
	 * without an exception; the context is closed in finally on every path.
	 */
	public boolean deleteFromAppropriateCloud(String provider, String identity,
							  String passKey, String endpointUrl, String containerName, String fileName, String directoryName,
							  boolean isSync ){
		boolean deleteSuccess = false;
		String containerNameTemp = containerName;

		BlobStoreContext context = getBlobStoreContext(provider, identity,
				passKey, endpointUrl, MULTIPART_PART_SIZE, 2);

		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp);

		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata()
					.getApiMetadata();

			BlobStore blobStore = context.getBlobStore();
			Location location = null;
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(),
						null);
			}

			if (!blobStore.containerExists(containerNameTemp)) {
				blobStore
						.createContainerInLocation(location, containerNameTemp);
			}

			if (AWS_S3.equalsIgnoreCase(provider)
					&& !StringUtils.isEmpty(directoryName) && !isSync) {
			}
			logger.debug(provider + " upload to dir ...." + directoryName
					+ ". flag..." + isSync);

			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");
			deleteSuccess = true;

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
			deleteSuccess = false;
			return deleteSuccess;
		} finally {
			context.close();
		}
		return deleteSuccess;
	}

	/**
	 * Uses the sync policy's credentials, not the backup policy's that deleteFromCloud uses. It
	 * removes one blob per chunk, named "<chunk file name>.<backup file id>", so chunk "part1" of
	 * file 42 becomes "part1.42". Nothing is deleted when the user has no sync credentials.
	 */
	@Override
	public void deleteFile(Cloud cloud, BackupFile backupFile) {
		UserBackupPolicyMapping userBackupPolicyMapping = utilDao
				.getUserBackupPolicyMapping(cloud.getCloudId(),
						backupFile.getUserName());

		CloudCredentials cc = null;
		 if(userBackupPolicyMapping!=null){
		 SyncPolicy syncPolicy=userBackupPolicyMapping.getSyncPolicy();
		 if (syncPolicy != null) {
				cc = syncPolicy.getCloudCredentials();
			}
		 }

		List<com.pg.domain.ChunkFile> chunkFiles = backupFile.getChunkFiles();
		if (cc != null) {
			for (com.pg.domain.ChunkFile file : chunkFiles) {
				String fileNameToDelete = file.getFileName() + "."
						+ backupFile.getId();
				logger.debug(" file to delete from cloud ........."
						+ fileNameToDelete);
				// Each chunk delete builds and closes its own context, so a file with n chunks
				// opens n provider connections.
				deleteFromCloud(cc.getProvider(), cc.getIdentity(),
						cc.getCredential(), cc.getEndPointUrl(),
						fileNameToDelete);

			}

		}
	}

	/**
	 * The container is always "zallavia", which sanitizing leaves unchanged. Errors are logged per
	 * chunk, and the next chunk still runs.
	 */
	private void deleteFromCloud(String provider, String identity,
			String passKey, String endpointUrl, String fileName
			) {
		String containerNameTemp = ZALLAVIA.toLowerCase();

		BlobStoreContext context = getBlobStoreContext(provider, identity,
				passKey, endpointUrl, MULTIPART_PART_SIZE, 2);

		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp);

		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata()
					.getApiMetadata();

			BlobStore blobStore = context.getBlobStore();
			Location location = null;
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(),
						null);
			}

			// The container is created if missing before the remove, the same order as
			// deleteFromAppropriateCloud.
			if (!blobStore.containerExists(containerNameTemp)) {
				blobStore
						.createContainerInLocation(location, containerNameTemp);
			}
			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
			return;
		} finally {
			context.close();
		}

	}

	/**
	 * Starts from the mount-point property and switches to the credentials' endpoint URL when the
	 * cloud name is localStorage. The credentials must be non-null, since their cloud name is read
	 * unconditionally.
	 */
	private String getLocalStoragePath(CloudCredentials cloudCredentials) {
		String cloudStoragePath = PCHelperConstant.getPropertyFileValueParacloudMountPoint();
		logger.debug(UPLOADING_TO_CLOUD
				+ cloudCredentials.getCloudName());
		if (LOCAL_STORAGE
				.equalsIgnoreCase(cloudCredentials.getCloudName())) {
			cloudStoragePath = cloudCredentials.getEndPointUrl();
		}
		return cloudStoragePath;
	}
}
