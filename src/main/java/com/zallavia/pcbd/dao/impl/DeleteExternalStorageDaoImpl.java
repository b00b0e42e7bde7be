/*
 * Adds and removes DeletedBackUpImage entries in MongoDB, the collection that
 * UtilServiceImpl.getAllDeletedChunksFromTrashTable reads whole; neither method uses customerId.
 */
package com.zallavia.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.dao.DeleteExternalStorageDao;
import com.zallavia.pcbd.domain.DeletedBackUpImage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public class DeleteExternalStorageDaoImpl implements DeleteExternalStorageDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public void insertBackupFileForDeletion(int customerId, String fileName, String userName, String md5) {
		// The new entry holds only the file name, user and MD5, and insert adds it as a new
		// document rather than replacing one.
		DeletedBackUpImage image = new DeletedBackUpImage();
		image.setFileName(fileName);
		image.setUserName(userName);
		image.setMd5(md5);
		mongoTemplate.insert(image);
	}

	@Override
	public void deleteBackupFile(int customerId, DeletedBackUpImage deletedBackUpImage) {
		// Removal goes by the entry's id alone; no other field of the passed entry is compared,
		// and a missing entry removes nothing.
		mongoTemplate.remove(query(where("id").is(deletedBackUpImage.getId())), DeletedBackUpImage.class);
	}
}
