/*
 * Runs the maintenance jobs and the sync uploads through the Spring beans against the seeded
 * database, the filesystem blob store under ROOT, and EBMS, which records what would be sent to
 * the main server. The purge removes chunks with a reference count of 0 from both the store and
 * the DB. Deleting backup rows keeps the rows that another backup still points to. Clean-and-move
 * sends the local records to the main server and then deletes them locally. The sync uploads stage
 * chunks per device and report which chunk to send next.
 */
package com.pg.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pg.GatewayTestSupport;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ChunkableUploadService;
import com.pg.service.CleanAndMovePGInfoService;
import com.pg.service.CloudSupportService;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeletedBackUpImage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Purges, clean-and-move and the sync uploads, through the program's own beans.
 */
public class MaintenanceJobsTest extends GatewayTestSupport {

	@Autowired
	private DeleteExternalStorageDataService deleteExternalStorageDataService;

	@Autowired
	private CloudSupportService cloudSupportService;

	@Autowired
	private CleanAndMovePGInfoService cleanAndMovePGInfoService;

	@Autowired
	private ChunkableUploadService chunkableUploadService;

	@Autowired
	private UtilService utilService;

	/**
	 * Puts a one-byte blob into container "alice" and saves a ChunkDetail for it, with the blob
	 * name also used as the MD5, so the purge can find the blob from the record.
	 */
	private ChunkDetail chunkDetail(String blobName, int refCount) throws Exception {
		File blob = new File(Files.createTempDirectory(ROOT, "blob").toFile(), blobName);
		Files.write(blob.toPath(), new byte[] { 1 });
		assertTrue(cloudSupportService.uploadToCloud("filesystem", "pg", "pg", "", "alice", blob, "", false));
		ChunkDetail chunkDetail = new ChunkDetail();
		chunkDetail.setCloudChunkName(blobName);
		chunkDetail.setContainerName("alice");
		chunkDetail.setUserName("alice");
		chunkDetail.setMd5(blobName);
		chunkDetail.setRefCount(refCount);
		mongoTemplate.save(chunkDetail);
		return chunkDetail;
	}

	@Test
	public void unreferencedChunksLeaveTheBlobStoreAndTheDb() throws Exception {
		// Count 0 means no backup uses the chunk any more; count 1 means one still does.
		chunkDetail("gone.b1", 0);
		chunkDetail("kept.b1", 1);
		Cloud cloud = utilService.getCloud(1);

		// The purge works over alice's chunk records for the given cloud.
		deleteExternalStorageDataService.deleteExternalStorageData("alice", cloud);

		File container = new File(ROOT.toFile(), "blobstore/alice");
		assertFalse(new File(container, "gone.b1").exists());
		assertTrue(new File(container, "kept.b1").exists());
		List<ChunkDetail> left = mongoTemplate.findAll(ChunkDetail.class);
		assertEquals(1, left.size());
		assertEquals("kept.b1", left.get(0).getCloudChunkName());
	}

	/**
	 * The id must be 24 hex digits, because it is also parsed into the ObjectId stored as
	 * backupId.
	 */
	private BackupFile backupFile(String id, String... chunks) {
		BackupFile backupFile = new BackupFile();
		backupFile.setId(id);
		backupFile.setUserName("alice");
		backupFile.setBackupId(new ObjectId(id));
		backupFile.setMd5("md5-" + id);
		List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
		for (String chunk : chunks) {
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileName(chunk);
			chunkFiles.add(chunkFile);
		}
		backupFile.setChunkFiles(chunkFiles);
		mongoTemplate.save(backupFile);
		return backupFile;
	}

	@Test
	public void historicalBackupRowsAreDeletedAndTheirChunkTrashedWhileLiveOnesStay() {
		String historical = new ObjectId().toHexString();
		String live = new ObjectId().toHexString();
		String chunked = new ObjectId().toHexString();
		List<BackupFile> files = Arrays.asList(backupFile(historical, "abc"), backupFile(live, "def"),
				backupFile(chunked, "c1", "c2"));
		// A backup record that names live as its dedupBackupId keeps live in use, so it must not
		// be deleted.
		mongoTemplate.getCollection("backupFile").insertOne(new Document("dedupBackupId", live));

		// The three rows are passed in as the list of backup files to delete for alice.
		deleteExternalStorageDataService.deleteODTableEntriesAndMarkchunksToDelete(1, "acme", "alice", files);

		assertNull(mongoTemplate.findById(historical, BackupFile.class));
		assertNotNull(mongoTemplate.findById(live, BackupFile.class));
		// The row with two chunk files stays, as does the referenced one; only the historical
		// single-chunk row goes.
		assertNotNull(mongoTemplate.findById(chunked, BackupFile.class));
		List<DeletedBackUpImage> trash = utilService.getAllDeletedChunksFromTrashTable(1);
		assertEquals(1, trash.size());
		// The trash entry names the chunk and the backup id joined by a dot, for example "abc."
		// plus the historical id.
		assertEquals("abc." + historical, trash.get(0).getFileName());
		assertEquals("alice", trash.get(0).getUserName());
	}

