/*
 * Checks that processing the trash table deletes chunk blobs from Azure blob storage and removes a
 * trash row only when its blob is deleted. The service reads the account from static settings that
 * setUp fills with the same account the test uses, so both reach the same container. Each test
 * inserts a trash row for user "J.Doe", runs deleteExternalChunkData over all rows of cloud 1, and
 * then checks the blob and the trash table.
 */
package com.pg.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.pg.GatewayTestSupport;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.dao.DeleteExternalStorageDao;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Runs against Azurite on 127.0.0.1:10000, started by .ci/services.sh, with its dev account. */
public class DeleteExternalStorageDataServiceImplTest extends GatewayTestSupport {

	/**
	 * The account name carries an extra BlobEndpoint setting, so when it is joined into the
	 * connection string below, that endpoint points the client at the local blob service instead
	 * of the public one.
	 */
	private static final String ACCOUNT = "devstoreaccount1;BlobEndpoint=http://127.0.0.1:10000/devstoreaccount1";

	private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

	@Autowired
	private DeleteExternalStorageDataService deleteExternalStorageDataService;

	@Autowired
	private DeleteExternalStorageDao deleteExternalStorageDao;

	@Autowired
	private UtilService utilService;

	private CloudBlobContainer container;

	@Before
	public void setUp() throws Exception {
		// The service builds its client from these static settings, so it reaches the same account
		// and container as the test.
		PCHelperConstant.setPropertyFileValueAzureStorageAccountName(ACCOUNT);
		PCHelperConstant.setPropertyFileValueAzureStorageAccountKey(KEY);
		// The container of user "J.Doe".
		container = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=" + ACCOUNT
				+ ";AccountKey=" + KEY).createCloudBlobClient().getContainerReference("j-doe");
		// createIfNotExists lets setUp run again against a container left by an earlier test.
		container.createIfNotExists();
	}

	@Test
	public void deletesBlobAndRemovesItsTrashRow() throws Exception {
		container.getBlockBlobReference("chunk.1").uploadText("data");
		// The trash row names the blob "chunk.1" and the user "J.Doe"; the service turns that user
		// into the container name "j-doe".
		deleteExternalStorageDao.insertBackupFileForDeletion(1, "chunk.1", "J.Doe", "md5");

		// Every trash row of cloud 1 is handed over in a single call.
		deleteExternalStorageDataService.deleteExternalChunkData(1, utilService.getAllDeletedChunksFromTrashTable(1));

		assertFalse(container.getBlockBlobReference("chunk.1").exists());
		assertEquals(0, utilService.getAllDeletedChunksFromTrashTable(1).size());
	}

	@Test
	public void missingBlobKeepsItsTrashRow() {
		deleteExternalStorageDao.insertBackupFileForDeletion(1, "missing.1", "J.Doe", "md5");

		deleteExternalStorageDataService.deleteExternalChunkData(1, utilService.getAllDeletedChunksFromTrashTable(1));

		// When a delete fails, its row stays in the trash table.
		assertEquals(1, utilService.getAllDeletedChunksFromTrashTable(1).size());
	}
}
