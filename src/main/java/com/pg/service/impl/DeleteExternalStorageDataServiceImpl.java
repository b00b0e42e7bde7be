/*
 * Cleans up backup data held in external storage through three paths. The first repeatedly fetches
 * unreferenced chunks for a cloud, deletes each one through the cloud support service and then
 * removes its rows. The second filters deleted backup files down to historical single-chunk ones,
 * queues their chunk names for deletion and removes their backup-file records. The third deletes
 * blobs from Azure blob storage and removes each trash row only when the blob delete succeeds.
 * Both DAOs are injected by setters, and the cloud support service is autowired or set.
 */
package com.pg.service.impl;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.pg.domain.BackupFile;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.CloudSupportService;
import com.pg.service.DeleteExternalStorageDataService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DeleteExternalStorageDataServiceImpl
		implements DeleteExternalStorageDataService {
	private static Logger logger = LoggerFactory
			.getLogger(DeleteExternalStorageDataServiceImpl.class);
	/**
	 * Reads and deletes chunk and backup-file records. It is used by the chunk sweep and by the
	 * historical backup filter.
	 */
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	/**
	 * Writes and removes rows in the deletion queue (the trash table). It is assigned only through
	 * its setter.
	 */
	private DeleteExternalStorageDao deleteExternalStorageDao;
	@Autowired
	private CloudSupportService cloudSupportService;

	
	public void setCloudSupportService(
			CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}

	public void setExternalStorageBackupFileDao(
			ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	@Override
	public void deleteExternalStorageData(String userName,Cloud cloud) {
		logger.debug("inside delete Cloud  DATA..............");
        try {
        	List<ChunkDetail> chunkDetails = externalStorageBackupFileDao.getUnReferencedChunks(cloud.getCloudId());
            while (!CollectionUtils.isEmpty(chunkDetails)) {
                List<ObjectId> objectIds = new ArrayList<ObjectId>();

                for (ChunkDetail chunkDetail : chunkDetails) {
                    objectIds.add(chunkDetail.getId());
                   
                    // Chunks whose product type is exactly "SYNC" are flagged so the cloud delete
                    // can handle them differently. A null or any other type leaves the flag false.
                    boolean isSync = false;
                    if(null != chunkDetail.getProductType()){
                    	if("SYNC".equals(chunkDetail.getProductType())){
                    	isSync = true;
                    	}
                    } 
                    logger.debug("chunkdetail container name::"+chunkDetail.getContainerName());
                    logger.debug("chunkdetail getCloudChunkName name::"+chunkDetail.getCloudChunkName());
                    // The container name is passed in two argument positions, and the chunk's
                    // cloud name is the object to delete.
                    cloudSupportService.deleteFromCloud(cloud,chunkDetail.getContainerName(), chunkDetail.getCloudChunkName(),chunkDetail.getContainerName(),
                            isSync);
                 
                }
                // Runs only after every chunk in the batch has been sent to the cloud delete, so
                // the rows are removed after the cloud objects.
                externalStorageBackupFileDao.deleteUnReferencedChunks(cloud.getCloudId(),objectIds);
                chunkDetails = externalStorageBackupFileDao.getUnReferencedChunks(cloud.getCloudId());
            }
        } catch (Exception e) {
        	logger.debug("Error in delete unreferenced chunks" +e);
        	logger.error("Error in delete unreferenced chunks" +e.getMessage());
        }
    }

    /**
     * Builds the Azure container name from a user name. A null or empty name comes back unchanged.
     * Names shorter than 3 characters get "-acmevault" appended, and then every character other
     * than a letter, digit or comma becomes "-". For example, "ab" becomes "ab-acmevault" and
     * "john.doe" becomes "john-doe".
     */
    private String checkPreConditionForCreateContainer(String userName){
        String userNameTemp = userName;
        if(!StringUtils.isEmpty(userNameTemp)){
            if(userNameTemp.length() < 3){
                userNameTemp = userNameTemp + "-acmevault";
            }
            userNameTemp = userNameTemp.replaceAll("[^A-Za-z0-9,]","-");
            return userNameTemp;
        }
        return userNameTemp;
    }

	@Override
	public void deleteODTableEntriesAndMarkchunksToDelete(int cloudId, String cloudName,
			String userName, List<BackupFile> deletedBackupFiles) {
		 int count = 0;
	        logger.debug("backup file Count before>>>>>>>>>>>>>>>>> check" + deletedBackupFiles.size());
	        for (BackupFile backupFile : deletedBackupFiles) {
	           boolean canBeDeleted = checkPrelimConditionsBeforeDelete(cloudId, cloudName,userName, backupFile);
	           if(canBeDeleted){
	               if(org.springframework.util.StringUtils.isEmpty(backupFile.getDedupBackupId())){
	                   count++;
	                  // get(0) is reached only after checkPrelimConditionsBeforeDelete confirmed
	                  // that there is exactly one chunk file.
	                  StringBuilder chunkFileName =  new StringBuilder(backupFile.getChunkFiles().get(0).getFileName());
	                  int occurance =StringUtils.countMatches(chunkFileName.toString(),".");
	                  // A chunk name without a dot gets the backup id appended. For example, "abc"
	                  // with id 42 is queued as "abc.42", while "abc.dat" is queued unchanged.
	                  if(occurance == 0){
	                   chunkFileName.append(".").append(backupFile.getId());
	                  }
	                  deleteExternalStorageDao.insertBackupFileForDeletion(cloudId,chunkFileName.toString(),userName,backupFile.getMd5());
	               }
	               externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName,userName, backupFile.getId());
	           }
	        }
	        logger.debug("backup file Count After>>>>>>>>>>>>>> check" + count);
		
	}

	/**
	 * Returns true only when the backup has exactly one chunk file and no other backup file names
	 * this backup's id as its dedup backup id. In other words, only historical files that no live
	 * file still depends on qualify.
	 */
	private boolean checkPrelimConditionsBeforeDelete(int cloudId, String cloudName, String userName,
			BackupFile backupFile) {
		boolean canBeDeleted = true;
       //do not delete live backupFile only delete those which are historical 
       if(backupFile.getChunkFiles().size() == 1){
           // A non-null result means a live file is deduplicated against this backup, so deleting
           // it would break that file.
           com.zallavia.pcbd.domain.BackupFile parentFile = externalStorageBackupFileDao.getBackupFileForDedupBackupId(cloudId, cloudName, userName, backupFile.getId());
           if(parentFile != null){
              logger.debug("inside parent file is not null>>>>>>>>" + parentFile.getFileName());
              canBeDeleted = false;
           }
       }else{
           // Zero chunk files or more than one chunk file are never deleted here.
           canBeDeleted = false;
       }
       return canBeDeleted;
	}

	public void setDeleteExternalStorageDao(
			DeleteExternalStorageDao deleteExternalStorageDao) {
		this.deleteExternalStorageDao = deleteExternalStorageDao;
	}

	/**
	 * Returns false without any network call when the configured storage account name or key is
	 * blank, and also returns false on any exception. Otherwise the result is the outcome of
	 * deleteIfExists.
	 */
	private boolean deleteAzureBlob(String userName,String blobName){
		 boolean success = false;
	        if(!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueAzureStorageAccountName()) && !StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueAzureStorageAccountKey()) ){
	            // The container is chosen per user: the lowercased user name is passed through the
	            // container-name rule above.
	            String userNameForContainer = checkPreConditionForCreateContainer(userName.toLowerCase());
	            // The connection string is assembled from the configured account name and key over
	            // HTTPS.
	            String storageConnectionString = new StringBuilder().append("DefaultEndpointsProtocol=https;AccountName="+PCHelperConstant.getPropertyFileValueAzureStorageAccountName()).append(";").append("AccountKey="+PCHelperConstant.getPropertyFileValueAzureStorageAccountKey()).toString();
	            logger.debug("DELETING  AZURE DATA FOR........."+userName);
	        try {
	            // Retrieve storage account from connection-string.
	        	CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
	            // Create the blob client.
	            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
	            // Retrieve reference to a previously created container.
	            CloudBlobContainer container = blobClient.getContainerReference(userNameForContainer);
	            // Delete the named blob if it exists
	            CloudBlockBlob blob = container.getBlockBlobReference(blobName);
	            // deleteIfExists returns false when the blob is already absent, so a missing blob
	            // leaves the trash row in place.
	            success = blob.deleteIfExists();
	            return success;
	        } catch (Exception e) {
	            logger.trace(""+e);
	            logger.error("Exception While Deleting Azure Blob :"+e.getMessage());            
	            return false;
	        }
	        }
	        return success;
		
	}

	@Override
	public void deleteExternalChunkData(int cloudId,
			List<DeletedBackUpImage> deletedBackUpImages) {
		logger.debug("Before Deleting Azure chunks");
		for(DeletedBackUpImage deletedBackUpImage : deletedBackUpImages){
			try{
				boolean success = deleteAzureBlob(deletedBackUpImage.getUserName(), deletedBackUpImage.getFileName());
				logger.debug("Deleting chunk in azure blob is>>> "+success);
				// The trash row is removed only after a confirmed blob deletion, so a failed or
				// absent blob leaves the row in place for a later pass.
				if(success){
					logger.debug("Deleting chunk in trash table");
					DeletedBackUpImage backUpImage = new DeletedBackUpImage();
					// The DAO receives a property copy of the image rather than the list element
					// itself.
					BeanUtils.copyProperties(deletedBackUpImage, backUpImage);
					deleteExternalStorageDao.deleteBackupFile(cloudId, backUpImage);
				}
				
			}catch(Exception e){
				logger.error("Error while delete azure chunks..",e);
			}
		}
		
	}

}
