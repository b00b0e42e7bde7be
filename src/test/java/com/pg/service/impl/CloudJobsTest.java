/*
 * Drives uploads through the Spring beans to the storage named in alice's seeded backup policy.
 * Depending on the test, that storage is the filesystem blob store under ROOT, a local storage
 * folder, an embedded FTP server for extra copies, or Google Drive, which fails at the network.
 * Tests that switch storage change the policy document in Mongo, and the FTP and jclouds settings
 * they change are restored in finally blocks. The later tests stage a file the way the upload
 * handlers do, push it with uploadAllFilesToCloud, and then check the blob, the stored chunk
 * records, the messages EBMS received and the chunk reference count. One of them also checks that
 * the count update retries after a concurrent change.
 */
package com.pg.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.google.common.util.concurrent.RateLimiter;
import com.pg.GatewayTestSupport;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.BackupService;
import com.pg.service.CloudSupportService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.zallavia.pcbd.dao.ExternalStorageBackupFileDao;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.bson.Document;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pushing files to the storage of the user's policy, through the program's own beans.
 */
public class CloudJobsTest extends GatewayTestSupport {

	@Autowired
	private CloudSupportService cloudSupportService;

	@Autowired
	private UploadService uploadService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private UtilService utilService;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	private Cloud cloud;

	/**
	 * The filesystem blob store puts each container in its own folder here, so a blob in container
	 * "alice" is stored as blobstore/alice/<name>.
	 */
	private final File blobs = new File(ROOT.toFile(), "blobstore");

	@Before
	public void setUpCloud() {
		// Cloud 1 is the cloud record provided by the seed data.
		cloud = utilService.getCloud(1);
	}

	private File file(String name, int size) throws Exception {
		// Each file gets its own temp directory, so tests can reuse a file name without colliding.
		File file = new File(Files.createTempDirectory(ROOT, "in").toFile(), name);
		byte[] data = new byte[size];
		// Every byte is the name's length, for example 9 for "small.bin", so the content depends
		// only on the name.
		Arrays.fill(data, (byte) name.length());
		Files.write(file.toPath(), data);
		return file;
	}

	private void setBackupCredentials(String field, Object value) {
		// Only alice's mapping is changed; field is a dotted path below
		// backupPolicy.cloudCredentials, for example "cloudName".
		mongoTemplate.getCollection("userBackupPolicyMapping").updateOne(new Document("user.userName", "alice"),
				new Document("$set", new Document("backupPolicy.cloudCredentials." + field, value)));
	}

	private FileStatusElement upload(File file, RateLimiter rateLimiter) {
		// A null storage path leaves the choice of remote folder to the service;
		// uploadToLocalStorage passes "1/7" in this position to pick the folder itself.
		return cloudSupportService.uploadToCloud(cloud, "alice", file, "alice", false, null, rateLimiter, null);
	}

	@Test
	public void policyBlobStoreTakesSmallAndLargeFilesWithARateLimiter() throws Exception {
		for (File file : new File[] { file("small.bin", 100), file("large.bin", 5000) }) {
			// The limiter allows 1000 permits a second, so a 100-byte file and a 5000-byte file
			// both pass through it.
			FileStatusElement status = upload(file, RateLimiter.create(1000));
			assertTrue(file.getName(), status.isUploadStatus());
			// The credential name reported back is the one configured in the seeded policy for the
			// blob store.
			assertEquals("local-blobs", status.getCloudCredentialName());
			assertTrue(new File(blobs, "alice/" + file.getName()).isFile());
		}
	}

	@Test
	public void localStorageMovesToTheNextFolderWhenOneHolds4000Entries() throws Exception {
		// The nanoTime suffix gives each run its own local storage folder.
		File local = new File(ROOT.toFile(), "local-" + System.nanoTime());
		setBackupCredentials("cloudName", "localStorage");
		setBackupCredentials("endPointUrl", local.getPath());
		// jclouds ranks the JVM's basedir above the one the local storage branch sets per call
		String basedir = System.clearProperty("jclouds.filesystem.basedir");
		try {
			uploadToLocalStorage(local);
		} finally {
			// Puts the JVM-wide basedir back so the filesystem blob store used by other tests
			// keeps writing under ROOT.
			System.setProperty("jclouds.filesystem.basedir", basedir);
		}
	}

