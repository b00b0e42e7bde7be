/*
 * Each Mongo-backed member runs one or a few MongoTemplate calls and keeps no state of its own
 * between calls. Several take an id through a parameter with another name. getFileInfo reads a
 * backup id from filePath and deleteBackupFile from fileCompletePath. The backup log updates read
 * a log ObjectId from userName, and isDeviceFullBackup reads a device UUID from tableName.
 * customerId is matched only by getCloud, as the cloudId; the other members ignore it. Unsupported
 * members build their exception through notHere.
 */
package com.pg.service.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.CloudUsersElement;
import com.pg.element.DeletedUsersElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The members this part of the program calls work on the gateway's MongoDB; the others belong to
 * parts of the larger program that are not here and throw UnsupportedOperationException.
 */
public class UtilServiceImpl implements UtilService {

	private static Logger logger = LoggerFactory.getLogger(UtilServiceImpl.class);

	/**
	 * A double, so the division in isUserStorageLimitReached keeps fractions of a megabyte:
	 * 1,572,864 bytes give 1.5.
	 */
	private static final double BYTES_IN_MB = 1024.0 * 1024.0;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public Cloud getCloud(int customerId) {
		// customerId is matched against cloudId; findOne gives the first match or null.
		return mongoTemplate.findOne(query(where("cloudId").is(customerId)), Cloud.class);
	}

