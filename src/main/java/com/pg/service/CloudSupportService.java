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

	boolean uploadToCloud(String provider, String identity, String passKey,String endpointUrl, String containerName,
	        File file, String directoryName,boolean isSync);

	/**
	 * This method is responsible for uploading to Cloud.
	 * 
	 * @param cloud
	 * @param containerName
	 * @param encryptedFile
	 * @param userName
	 * @param isSync
	 * @param lastStoragePathForSameFile
	 * @param rateLimiter
	 * @param backupFile 
	 * @return
	 */
	FileStatusElement uploadToCloud(Cloud cloud, String containerName, File encryptedFile, String userName,
	        boolean isSync, String lastStoragePathForSameFile, RateLimiter rateLimiter, BackupFile backupFile);

	boolean deleteFromCloud(Cloud cloud,String containerName, String fileName, String userName,
			boolean isSync);

	void deleteFile(Cloud cloud, BackupFile toBeDeletedBackupFile);

}
