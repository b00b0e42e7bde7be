package com.pg.service.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.domain.BackupFile;
import com.pg.element.BackupElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.service.BackupService;
import com.zallavia.pcbd.domain.Device;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Records a new version of a device's file as a backup record in the gateway's MongoDB.
 */
public class BackupServiceImpl implements BackupService {

	private static final String ALREADY_EXISTS = "ALREADY_EXISTS";

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Returns the new backup id, or ALREADY_EXISTS when the device's latest version of the path
	 * has the same MD5 (unless it is a full backup). maxVersions is the number of versions to keep;
	 * older ones are removed unless the user is under legal hold.
	 */
	@Override
	public String uploadExternalFileToBackUp(int customerId, String cloudName, BackupElement fileInfo, int maxVersions,
			Device device, boolean isWriteConcernReplicaSafe, String userUnderLegalHold, boolean isFullBackup) {
		if (device == null) {
			throw new ParacloudBackupException("Unknown device for " + fileInfo.getFileCompletePath(), 400);
		}
		List<BackupFile> versions = mongoTemplate.find(query(where("deviceUUID").is(device.getDeviceUUID())
				.and("filePath").is(fileInfo.getFileCompletePath())).with(Sort.by(Sort.Direction.DESC, "id")),
				BackupFile.class);
		if (!isFullBackup && !versions.isEmpty()
				&& fileInfo.getMd5Checksum() != null && fileInfo.getMd5Checksum().equals(versions.get(0).getMd5())) {
			return ALREADY_EXISTS;
		}
		ObjectId backupId = new ObjectId();
		BackupFile backupFile = new BackupFile();
		backupFile.setId(backupId.toHexString());
		backupFile.setBackupId(backupId);
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFileCompletePath());
		backupFile.setMd5(fileInfo.getMd5Checksum());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setUploadedTimestamp(System.currentTimeMillis());
		backupFile.setLastClientModifiedTime(fileInfo.getLastClientModifiedTime());
		backupFile.setDeviceUUID(device.getDeviceUUID());
		backupFile.setUserName(device.getUserName());
		backupFile.setGatewayName(fileInfo.getGatewayName());
		mongoTemplate.insert(backupFile);
		if (!Boolean.parseBoolean(userUnderLegalHold) && maxVersions > 0) {
			for (BackupFile oldVersion : versions.subList(Math.min(maxVersions - 1, versions.size()), versions.size())) {
				mongoTemplate.remove(query(where("id").is(oldVersion.getId())), BackupFile.class);
			}
		}
		return backupFile.getId();
	}
}
