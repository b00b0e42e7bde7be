package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.DeletedBackUpImage;

/**
 * The trash table of chunks waiting to be deleted from Azure storage.
 */
public interface DeleteExternalStorageDao {

	void insertBackupFileForDeletion(int customerId, String fileName, String userName, String md5);

	void deleteBackupFile(int customerId, DeletedBackUpImage deletedBackUpImage);
}