	private void uploadToLocalStorage(File local) throws Exception {
		FileStatusElement first = upload(file("one.bin", 10), null);
		assertTrue(first.isUploadStatus());
		// The first upload for a user goes into folder "1" under backup/<user>.
		assertEquals("1", first.getCloudStoragePath());
		assertTrue(new File(local, "backup/alice/1/one.bin").isFile());

		// Fills folder 1 with 4000 empty entries, which is the number at which, as the next
		// assertion shows, the service moves on to the next folder.
		for (int i = 0; i < 4000; i++) {
			new File(local, "backup/alice/1/f" + i).createNewFile();
		}
		// Records a backup whose chunk lives in folder "1", so the service has a stored path for
		// alice when it picks the folder for the next upload.
		mongoTemplate.getCollection("backupFile").insertOne(new Document("userName", "alice").append("chunkFiles",
				Collections.singletonList(new Document("cloudStoragePath", "1").append("uploadedTimeStamp", 1L))));
		FileStatusElement next = upload(file("two.bin", 10), null);
		// Folder 1 is full, so the upload goes into folder "2".
		assertEquals("2", next.getCloudStoragePath());
		assertTrue(new File(local, "backup/alice/2/two.bin").isFile());

		// An explicit storage path is used as given, even below the full folder 1, and is reported
		// back unchanged.
		FileStatusElement nested = cloudSupportService.uploadToCloud(cloud, "alice", file("three.bin", 10), "alice",
				false, "1/7", null, null);
		assertEquals("1/7", nested.getCloudStoragePath());
		assertTrue(new File(local, "backup/alice/1/7/three.bin").isFile());
	}

	@Test
	public void ftpSettingAddsACopyOnTheFtpServer() throws Exception {
		File ftpHome = new File(ROOT.toFile(), "ftp");
		// The sync upload folder must exist under the FTP user's home before the copy is stored
		// there.
		new File(ftpHome, PCHelperConstant.getPropertyFileValueSyncUploadPath()).mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("pg");
		user.setPassword("pg");
		user.setHomeDirectory(ftpHome.getPath());
		// Without write permission the FTP server would refuse the store, and the upload would
		// fail.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		// These static settings turn on the extra FTP copy for every upload until they are reset
		// in the finally block.
		PCHelperConstant.setPropertyFileValueSyncFTPEnabled("true");
		PCHelperConstant.setPropertyFileValueSyncFTPHost("localhost");
		PCHelperConstant.setPropertyFileValueSyncFTPHostUser("pg");
		PCHelperConstant.setPropertyFileValueSyncFTPHostPWD("pg");
		try {
			assertTrue(upload(file("copy.bin", 10), null).isUploadStatus());
			assertTrue(new File(ftpHome, PCHelperConstant.getPropertyFileValueSyncUploadPath() + "copy.bin").isFile());

			PCHelperConstant.setPropertyFileValueSyncFTPHostPWD("wrong");
			// A failed FTP login fails the whole upload, not just the copy.
			assertFalse(upload(file("refused.bin", 10), null).isUploadStatus());
		} finally {
			PCHelperConstant.setPropertyFileValueSyncFTPHostPWD("pg");
			PCHelperConstant.setPropertyFileValueSyncFTPEnabled("false");
			server.stop();
		}
	}

	@Test
	public void googleDriveIsCalledAndFailsHereAtTheNetwork() throws Exception {
		setBackupCredentials("cloudName", "googleDrive");
		// A per-user token rather than a service account token; its refresh needs the network and
		// fails in this test.
		mongoTemplate.getCollection("pciAuthorizationTokens").insertOne(new Document("serviceAccount", false)
				.append("userId", "65a000000000000000000001").append("accessToken", "gd-token")
				.append("refreshToken", "gd-refresh").append("cloudStorageType", new Document("name", "GOOGLEDRIVE")));

		assertFalse(upload(file("gd.bin", 10), null).isUploadStatus());
	}

