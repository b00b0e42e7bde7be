package com.pg.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedBackUpImage;
import com.pg.domain.BackupFile;

import java.util.List;

/**
 * This interface will provide the functionality to purge the respective cloud
 * and PG blob entries
 * 
 *
 */
public interface DeleteExternalStorageDataService {
    public void deleteExternalStorageData(String userName, Cloud cloud);

    public void deleteODTableEntriesAndMarkchunksToDelete(int customerId,String cloudName,String userName,
            List<BackupFile> backupFiles);

    /**
     * Takes trash entries of the same DeletedBackUpImage type that
     * UtilService.getAllDeletedChunksFromTrashTable returns.
     */
    public void deleteExternalChunkData(int customerId,List<DeletedBackUpImage> deletedBackUpImages);

    
}