	@Test
	public void localRecordsMoveToTheMainDbInThreeSteps() throws Exception {
		backupFile(new ObjectId().toHexString(), "abc");
		chunkDetail("abc.b1", 1);
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId());
		backupLog.setRestartId(1);
		mongoTemplate.save(backupLog);

		// Moves everything held locally for tenant acme and gateway gw1 to the main DB.
		cleanAndMovePGInfoService.getInfoFromLocalPGAndSaveToMainDB("acme", "gw1");

		assertTrue(mongoTemplate.findAll(BackupLog.class).isEmpty());
		assertTrue(mongoTemplate.findAll(BackupFile.class).isEmpty());
		List<String> received = EBMS.received();
		// Three calls in order: the backup logs, then the backup files, then the blob sizes.
		assertEquals(3, received.size());
		assertTrue(received.get(0).startsWith("/paracloud/cloud/acme/save/backuplog/gateway/gw1/"));
		// The backup log is sent as JSON that carries its id in hex.
		assertTrue(received.get(0).contains("\"id\":\"" + backupLog.getId().toHexString() + "\""));
		assertTrue(received.get(1).startsWith("/paracloud/cloud/acme/save/backupfile/user/alice/"));
		// The blob-size call is sent with no trailing path after the gateway, and its body maps
		// alice to 1.
		assertEquals("/paracloud/cloud/acme/save/blobsize/gateway/gw1/ {\"alice\":1}", received.get(2));
	}

	private ChunkFileElement syncElement(String name, String... chunks) {
		ChunkFileElement element = new ChunkFileElement();
		element.setFileName(name);
		element.setDeviceUUID("device-1");
		element.setFileCompletePath("/team/plan.txt");
		element.setFileChunks(new ArrayList<String>(Arrays.asList(chunks)));
		return element;
	}

	private BluKryptElement bluKryptElement() {
		BluKryptElement element = new BluKryptElement();
		element.setCloudName("acme");
		element.setUserName("alice");
		element.setOsType("Linux");
		return element;
	}

	@Test
	public void syncChunksAreStagedNamedAndCancelled() {
		// Sync chunks are staged per device below the tenant's sync upload path.
		String syncFolder = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath("acme") + "device-1";
		byte[] body = "sync chunk".getBytes(StandardCharsets.UTF_8);
		// Both chunk names end in the MD5 hex of the same body, so only the prefix tells them
		// apart.
		String s1 = "s1." + DigestUtils.md5Hex(body);
		String s2 = "s2." + DigestUtils.md5Hex(body);

		// The element lists s1 and s2 as the file's chunks and is uploading s1, so the service
		// answers with the next chunk to send, s2.
		String next = chunkableUploadService.uploadChunkableFileForSync("acme", bluKryptElement(),
				new ByteArrayInputStream(body), syncElement(s1, s1, s2), false);
		assertEquals(s2, next);
		assertTrue(new File(syncFolder + "/chunk/" + s1).isFile());

		// With a backup id of "b7" the chunk is staged below a b7 folder, and since s2 is the last
		// chunk the answer is "-1".
		next = chunkableUploadService.uploadChunkableFileForSync(bluKryptElement(), new ByteArrayInputStream(body),
				syncElement(s2, s2), null, "b7");
		assertEquals("-1", next);
		assertTrue(new File(syncFolder + "/b7/chunk/" + s2).isFile());

		// Cancelling s1 deletes the chunk that was staged for it.
		assertTrue(chunkableUploadService.cancelSyncFileUpload("acme", bluKryptElement(), syncElement(s1), null));
		assertFalse(new File(syncFolder + "/chunk/" + s1).exists());
	}

	@Test
	public void portalUploadIsSplitIntoChunksOfTheUsersSyncSize() {
		// the seed's sync policy of alice sets 64 KiB chunks
		byte[] body = new byte[64 * 1024 + 10];
		// The first 64 KiB stay zero and the last 10 bytes are 7, so the two chunks have different
		// MD5s.
		Arrays.fill(body, 64 * 1024, body.length, (byte) 7);

		List<String> chunks = chunkableUploadService.uploadChunkableFileForSyncPortal("acme", bluKryptElement(),
				new ByteArrayInputStream(body), syncElement("portal.bin"), true, null);

		// A body of 65546 bytes becomes a 65536-byte chunk and a 10-byte chunk, each named by the
		// MD5 hex of its bytes, in order.
		assertEquals(Arrays.asList(DigestUtils.md5Hex(Arrays.copyOf(body, 64 * 1024)),
				DigestUtils.md5Hex(Arrays.copyOfRange(body, 64 * 1024, body.length))), chunks);
		File chunkFolder = new File(PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath("acme") + "device-1/chunk");
		// The 10-byte tail chunk is staged under its MD5 name in the device's chunk folder.
		assertTrue(new File(chunkFolder, chunks.get(1)).isFile());
	}
}