	@Test
	public void providerUploadsAndTheDeletesRemoveBlobs() throws Exception {
		File file = file("blob.bin", 10);
		// This overload takes the provider, identity, credential, an empty endpoint, the container
		// name, the file, an empty string and a flag, and returns whether the upload succeeded.
		assertTrue(cloudSupportService.uploadToCloud("filesystem", "pg", "pg", "", "My Box", file, "", false));
		// The container name is lowercased and its space becomes a hyphen: "My Box" becomes
		// "my-box".
		assertTrue(new File(blobs, "my-box/blob.bin").isFile());
		assertTrue(cloudSupportService.uploadToCloud("filesystem", "pg", "pg", "", "Ab", file, "", false));
		// A name as short as "Ab" is lowercased and has a fixed suffix added after a hyphen.
		assertTrue(new File(blobs, "ab-zallavia/blob.bin").isFile());

		assertTrue(cloudSupportService.uploadToCloud("filesystem", "pg", "pg", "", "alice", file, "", false));
		// The blob is removed from alice's container by its name.
		assertTrue(cloudSupportService.deleteFromCloud(cloud, "alice", "blob.bin", "alice", false));
		assertFalse(new File(blobs, "alice/blob.bin").exists());

		// A chunk blob's name is the chunk file name, a dot, then the backup id, here "c3" and
		// "42".
		File chunk = file("c3.42", 10);
		// With the last flag set to true, the blob goes into the fixed container that deleteFile
		// later clears.
		cloudSupportService.uploadToCloud("filesystem", "pg", "pg", "", "zallavia", chunk, "", true);
		BackupFile syncFile = new BackupFile();
		syncFile.setId("42");
		syncFile.setUserName("alice");
		ChunkFile chunkFile = new ChunkFile();
		chunkFile.setFileName("c3");
		syncFile.setChunkFiles(Collections.singletonList(chunkFile));
		// deleteFile builds the blob name from each chunk file name and the backup id, "c3" + "."
		// + "42", and removes it from that container.
		cloudSupportService.deleteFile(cloud, syncFile);
		assertFalse(new File(blobs, "zallavia/c3.42").exists());
	}

