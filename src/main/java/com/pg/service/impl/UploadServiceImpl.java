/*
 * Takes a file whose chunks the controller staged in a device folder and moves it into cloud
 * storage, keeping the gateway's MongoDB records in step. uploadAllFilesToCloud loads the backup
 * record of the file info's id and either uploads each chunk through uploadChunk or reuses it from
 * a dedup backup. It then counts the references, saves the chunk list, sends the record to the
 * main DB and clears the staging through deleteUploadedFiles. Any failure sends the file info to
 * the reBackup collection through moveFailedFilesToBkpQueue, which runs the same cleanup;
 * restoreQueue and deleteFileInfoFromReBackup later take it out. Chunk names are tied to their
 * backup by a "." plus backup id suffix, which getChunkName strips and getBackupFileInfo adds
 * back.
 */
package com.pg.service.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.google.common.util.concurrent.RateLimiter;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.CloudSupportService;
import com.pg.service.Office365UploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * File infos of staged files, their backup records and the ReBackup queue, all in the gateway's
 * MongoDB. A file info's id is its backup id.
 */
public class UploadServiceImpl extends BaseUploadService implements UploadService {

	private static Logger logger = LoggerFactory.getLogger(UploadServiceImpl.class);

	/**
	 * Collection name of the ReBackup queue; the file info is saved there under its own id, so
	 * restoreQueue and deleteFileInfoFromReBackup remove it by that id.
	 */
	static final String RE_BACKUP = "reBackup";

	/**
	 * Collection for sync file infos, kept apart from the default FileInfo collection that
	 * saveFileInfo and getFileInfo use.
	 */
	private static final String SYNC_FILE_INFO = "syncFileInfo";

	@Autowired
	private MongoTemplate mongoTemplate;

	@Autowired
	private CloudSupportService cloudSupportService;

	/**
	 * Passed to updateRefChunks, which counts the chunk references after the uploads.
	 */
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private Office365UploadService office365UploadService;

	@Autowired
	private UtilService utilService;

	/**
	 * Only the file info is stored; the cloud, user and device arguments are unused, and save
	 * replaces any document with the same id.
	 */
	@Override
	public void saveFileInfo(String cloudName, String userName, String deviceUUID, FileInfo fileInfo) {
		mongoTemplate.save(fileInfo);
	}

