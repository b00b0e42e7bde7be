package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.element.FileStatusElement;

import java.io.File;

/**
 * The name-based uploadToCloud reports only success. The Cloud-based overload returns a
 * FileStatusElement and takes a Guava RateLimiter to pace the upload.
 */
public interface CloudSupportService {

	boolean uploadToCloud(String cloudName, String backupName, String fileName,String userName, String licenseType,
	        File originalFile, String originalFilePath,boolean isPortalUpload);

	/**
	 * This method is responsible for uploading to Cloud.
	 * 
	 * @param cloud
	 * @param backupName
	 * @param physicalFile
	 * @param originalFileName
	 * @param isPortalUpload
	 * @param batchId
	 * @param rateLimiter
	 * @param backupFile 
	 * @return
	 */
	FileStatusElement uploadToCloud(Cloud cloud, String backupName, File physicalFile, String originalFileName,
	        boolean isPortalUpload, String batchId, RateLimiter rateLimiter, BackupFile backupFile);

	boolean deleteFromCloud(Cloud cloud,String backupName, String fileName, String licenseType,
			boolean isMarkForDelete);

	void deleteFile(Cloud cloud, BackupFile toBeDeletedBackupFile);

}