	@Override
	public Device getDeviceForUUID(int customerId, String deviceUUID) {
		// Matches by UUID alone, so customerId plays no part; gives null when no device has the
		// UUID.
		return mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), Device.class);
	}

	/**
	 * True when the user's stored files plus storageSize (in MB) pass the user's storage limit; a
	 * user without a limit never reaches it.
	 */
	@Override
	public boolean isUserStorageLimitReached(int customerId, double storageSize, String userName, Device device) {
		User user = mongoTemplate.findOne(query(where("userName").is(userName)), User.class);
		// A missing user, or a limit of zero or less, means no limit, so the check answers false.
		if (user == null || user.getStorageLimitInMb() <= 0) {
			return false;
		}
		long usedBytes = 0;
		// Every backup record of the user is read and summed on each call, with a null size
		// counting as 0.
		for (BackupFile backupFile : mongoTemplate.find(query(where("userName").is(userName)), BackupFile.class)) {
			usedBytes += backupFile.getSize() == null ? 0 : backupFile.getSize();
		}
		// Example: records totalling 10,485,760 bytes give 10 MB; with storageSize 5 and a limit
		// of 12, the sum 15 passes the limit and the result is true, while a limit of exactly 15
		// gives false because the test is strictly greater.
		return usedBytes / BYTES_IN_MB + storageSize > user.getStorageLimitInMb();
	}

	/**
	 * The staged file info recorded under the backup id given as filePath.
	 */
	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String deviceUUID, String filePath) {
		// findById on FileInfo; the cloud, user and device arguments are unused.
		return mongoTemplate.findById(filePath, FileInfo.class);
	}

	/**
	 * The chunks already stored for the backup id; a new list, empty when there are
	 * none.
	 */
	@Override
	public List<ChunkFile> getBackupFileIfExists(String userName, String cloudName, String backupId,
			String gatewayName) {
		List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
		BackupFile backupFile = mongoTemplate.findById(backupId, BackupFile.class);
		if (backupFile != null && backupFile.getChunkFiles() != null) {
			// The elements are the record's own ChunkFile objects; only the list is new.
			chunkFiles.addAll(backupFile.getChunkFiles());
		}
		return chunkFiles;
	}

	@Override
	public boolean isDeviceFullBackup(int customerId, String tableName) {
		Device device = getDeviceForUUID(customerId, tableName);
		// tableName is taken as the device UUID; an unknown device counts as not a full backup.
		return device != null && device.isFullBackup();
	}

	/**
	 * Adds a batch's uploaded file count and bytes to its backup log.
	 */
	@Override
	public void updateBackBatch(int customerId, String userName, int batchSize, long batchFileCount) {
		// userName must hold the hex string of the backup log's ObjectId; anything else, null
		// included (String.valueOf gives "null"), is skipped with no write and no error.
		if (ObjectId.isValid(String.valueOf(userName))) {
			// The upsert creates a missing log with both counters starting at the given amounts;
			// batchSize goes into fileCount and batchFileCount into totalSize.
			mongoTemplate.upsert(query(where("id").is(new ObjectId(userName))),
					new Update().inc("fileCount", batchSize).inc("totalSize", batchFileCount), BackupLog.class);
		}
	}

	@Override
	public void updateInterruptedBackBatch(int customerId, String userName) {
		// Same id rule as updateBackBatch; each call adds 1 to interruptedCount and creates the
		// log when it is missing.
		if (ObjectId.isValid(String.valueOf(userName))) {
			mongoTemplate.upsert(query(where("id").is(new ObjectId(userName))),
					new Update().inc("interruptedCount", 1), BackupLog.class);
		}
	}

	@Override
	public void updateBackupLog(int customerId, String deviceUUID, BackupLog backupLog) {
		// restartId and deviceUUID are overwritten from backupLog; the deviceUUID argument is
		// unused.
		Update update = new Update().set("restartId", backupLog.getRestartId()).set("deviceUUID",
				backupLog.getDeviceUUID());
		if (backupLog.getFailedFiles() != null) {
			// Failed files are appended with push each, so earlier entries stay and repeats are
			// kept; a null list leaves the field untouched.
			update.push("failedFiles").each(backupLog.getFailedFiles().toArray());
		}
		// Matches backupLog's own id and creates the log when none exists.
		mongoTemplate.upsert(query(where("id").is(backupLog.getId())), update, BackupLog.class);
	}

	/**
	 * Removes the backup record and the file info of a backup id, after a failed upload.
	 */
	@Override
	public void deleteBackupFile(int customerId, String fileCompletePath) {
		// fileCompletePath is the backup id, and the one query removes both the backup record and
		// the file info of that id; an empty or null id removes nothing.
		if (!StringUtils.isEmpty(fileCompletePath)) {
			Query byId = query(where("id").is(fileCompletePath));
			mongoTemplate.remove(byId, BackupFile.class);
			mongoTemplate.remove(byId, FileInfo.class);
		}
	}

	@Override
	public void updateGatewayInBackupImage(String backupId, String gatewayName) {
		// Only the first record with the id is changed, and nothing is created when none matches.
		mongoTemplate.updateFirst(query(where("id").is(backupId)), Update.update("gatewayName", gatewayName),
				BackupFile.class);
	}

	/**
	 * Stores refreshed tokens on the record of the user named userName, or on the service account's
	 * when no such user exists.
	 */
	@Override
	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElementUpdated,
			String userName) {
		User user = mongoTemplate.findOne(query(where("userName").is(userName)), User.class);
		Query tokenQuery = user != null ? query(where("userId").is(user.getId()))
				: query(where("serviceAccount").is(true));
		// updateFirst changes a single token document and writes nothing when no document matches
		// the query.
		mongoTemplate.updateFirst(tokenQuery,
				Update.update("accessToken", pciAuthorizationTokenElementUpdated.getAccessToken()).set("refreshToken",
						pciAuthorizationTokenElementUpdated.getRefreshToken()),
				PciAuthorizationTokens.class);
		logger.debug("Authorization token updated for ..... " + userName);
	}

	@Override
	public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int customerId) {
		// Loads the whole trash collection into memory; customerId is unused.
		return mongoTemplate.findAll(DeletedBackUpImage.class);
	}

	/**
	 * Returns the exception rather than throwing it, so each stub writes throw notHere(...) and
	 * the compiler sees the method end there whatever its return type.
	 */
	private static UnsupportedOperationException notHere(String member) {
		return new UnsupportedOperationException("UtilService." + member + " is not part of the gateway");
	}

	@Override
	public String getEncryptionKey(int customerId, String cloudName) {
		throw notHere("getEncryptionKey");
	}

	@Override
	public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int customerId, String cloudName,
			String bandwidthType, String userName) {
		throw notHere("getAllNetworkThrottlingForPGByType");
	}

	@Override
	public List<CloudUsersElement> getAllUsers(int customerId) {
		throw notHere("getAllUsers");
	}

	@Override
	public long getThreadSize(int customerId, String deviceUUID) {
		throw notHere("getThreadSize");
	}

	@Override
	public void updateBackupImageTable(String userName, String tableName) {
		throw notHere("updateBackupImageTable");
	}

	/**
	 * This is the five-argument form; the four-argument saveBackupFileInfoInMainDB that
	 * UploadServiceImpl calls after an upload is a different method.
	 */
	@Override
	public void saveBackupFileInfoInMainDB(BackupFile backupFile, String cloudName, String userName,
			String deviceUUID, boolean isVTF) {
		throw notHere("saveBackupFileInfoInMainDB");
	}

	@Override
	public void deleteBackupFiles(int customerId, String cloudName, String customerServerURL, String customerId2,
			String fileCompletePath) {
		throw notHere("deleteBackupFiles");
	}

	@Override
	public Map<String, List<String>> getAllDeviceUUIDS(int customerId) {
		throw notHere("getAllDeviceUUIDS");
	}

	@Override
	public List<DeletedUsersElement> getAllDeletedUsers(int customerId) {
		throw notHere("getAllDeletedUsers");
	}

	/**
	 * The sync counterpart of getBackupFileIfExists is not served here.
	 */
	@Override
	public List<ChunkFile> getSyncFileIfExists(String fileCompletePath) {
		throw notHere("getSyncFileIfExists");
	}

	@Override
	public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int customerId, String cloudName) {
		throw notHere("getPciAuthorizationTokensForServiceAccount");
	}

	@Override
	public void addFileToTable(SearchIndex searchIndex, String tableName) {
		throw notHere("addFileToTable");
	}

	@Override
	public long getCountOfTable(int customerId, String cloudName, String tableName) {
		throw notHere("getCountOfTable");
	}

	@Override
	public List<BackupFile> getBackupFiles(int customerId, String customerName, String tableName, int numberOfFiles) {
		throw notHere("getBackupFiles");
	}

	@Override
	public List<String> getDeletedBackupIds(int customerId, String customerName, String tableName,
			List<String> fileIds) {
		throw notHere("getDeletedBackupIds");
	}

	@Override
	public List<CloudUsersElement> getAllClouds(int customerId) {
		throw notHere("getAllClouds");
	}

	@Override
	public List<String> getAllDeviceByUserName(int customerId, String userName) {
		throw notHere("getAllDeviceByUserName");
	}

	@Override
	public List<CloudCustomisableDetails> getCloudLicenseDetails(String cloudName) {
		throw notHere("getCloudLicenseDetails");
	}

	@Override
	public PciAuthorizationTokenElement getPCITokenElement(int customerId, ObjectId objectID) {
		throw notHere("getPCITokenElement");
	}

	@Override
	public User getUserInfoByName(int customerId, String userName) {
		throw notHere("getUserInfoByName");
	}

	@Override
	public String getUserNameFromDevice(int customerId, String deviceUUID) {
		throw notHere("getUserNameFromDevice");
	}

	@Override
	public List<PciAuthorizationTokenElement> getAllPCITokenElements(int customerId) {
		throw notHere("getAllPCITokenElements");
	}

	@Override
	public boolean isBackupRestoreCompletedOrFailed(int customerId, String deviceUUID) {
		throw notHere("isBackupRestoreCompletedOrFailed");
	}

	@Override
	public BackupFile getBackupLatestFile(int customerId, String cloudName, String deviceId) {
		throw notHere("getBackupLatestFile");
	}

	@Override
	public int getchunkFileCountForGivenPath(int customerId, String customerServerURL, String customerId2,
			String fileCompletePath) {
		throw notHere("getchunkFileCountForGivenPath");
	}

	@Override
	public void saveSyncFileInfo(int customerId, String type, String driveAsString, BackupFile backupFile) {
		throw notHere("saveSyncFileInfo");
	}

	@Override
	public BackupFile getSyncFile(int customerId, String type, String fileCompletePath, String batchID) {
		throw notHere("getSyncFile");
	}

	@Override
	public String getBackupIDForMd5(int customerId, String cloudName, String md5) {
		throw notHere("getBackupIDForMd5");
	}

	@Override
	public void deleteUnReferencedChunks(int customerId) {
		throw notHere("deleteUnReferencedChunks");
	}

	@Override
	public void saveSyncOverview(int customerId, long storageLimitReached, long failedFiles, long agentUpdatedOn,
			long pendingFiles) {
		throw notHere("saveSyncOverview");
	}

	@Override
	public boolean isSyncUserStorageLimitReached(int customerId, double storageSize, String userName, String userId) {
		// Sync users get no storage check here; only isUserStorageLimitReached is served.
		throw notHere("isSyncUserStorageLimitReached");
	}

	@Override
	public List<FileRevision> getAllFilesTobeDeleted(int customerId, long dataRetentionPeriod) {
		throw notHere("getAllFilesTobeDeleted");
	}

	@Override
	public void deleteRevision(int customerId, FileRevision fileRevision) {
		throw notHere("deleteRevision");
	}

	@Override
	public void saveDailyUserBackupOverView(int customerId, DailyUserBackupOverView dailyUserBackupOverView) {
		throw notHere("saveDailyUserBackupOverView");
	}

	@Override
	public Map<String, List<Device>> getAllDeviceForUser(int customerId) {
		throw notHere("getAllDeviceForUser");
	}

	/**
	 * UploadServiceImpl.saveFileInfo, with another signature, is the method that stores file
	 * infos.
	 */
	@Override
	public void saveFileInfo(FileInfo fileInfoObj, boolean isFullBackup, String deviceUUID) {
		throw notHere("saveFileInfo");
	}

	@Override
	public void deleteRevision(int customerId, String userName, String deviceUUID) {
		throw notHere("deleteRevision");
	}

	@Override
	public void updateUserStoragePath(int customerId, String userName, String storagePath, boolean isCompletePath) {
		throw notHere("updateUserStoragePath");
	}

	@Override
	public UserBackupPolicyMapping getUserBackupPolicyMapping(int customerId, String userName) {
		throw notHere("getUserBackupPolicyMapping");
	}

	/**
	 * UploadServiceImpl.restoreQueue removes the entry from the ReBackup queue; this UtilService
	 * form throws.
	 */
	@Override
	public boolean restoreQueue(FileInfo info, Cloud cloud) {
		throw notHere("restoreQueue");
	}
}
