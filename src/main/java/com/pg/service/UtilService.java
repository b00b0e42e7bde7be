package com.pg.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.DailyUserBackupOverView;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.SearchIndex;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.CloudUsersElement;
import com.pg.element.DeletedUsersElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Most methods key on an int customerId. Several also take a String customer id (customerId2)
 * next to it, so callers pass both forms.
 */
public interface UtilService {
    /**
     * This method returns the encryption key for the given customer and cloud.
     * 
     * @return
     */
    public String getEncryptionKey(int customerId, String cloudName);

    /**
     * This method is get the list of network throtling configured
     * @param customerId
     * @return
     */
    public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int customerId, String cloudName,
            String bandwidthType,String userName);

    /**
     * This method will check for the storage limit reached scenario.
     * 
     * @param customerId
     * @param storageSize
     * @param userName
     * @param device
     * @return
     */
    public boolean isUserStorageLimitReached(int customerId, double storageSize, String userName, Device device);

    /**
     * Returns the same CloudUsersElement type as getAllClouds.
     */
    public List<CloudUsersElement> getAllUsers(int customerId);

    
    /**
     * This method will be returning the thread size to perform the operation
     * 
     * @param customerId
     * @param deviceUUID
     * @return
     */
    long getThreadSize(int customerId, String deviceUUID);

    /**
     * Takes no customerId or cloudName; the table is picked only by userName and tableName.
     */
    public void updateBackupImageTable(String userName, String tableName);

	/**
	 * This method will save to main db
	 * 
	 * @param backupFile
	 */
	void saveBackupFileInfoInMainDB(BackupFile backupFile,String cloudName, String userName, String deviceUUID,boolean isVTF);

	/**
	 * This method will bring the file from main db
	 * 
	 * @param backupId
	 * @return
	 */
	List<ChunkFile> getBackupFileIfExists(String userName, String cloudName, String backupId,
			String gatewayName);

    /**
     * This method is responsible for deleting files from backup collection from
     * main PG
     * 
     * @param customerId
     * @param fileCompletePath
     */
    void deleteBackupFiles(int customerId, String cloudName, String customerServerURL, String customerId2,
            String fileCompletePath);

    /**
     * This method is responsible for getting map of the customer with its devices
     * 
     * @return
     */
    public Map<String, List<String>> getAllDeviceUUIDS(int customerId);

	List<DeletedUsersElement> getAllDeletedUsers(int customerId);

	/**
	 * This method will retrieve the sync file chunks based on the
	 * fileCompletePath.
	 * 
	 * @param fileCompletePath
	 */
	List<ChunkFile> getSyncFileIfExists(String fileCompletePath);

	/**
	 * This method will retrieve fileInfo from PG based on file, user and device
	 * 
	 * @param cloudName
	 * @param userName
	 * @param deviceUUID
	 * @param filePath
	 * @return
	 */
	FileInfo getFileInfo(String cloudName, String userName, String deviceUUID, String filePath);

	/**
	 * This method will check if it's full backup of device
	 * 
	 * @param customerId
	 * @param tableName
	 * @return
	 */
	public boolean isDeviceFullBackup(int customerId, String tableName);
        
        /**
         * This method will provide the Pci Authorization token but by use of a service Account rather than user.
         * 
         * @param customerId
         * @return
         */
        public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int customerId, String cloudName);
    
        /**
         * This method will add file to search index table.
         * 
         * @param searchIndex
         * @param tableName
         */
        public void addFileToTable(SearchIndex searchIndex, String tableName);
        
        /**
         *  This method will return the Count of rows inserted in the given customer+connector+table
         * @param customerId
         * @param cloudName
         * @param tableName
         * @return
         */
        public long getCountOfTable(int customerId, String cloudName, String tableName);
        
        /**
         * Takes customerName as well as customerId, like getDeletedBackupIds. numberOfFiles is an
         * int count.
         */
        public List<BackupFile> getBackupFiles(int customerId, String customerName, String tableName,int numberOfFiles);

    /**
     * This method will return list of deleted ids from image data collection.
     * 
     * @param customerId
     * @param customerName
     * @param tableName
     * @param fileIds
     * @return
     */
    public List<String> getDeletedBackupIds(int customerId, String customerName, String tableName, List<String> fileIds);

    public List<CloudUsersElement> getAllClouds(int customerId);
    
    /**
     * This method returns all deleted chunks from the trash table.
     * @param customerId
     * @return
     */
	List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int customerId);
    
    public List<String> getAllDeviceByUserName(int customerId, String userName);

    /**
     * Targets the token of the named user, not by customerId.
     */
    public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElementUpdated, String userName);
    
    /**
     * Looked up by cloudName alone, with no customerId.
     */
    public List<CloudCustomisableDetails> getCloudLicenseDetails(String cloudName);
    
    /**
     * This method returns the PCI token element for the given object id.
     * 
     * @param customerId
     * @param objectID
     * @return
     */
    PciAuthorizationTokenElement getPCITokenElement(int customerId,ObjectId objectID);

    /**
     * This method provides the user details from customer DB
     * @param customerId
     * @param userName
     * @return
     */
    public User getUserInfoByName(int customerId, String userName);
    
    /**
     * This method is responsible for gettting the username for a given deviceUUID
     * @param customerId
     * @param deviceUUID
     * @return
     */
    public String getUserNameFromDevice(int customerId, String deviceUUID);
    
    
    /**
     * This method will provide the list of all stored PCI token elements
     * 
     * @param customerId
     * @return
     */
    public List<PciAuthorizationTokenElement> getAllPCITokenElements(int customerId);
    
    /**
     * This method is responsible for checking if the Backup or restore is at one of these stages
     * COMPLETED
     * FAILED
     * STOPPED
     * VTF_FAILED
     * VTF_STOPPED
     * RESTORE_COMPLETED
     * RESTORE_FAILED
     * @param customerId
     * @param deviceUUID
     * @return
     */
    public boolean isBackupRestoreCompletedOrFailed(int customerId, String deviceUUID);

    /**
     * This method will bring the Cloud store detail from customer DB
     * @param customerId
     * 
     * @return
     */
   Cloud getCloud(int customerId);
   
   /**
    * This method is responsible for getting latest file for delta 
    * @param customerId
    * @param cloudName
    * @param deviceId
    * @return
    */
   BackupFile getBackupLatestFile(int customerId, String cloudName, String deviceId);

   /**
    * This method will return the count of records for given file path
    * @param customerId
    * @param customerServerURL
    * @param customerId2
    * @param fileCompletePath
    * @return
    */
   int getchunkFileCountForGivenPath(int customerId, String customerServerURL, String customerId2, String fileCompletePath);
   
   /**
    * This method is responsible for saving the sync file info in table
    * @param customerId
    * @param type
    * @param driveAsString
    * @param backupFile
    */
   void saveSyncFileInfo(int customerId, String type, String driveAsString,BackupFile backupFile);
   
   /**
    * This method is responsible for getting the file details by name
    * @param customerId
    * @param type
    * @param fileCompletePath
    * @param batchID
    * @return
    */
   BackupFile getSyncFile(int customerId, String type, String fileCompletePath,String batchID);

	/**
	 * This method is responsible for updating Batch Log
	 * @param customerId
	 * @param deviceUUID
	 * @param backupLog
	 */
	public void updateBackupLog(int customerId, String deviceUUID, BackupLog backupLog);
    
   /**
    * This method is responsible for getting the backup id for the given md5
    * @param customerId
    * @param cloudName
    * @param md5
    * @return
    */
   String getBackupIDForMd5(int customerId, String cloudName, String md5);
   
   /**
    * This method is responsible for deleting chunks that are no longer referenced
    * @param customerId
    */
   void deleteUnReferencedChunks(int customerId);

	/**
	 * This method will update the sync overview
	 * @param customerId
	 * @param storageLimitReached
	 * @param failedFiles
	 * @param agentUpdatedOn
	 * @param pendingFiles
	 */

	public void saveSyncOverview(int customerId, long storageLimitReached, long failedFiles, long agentUpdatedOn,
			long pendingFiles);
   
   Device getDeviceForUUID(int customerId, String deviceUUID);

	/**
	 * This method is responsible for checking the sync storage limit of the user
	 * 
	 * @param customerId
	 * @param storageSize
	 * @param userName
	 * @param userId
	 * @return
	 */
	boolean isSyncUserStorageLimitReached(int customerId, double storageSize, String userName, String userId);

	/**
	 * dataRetentionPeriod is a long.
	 */
	public List<FileRevision> getAllFilesTobeDeleted(int customerId, long dataRetentionPeriod);

	/**
	 * Deletes one given revision; the overload below takes a user name and device UUID instead.
	 */
	void deleteRevision(int customerId, FileRevision fileRevision);
        
        public void saveDailyUserBackupOverView(int customerId, DailyUserBackupOverView dailyUserBackupOverView);
        
        /**
         * This method will retrieve all the users along with their devices from the PG.
         * 
         * @param customerId
         * @return
         * 
         */
        Map<String, List<Device>> getAllDeviceForUser(int customerId);

        /**
         * Unlike UploadService.saveFileInfo, takes no cloud name or user name, only the device
         * UUID and a full-backup flag.
         */
        void saveFileInfo(FileInfo fileInfoObj, boolean isFullBackup, String deviceUUID);

        void deleteRevision(int customerId, String userName, String deviceUUID);
        
    /**
     * This method is responsible for deleting the file in backup, sync and revert
     * collections case of failure during sync operation
     * @param customerId
     * @param fileCompletePath
     */
    void deleteBackupFile(int customerId, String fileCompletePath);

    /**
     * isCompletePath tells whether storagePath is already a complete path.
     */
    void updateUserStoragePath(int customerId, String userName, String storagePath,boolean isCompletePath);

    UserBackupPolicyMapping getUserBackupPolicyMapping(int customerId, String userName);

	/**
	 * This method is responsible for updating batch size and count while returning
	 * through DAO layer.
	 * 
	 * @param customerId
	 * @param userName
	 * @param batchSize
	 * @param batchFileCount
	 */
	public void updateBackBatch(int customerId, String userName, int batchSize, long batchFileCount);

    /**
     * This method will be responsible for updating the interrupted file backup
     * count
     * 
     * @param customerId
     * @param userName
     */
     void updateInterruptedBackBatch(int customerId, String userName);
     
     /**
      * Same signature as UploadService.restoreQueue.
      */
     boolean restoreQueue(FileInfo info, Cloud cloud);

	/**
	 * This method updates the gateway in the backup image.
	 * 
	 * @param backupId
	 * @param gatewayName
	 */
	void updateGatewayInBackupImage(String backupId, String gatewayName);


   
}
