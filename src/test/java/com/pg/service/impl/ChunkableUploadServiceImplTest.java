/*
 * Exercises chunk staging in ChunkableUploadServiceImpl without Spring, so the service is
 * constructed directly. Each test points the static temp chunk setting at a fresh TemporaryFolder
 * and puts the old value back afterwards. The tests cover three cases: a chunk name holding a path
 * is refused with status 500 and nothing is written; a staged name ends in the MD5 hex of its
 * bytes unless the upload comes from the portal; and a cancel that cannot be carried out returns
 * false.
 */
package com.pg.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChunkableUploadServiceImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ChunkableUploadServiceImpl service = new ChunkableUploadServiceImpl();

	private File tempChunks;

	private String previousTempChunkPath;

	@Before
	public void setUp() {
		tempChunks = new File(folder.getRoot(), "tempchunk");
		previousTempChunkPath = PCHelperConstant.getMntTempChunkPath();
		// The trailing "/" is needed because the service builds paths by appending to this
		// setting.
		PCHelperConstant.setPropertyFileValueMntTempChunkPath(tempChunks.getPath() + "/");
	}

	@After
	public void restoreSetting() {
		// The setting is static and shared by the whole test run, so leaving the temporary path in
		// place would break later tests once the folder is deleted.
		PCHelperConstant.setPropertyFileValueMntTempChunkPath(previousTempChunkPath);
	}

	private ChunkFileElement element(String fileName, String... chunks) {
		ChunkFileElement element = new ChunkFileElement();
		element.setFileName(fileName);
		element.setDeviceUUID("device-1");
		element.setFileCompletePath("C:\\docs\\report.pdf");
		// The list is copied into an ArrayList so the service can change it; the fixed-size list
		// from Arrays.asList would throw on add or remove.
		element.setFileChunks(new ArrayList<String>(Arrays.asList(chunks)));
		return element;
	}

	@Test
	public void rejectsChunkNameThatClimbsOutOfItsFolder() {
		try {
			service.uploadChunkableFileToBackUp("cloud", new ByteArrayInputStream(new byte[] { 1 }),
					element("../escaped", "x"), 1, "Windows", "C:\\a.txt", false, null);
			fail("a name with a path must be refused");
		} catch (ParacloudBackupException e) {
			assertEquals(500, e.getStatusCode());
		}
		// Checks both the chunk folder and its parent, since "../escaped" would land in the parent
		// if the name were not checked.
		assertFalse(new File(tempChunks, "escaped").exists());
		assertFalse(new File(folder.getRoot(), "escaped").exists());
	}

	@Test
	public void stagedNameEndsWithTheChecksumAndAPortalUploadKeepsItsName() {
		byte[] data = { 1, 2, 3 };
		String md5 = DigestUtils.md5Hex(data);
		ChunkFileElement archive = element("logs.tar.gz", "logs.tar.gz");
		service.uploadChunkableFileToBackUp("cloud", new ByteArrayInputStream(data), archive, 3, "Windows",
				"C:\\logs.tar.gz", false, null);
		// The last extension is swapped for the MD5 hex of the bytes {1, 2, 3}: "logs.tar.gz"
		// becomes "logs.tar." plus that checksum. The element passed in is updated in place.
		assertEquals("logs.tar." + md5, archive.getFileName());
		assertTrue(new File(tempChunks, "device-1/logs.tar." + md5).isFile());

		// The same bytes with the portal flag set to true are staged under the name as given.
		service.uploadChunkableFileToBackUp("cloud", new ByteArrayInputStream(data), element("portal.bin", "x"), 3,
				"Windows", "C:\\portal.bin", true, null);
		assertTrue(new File(tempChunks, "device-1/portal.bin").isFile());
	}

	@Test
	public void cancelThatFailsIsNotReportedAsDone() {
		// A BluKryptElement with nothing set carries no cloud or user details, so the cancel
		// cannot succeed and must not return true.
		assertFalse(service.cancelSyncFileUpload("cloud", new BluKryptElement(), element("a.bin", "a.bin"), null));
	}
}
