package com.pg.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pg.GatewayTestSupport;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;

import standin.SharePointStandIn;

/**
 * OneDrive for Business uploads against the SharePoint stand-in. The token refresh at Microsoft's
 * sign-in fails here at the network, so every test takes a path that does not need it, or one where
 * its failure ends the call.
 */
public class OneDriveUploadTest extends GatewayTestSupport {

	private static final String TOKEN = "odb-token";

	private static final String LOGIN = "i:0#.f|membership|pg@example.com";

	/** alice's OneDrive folder: her email with non-alphanumerics as "_", then the default "PB". */
	private static final String LIBRARY = "/personal/alice_example_com/Documents/PB";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private CloudSupportService cloudSupportService;

	@Autowired
	private Office365UploadService office365UploadService;

	@Autowired
	private UtilService utilService;

	private SharePointStandIn sharePoint;

	@Before
	public void startSharePoint() throws Exception {
		sharePoint = new SharePointStandIn("localhost", 0);
		sharePoint.setAccount(TOKEN, LOGIN);
	}

	@After
	public void stopSharePoint() {
		sharePoint.stop();
	}

	/** Makes alice's backup policy name OneDrive and stores the cloud's service account token. */
	private void useOneDrive(String accessToken) {
		mongoTemplate.getCollection("userBackupPolicyMapping").updateOne(new Document("user.userName", "alice"),
				new Document("$set", new Document("backupPolicy.cloudCredentials.cloudName", "oneDrive")));
		mongoTemplate.getCollection("pciAuthorizationTokens").insertOne(new Document("serviceAccount", true)
				.append("userId", "65a000000000000000000001").append("accessToken", accessToken)
				.append("sharePointUrl", "http://localhost:" + sharePoint.port())
				.append("cloudStorageType", new Document("name", "ONEDRIVE")));
	}

	private File file(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private PciAuthorizationTokenElement token() {
		mongoTemplate.getCollection("cloud").updateOne(new Document("cloudId", 1),
				new Document("$set", new Document("odbFolderName", "PB")));
		PciAuthorizationTokenElement token = new PciAuthorizationTokenElement();
		token.setAccessToken(TOKEN);
		token.setSharePointUrl("http://localhost:" + sharePoint.port());
		token.setAccountId("alice@example.com");
		token.setUserName("alice");
		return token;
	}

	@Test(timeout = 60000)
	public void uploadToCloudStoresTheFileInFolderOneOfTheUsersOneDrive() throws Exception {
		useOneDrive(TOKEN);

		FileStatusElement status = cloudSupportService.uploadToCloud(utilService.getCloud(1), "alice",
				file("chunk-1", "first chunk"), "alice", false, null, null, null);

		assertTrue(status.isUploadStatus());
		assertEquals("1", status.getCloudStoragePath());
		// The remote name is the Base64 MD5 of the local name, without padding and with "/" as "_"
		String name = Base64.encodeBase64String(DigestUtils.md5("chunk-1")).substring(0, 22).replace('/', '_');
		assertArrayEquals("first chunk".getBytes(StandardCharsets.UTF_8), sharePoint.files(LIBRARY + "/1").get(name));
		// The service account's login name was missing, so it was read from SharePoint and stored
		assertEquals(LOGIN, mongoTemplate.getCollection("pciAuthorizationTokens").find().first()
				.getString("serviceUserAcctLoginName"));
	}

	@Test(timeout = 60000)
	public void tokenThatSharePointRefusesFailsTheUpload() throws Exception {
		useOneDrive("expired-token");

		FileStatusElement status = cloudSupportService.uploadToCloud(utilService.getCloud(1), "alice",
				file("chunk-1", "first chunk"), "alice", false, null, null, null);

		assertFalse(status.isUploadStatus());
		assertNull(sharePoint.files(LIBRARY + "/1"));
	}

	@Test
	public void threadSizeIsTheThreadLimitSetting() {
		assertEquals(4, office365UploadService.getThreadSize("acme"));
	}

	@Test(timeout = 60000)
	public void tokenRefreshFailsAtTheNetwork() {
		assertNull(office365UploadService.getAccessToken(token()));
	}

	@Test(timeout = 60000)
	public void uploadFileCreatesTheUsersFolderAndStoresTheFileInTheLibrary() throws Exception {
		assertTrue(office365UploadService.uploadFile(file("whole", "whole file"), token()));

		assertNotNull(sharePoint.files(LIBRARY + "/alice"));
		// uploadFile writes into the library itself, not the user's folder, under the encoded name
		String name = Base64.encodeBase64String(DigestUtils.md5("whole")).substring(0, 22).replace('/', '_');
		assertArrayEquals("whole file".getBytes(StandardCharsets.UTF_8), sharePoint.files(LIBRARY).get(name));
	}

	@Test(timeout = 60000)
	public void countOfFilesInFolderCountsWhatWasUploadedAndZeroForAMissingFolder() throws Exception {
		PciAuthorizationTokenElement token = token();
		office365UploadService.uploadFileToODB(TOKEN, token, file("a", "a"), "2");
		office365UploadService.uploadFileToODB(TOKEN, token, file("b", "b"), "2");

		assertEquals(2, office365UploadService.getCountOfFilesInFolder(token, "2"));
		assertEquals(0, office365UploadService.getCountOfFilesInFolder(token, "3"));
	}
}