	/**
	 * The backup record of the backup id.
	 */
	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		return mongoTemplate.findById(backupId, BackupFile.class);
	}

	/**
	 * Removes the backup record and the file info of the backup id.
	 */
	@Override
	public void deleteBackupFile(String userName, String cloudName, String backupId,
			String gatewayName) {
		// The customer id is fixed at 1, and the user, cloud and gateway arguments are not passed
		// on.
		utilService.deleteBackupFile(1, backupId);
	}

	@Override
	public String getOneDriveAccessToken(PciAuthorizationTokenElement pciToken) {
		PciAuthorizationTokenElement tokenElement = office365UploadService.getAccessToken(pciToken);
		// A null token element gives a null token rather than an exception.
		return tokenElement == null ? null : tokenElement.getAccessToken();
	}

	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String deviceUUID, String filePath) {
		// Matches on user, device and path together; cloudName is unused, and the first match or
		// null is returned.
		return mongoTemplate.findOne(query(where("userName").is(userName).and("deviceUUID").is(deviceUUID)
				.and("filePath").is(filePath)), FileInfo.class);
	}

	/**
	 * Rebuilds the file info of a backup from its record once its chunks are stored; throws when
	 * the record is missing or holds no chunk yet.
	 */
	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String backupId) {
		BackupFile backupFile = mongoTemplate.findById(backupId, BackupFile.class);
		// A missing record and a record with no chunk both end in the same 404 exception.
		if (backupFile == null || backupFile.getChunkFiles() == null || backupFile.getChunkFiles().isEmpty()) {
			throw new ParacloudBackupException("No stored chunks for backup " + backupId, 404);
		}
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(backupFile.getId());
		fileInfo.setFileName(backupFile.getFileName());
		fileInfo.setFilePath(backupFile.getFilePath());
		fileInfo.setDeviceUUID(backupFile.getDeviceUUID());
		fileInfo.setUserName(backupFile.getUserName());
		fileInfo.setMd5(backupFile.getMd5());
		// A null size becomes 0.
		fileInfo.setSize(backupFile.getSize() == null ? 0 : backupFile.getSize());
		for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
			// Example: chunk "abc" of backup "42" is listed as "abc.42", the form from which
			// getChunkName strips the suffix in uploadAllFilesToCloud and deleteUploadedFiles.
			fileInfo.getChunkFiles().add(chunkFile.getFileName() + "." + backupFile.getId());
		}
		return fileInfo;
	}

	@Override
	public void saveFileInfoForSync(String cloudName, String userName, FileInfo fileInfo) {
		// Saving with a collection name writes to syncFileInfo and replaces an entry with the same
		// id there.
		mongoTemplate.save(fileInfo, SYNC_FILE_INFO);
	}

	/**
	 * Deletes the staged chunks of the file and its file info.
	 */
	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String connectorType) {
		// The cloud with cloudId 1 gives the cloud name for the folder; connectorType is unused,
		// and a missing cloud passes an empty name to the path lookup.
		Cloud cloud = mongoTemplate.findOne(query(where("cloudId").is(1)), Cloud.class);
		String chunkFolder = getChunkFolder(cloud == null ? "" : cloud.getCloudName(), fileInfo);
		for (String chunkFileName : fileInfo.getChunkFiles()) {
			// deleteQuietly neither throws nor reports when a chunk is already gone.
			FileUtils.deleteQuietly(new File(chunkFolder, getChunkName(chunkFileName, fileInfo.getId())));
		}
		// The file info goes only after its chunks; its id is the backup id.
		mongoTemplate.remove(query(where("id").is(fileInfo.getId())), FileInfo.class);
	}

	/**
	 * Pushes each staged chunk of the file to the user's storage as blob "chunk.backupId" (a dedup
	 * backup reuses the chunks of its earlier backup), counts the chunk references, stores the
	 * chunks on the backup record and sends it to the main DB. On any failure the file info goes to
	 * the ReBackup queue.
	 */
	@Override
	public boolean uploadAllFilesToCloud(String tableName, FileInfo fileInfo, Cloud cloud, RateLimiter rateLimiter) {
		String backupId = fileInfo.getId();
		// A non-empty dedup id marks a file whose chunks are already in storage under that earlier
		// backup.
		boolean isDedup = !StringUtils.isEmpty(fileInfo.getDedupBackupId());
		try {
			BackupFile backupFile = mongoTemplate.findById(backupId, BackupFile.class);
			if (backupFile == null) {
				// This exception lands in the catch below like any other, so a file without a
				// backup record also goes to ReBackup.
				throw new ParacloudBackupException("No backup record for " + backupId, 404);
			}
			String chunkFolder = getChunkFolder(cloud.getCloudName(), fileInfo);
			List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
			List<com.zallavia.pcbd.domain.ChunkFile> refChunks = new ArrayList<com.zallavia.pcbd.domain.ChunkFile>();
			for (String chunkFileName : fileInfo.getChunkFiles()) {
				// The staged name loses ".backupId" and then ".dedupBackupId": with backup "42"
				// and no dedup id, "abc.42" gives "abc"; with dedup id "7", "abc.7" also gives
				// "abc".
				String chunkName = getChunkName(getChunkName(chunkFileName, backupId), fileInfo.getDedupBackupId());
				com.zallavia.pcbd.domain.ChunkFile refChunk = new com.zallavia.pcbd.domain.ChunkFile();
				refChunk.setUploadedTimeStamp(System.currentTimeMillis());
				if (isDedup) {
					refChunk.setFileName(chunkName + "." + fileInfo.getDedupBackupId());
					// Nothing is uploaded; the reference names the earlier backup's blob, and the
					// MD5 is the text after the last '.' of the chunk name, or the whole name when
					// there is no '.'.
					refChunk.setMd5(chunkName.substring(chunkName.lastIndexOf('.') + 1));
				} else {
					File stagedChunk = new File(chunkFolder, chunkName);
					refChunk.setFileName(chunkName + "." + backupId);
					// The MD5 is computed from the staged bytes before they are uploaded.
					refChunk.setMd5(MD5Generator.generateMD5OfFile(stagedChunk));
					// The blob is named chunk name plus ".backupId"; a failed upload throws out of
					// the loop, so later chunks are not sent and no reference is counted.
					FileStatusElement status = uploadChunk(stagedChunk, refChunk.getFileName(), cloud, fileInfo,
							rateLimiter, backupFile);
					refChunk.setCloudStoragePath(status.getCloudStoragePath());
					refChunk.setCloudCredentialName(status.getCloudCredentialName());
				}
				refChunks.add(refChunk);
				ChunkFile chunkFile = new ChunkFile();
				// The backup record keeps the bare chunk name; for dedup chunks this loop sets no
				// storage path.
				chunkFile.setFileName(chunkName);
				chunkFile.setMd5(refChunk.getMd5());
				chunkFile.setCloudStoragePath(refChunk.getCloudStoragePath());
				chunkFiles.add(chunkFile);
			}
			// Called once for all chunks, and only after every chunk in the loop succeeded.
			updateRefChunks(refChunks, backupId, externalStorageBackupFileDao, fileInfo.getUserName(), null,
					fileInfo.getUserName(), fileInfo.isFullBackup());
			backupFile.setChunkFiles(chunkFiles);
			backupFile.setDedupBackupId(fileInfo.getDedupBackupId());
			// The local record is saved before it goes to the main DB, so a failure there leaves
			// the chunk list stored locally while the file info moves to ReBackup.
			mongoTemplate.save(backupFile);
			saveBackupFileInfoInMainDB(backupFile, cloud.getCloudName(), fileInfo.getUserName(),
					backupFile.getGatewayName());
			// On success the staging is cleared here; on failure moveFailedFilesToBkpQueue clears
			// it.
			deleteUploadedFiles(fileInfo, tableName);
			return true;
		} catch (Exception e) {
			// Only the exception message is logged, and the caller gets false.
			logger.error(backupId + " upload to cloud failed, moving to ReBackup ..... " + e.getMessage());
			moveFailedFilesToBkpQueue(tableName, fileInfo);
			return false;
		}
	}

	/**
	 * Uploads one staged chunk under the given blob name and returns the cloud's status, throwing
	 * when the upload reports failure.
	 */
	private FileStatusElement uploadChunk(File stagedChunk, String blobName, Cloud cloud, FileInfo fileInfo,
			RateLimiter rateLimiter, BackupFile backupFile) throws IOException {
		// The copy is named after the blob in the "cloud" folder of the temp chunk path, so
		// uploadToCloud receives a file that carries the blob name.
		File blobFile = new File(PCHelperConstant.getMntTempChunkPath() + "cloud", blobName);
		FileUtils.copyFile(stagedChunk, blobFile);
		try {
			FileStatusElement status = cloudSupportService.uploadToCloud(cloud, fileInfo.getUserName(), blobFile,
					fileInfo.getUserName(), false, null, rateLimiter, backupFile);
			if (!status.isUploadStatus()) {
				// This exception reaches the catch in uploadAllFilesToCloud, which queues the file
				// for ReBackup.
				throw new ParacloudBackupException("Upload to cloud failed for " + blobName, 500);
			}
			return status;
		} finally {
			// The temp copy is deleted on both success and failure; the staged chunk stays until
			// deleteUploadedFiles.
			FileUtils.deleteQuietly(blobFile);
		}
	}

	/**
	 * The device's upload folder in which the controller staged the file's chunks.
	 */
	private static String getChunkFolder(String cloudName, FileInfo fileInfo) {
		// Example: device "d1" with batch "b7" gives the cloud's upload path, then "d1",
		// separator, "b7", separator, "chunk"; without a batch the "b7" part is left out. The
		// upload path is joined to the UUID with no separator added.
		String deviceFolder = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
				+ fileInfo.getDeviceUUID();
		if (!StringUtils.isEmpty(fileInfo.getBatchId())) {
			deviceFolder = deviceFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileInfo.getBatchId();
		}
		return deviceFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
	}

	private static String getChunkName(String chunkFileName, String backupId) {
		// Example: "abc.42" with id "42" gives "abc"; an empty or null id, or a name without that
		// suffix, comes back unchanged.
		return StringUtils.isEmpty(backupId) ? chunkFileName : StringUtils.removeEnd(chunkFileName, "." + backupId);
	}

	/**
	 * The file info of the given id.
	 */
	@Override
	public FileInfo getFileFromPG(String userName, String cloudName, String fileInfoId, boolean isExternalStorage) {
		// The user, cloud and storage flag are unused.
		return mongoTemplate.findById(fileInfoId, FileInfo.class);
	}

	@Override
	public void updateFileInfo(String cloudName, String tableName, FileInfo fileInfo) {
		// Same write as saveFileInfo; cloudName and tableName are unused.
		mongoTemplate.save(fileInfo);
	}

	/**
	 * Queues the file info for the agent to send again and clears what was staged for it.
	 */
	@Override
	public void moveFailedFilesToBkpQueue(String connectorType, FileInfo fileInfo) {
		// The queue copy is written before the cleanup, which removes the staged chunks and the
		// default-collection entry but not the copy in reBackup.
		mongoTemplate.save(fileInfo, RE_BACKUP);
		deleteUploadedFiles(fileInfo, connectorType);
	}

	@Override
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		// True only when an entry with the file's id was removed; cloud is unused.
		return mongoTemplate.remove(query(where("id").is(fileInfo.getId())), FileInfo.class, RE_BACKUP)
				.getDeletedCount() > 0;
	}

	@Override
	public boolean deleteFileInfoFromReBackup(String cloudName, ObjectId objectId) {
		// The id is matched as an ObjectId, while restoreQueue matches the file info's id as it is
		// stored on the file info.
		return mongoTemplate.remove(query(where("id").is(objectId)), FileInfo.class, RE_BACKUP).getDeletedCount() > 0;
	}
}
