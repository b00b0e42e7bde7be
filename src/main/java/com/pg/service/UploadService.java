package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;

import org.bson.types.ObjectId;

/**
 * Covers both regular backup and the ReBackup queue. getFileInfo and getBackupFileInfo share a
 * signature, but the latter is the one-time lookup used when resuming a failed or interrupted
 * upload. restoreQueue has the same signature as UtilService.restoreQueue.
 */
public interface UploadService {

	/**
	 * This method provide functionality of saving the file info details
	 * and it is for regular flow(backup to cloud).
	 * 
	 * @param cloudName
	 * @param userName
	 * @param deviceUUID
	 * @param fileInfo
	 */
	public void saveFileInfo(String cloudName, String userName, String deviceUUID, FileInfo fileInfo);

	/**
	 * This method returns the Backup file object if the
	 * file exists in Backup collection (regular flow)
	 * 
	 * @param userName
	 * @param cloudName
	 * @param backupId
	 * @param gatewayName
	 * @return
	 */
	BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName);
        
        /**
         * This method is responsible for removing the Backup file. It will be called only
         * during the failure scenario.
         * 
         * @param userName
         * @param cloudName
         * @param backupId
         * @param gatewayName
         */
        void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	/**
	 * This method will provide an Access Token associated to the PCI Service
	 * Account.
	 * 
	 * @param pciToken
	 * @return
	 */
	String getOneDriveAccessToken(PciAuthorizationTokenElement pciToken);

	/**
	 * This method provide functionality of getting the file info details
	 * and it is for regular flow(backup to cloud).
	 * 
	 * @param cloudName
	 * @param userName
	 * @param deviceUUID
	 * @param filePath
	 */
	FileInfo getFileInfo(String cloudName, String userName, String deviceUUID, String filePath);

	/**
	 * This method is responsible of getting Backup File Info. This will check for
	 * the Backup files and to to help while uploading the failed file or
	 * interrupted file. This is one time activity.
	 * 
	 * @param cloudName
	 * @param userName
	 * @param gatewayName
	 * @param backupId
	 * @return
	 */
	FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String backupId);

	/**
	 * This method provide functionality of smart-sync flow.
	 * 
	 * @param cloudName
	 * @param userName
	 * @param fileInfo
	 */
	void saveFileInfoForSync(String cloudName, String userName, FileInfo fileInfo);

	/**
	 * This method is responsible for cleaning up if we fail to upload or to move to
	 * backup queue if we fail to upload.
	 * 
	 * @param fileInfo
	 * @param connectorType
	 */
	void deleteUploadedFiles(FileInfo fileInfo, String connectorType);

	/**
	 * This method is responsible for all the upload.During this method it will
	 * perform validation checks like if user has reached limit etc...
	 * 
	 * @param tableName
	 * @param fileInfo
	 * @param cloud
	 * @param rateLimiter
	 * @return
	 */

	boolean uploadAllFilesToCloud(String tableName, FileInfo fileInfo, Cloud cloud, RateLimiter rateLimiter);

	/**
	 * This method return the file info
	 * 
	 * @param userName
	 * @param cloudName
	 * @param fileInfoId
	 * @param isExternalStorage
	 * @return
	 */
	FileInfo getFileFromPG(String userName, String cloudName, String fileInfoId, boolean isExternalStorage);

	/**
	 * This method will update FileInfo
	 * 
	 * @param cloudName
	 * @param tableName
	 * @param fileInfo
	 */
	void updateFileInfo(String cloudName, String tableName, FileInfo fileInfo);

	/**
	 * This method is responsible for moving the files to respective ReBackup
	 * collection based on traffic
	 * 
	 * @param connectorType
	 * @param fileInfo
	 */
	void moveFailedFilesToBkpQueue(String connectorType, FileInfo fileInfo);

	/**
	 * This method is responsible for removing the file info from ReBackup
	 * 
	 * @param fileInfo
	 * @param cloud
	 * @return
	 */
	boolean restoreQueue(FileInfo fileInfo, Cloud cloud);

	/**
	 * Removes a ReBackup entry by its ObjectId rather than by user, device and path.
	 */
	boolean deleteFileInfoFromReBackup(String cloudName, ObjectId objectId);

}