	/** Records a backup of the content the way the upload handlers do and stages its chunk. */
	private FileInfo stage(String path, byte[] content) throws Exception {
		BackupElement element = new BackupElement();
		element.setFileCompletePath(path);
		element.setFileName(new File(path).getName());
		// Adding the path to the content hash gives one.txt and two.txt different file checksums
		// while their single chunk keeps the same MD5.
		element.setMd5Checksum(DigestUtils.md5Hex(content) + path);
		element.setSize((long) content.length);
		// Creates the backup record and returns its id, which also becomes the FileInfo id.
		String backupId = backupService.uploadExternalFileToBackUp(1, "acme", element, 3,
				utilService.getDeviceForUUID(1, "device-1"), false, null, false);
		String md5 = DigestUtils.md5Hex(content);
		// The chunk is staged under the tenant's default upload path, in device-1/chunk, named by
		// its MD5 hex.
		File staged = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath("acme") + "device-1/chunk/" + md5);
		staged.getParentFile().mkdirs();
		Files.write(staged.toPath(), content);
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(backupId);
		fileInfo.setFilePath(path);
		fileInfo.setDeviceUUID("device-1");
		fileInfo.setUserName("alice");
		fileInfo.getChunkFiles().add(md5);
		// The saved FileInfo is the work item; after a successful upload it is no longer found in
		// its collection.
		uploadService.saveFileInfo("acme", "alice", "gw1", fileInfo);
		return fileInfo;
	}

	@Test
	public void uploadAllFilesToCloudPushesCountsAndRecordsTheChunks() throws Exception {
		byte[] content = "content kept twice".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(content);
		FileInfo first = stage("/docs/one.txt", content);

		assertTrue(uploadService.uploadAllFilesToCloud("acme", first, cloud, RateLimiter.create(1000)));

		// The blob name is the chunk MD5, a dot, then the backup id.
		assertTrue(new File(blobs, "alice/" + md5 + "." + first.getId()).isFile());
		assertEquals(md5, mongoTemplate.findById(first.getId(), BackupFile.class).getChunkFiles().get(0).getMd5());
		assertNull(mongoTemplate.findById(first.getId(), FileInfo.class));
		// The backup file record is sent to the main server on its save path, tagged with the user
		// and the backup id.
		assertTrue(EBMS.received().get(0).startsWith("/paracloud/cloud/acme/save/backupfile/user/alice/"));
		assertTrue(EBMS.received().get(0).contains(first.getId()));

		FileInfo second = stage("/docs/two.txt", content);
		// The same content uploaded for a second path points at the same chunk, so no rate limiter
		// is needed and the count rises instead of storing a second chunk record.
		assertTrue(uploadService.uploadAllFilesToCloud("acme", second, cloud, null));
		ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5, null, "alice", true);
		// Two backups now share this chunk: one from one.txt and one from two.txt.
		assertEquals(2, chunkDetail.getRefCount());
	}

	@Test
	public void failedUploadMovesTheFileInfoToTheReBackupQueue() throws Exception {
		// Removing the policy leaves alice without storage, so the upload has to fail.
		mongoTemplate.getCollection("userBackupPolicyMapping").updateOne(new Document("user.userName", "alice"),
				new Document("$unset", new Document("backupPolicy", "")));
		FileInfo fileInfo = stage("/docs/lost.txt", "no storage".getBytes(StandardCharsets.UTF_8));

		assertFalse(uploadService.uploadAllFilesToCloud("acme", fileInfo, cloud, null));

		// A failed upload moves the FileInfo into the reBackup collection rather than dropping it.
		assertNotNull(mongoTemplate.findOne(query(where("id").is(fileInfo.getId())), FileInfo.class, "reBackup"));
		assertNull(mongoTemplate.findById(fileInfo.getId(), FileInfo.class));
		// Nothing reaches the main server for a backup that was not uploaded.
		assertTrue(EBMS.received().isEmpty());
	}

	@Test
	public void refCountUpdateRetriesOnAConcurrentChange() {
		ChunkDetail existing = new ChunkDetail();
		existing.setMd5("m1");
		existing.setUserName("alice");
		existing.setRefCount(1);
		externalStorageBackupFileDao.saveChunkDetail(1, existing);
		// another thread raises the count between this update's read and its save, and again during the retry
		ExternalStorageBackupFileDao racing = (ExternalStorageBackupFileDao) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ExternalStorageBackupFileDao.class },
				(proxy, method, args) -> {
					// The count about to be saved, or 0 for any other method, so only the saves of
					// 2 and 6 trigger a competing write.
					int saving = "saveChunkDetail".equals(method.getName()) ? ((ChunkDetail) args[1]).getRefCount() : 0;
					if (saving == 2 || saving == 6) {
						ChunkDetail other = externalStorageBackupFileDao.getChunkDetailForMd5(1, "m1", null, "alice", true);
						other.setRefCount(saving + 3);
						externalStorageBackupFileDao.saveChunkDetail(1, other);
					}
					try {
						// Unwraps the reflective wrapper so the caller sees the DAO's own
						// exception, which is what makes the update retry.
						return method.invoke(externalStorageBackupFileDao, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw e.getCause();
					}
				});
		// This ChunkFile comes from the pcbd domain package, not com.pg.domain, so it is written
		// with its full name.
		com.zallavia.pcbd.domain.ChunkFile chunk = new com.zallavia.pcbd.domain.ChunkFile();
		chunk.setMd5("m1");
		// The chunk's file name is its MD5, a dot, then the backup id "b1" passed below.
		chunk.setFileName("m1.b1");

		((BaseUploadService) uploadService).updateRefChunks(Collections.singletonList(chunk), "b1", racing, "alice",
				null, "alice", false);

		assertEquals(10, externalStorageBackupFileDao.getChunkDetailForMd5(1, "m1", null, "alice", true).getRefCount());
	}
}
