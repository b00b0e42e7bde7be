package com.pg.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChunkableUploadServiceImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ChunkableUploadServiceImpl service = new ChunkableUploadServiceImpl();

	private File tempChunks;

	@Before
	public void setUp() {
		tempChunks = new File(folder.getRoot(), "tempchunk");
		PCHelperConstant.setPropertyFileValueMntTempChunkPath(tempChunks.getPath() + "/");
	}

	private ChunkFileElement element(String fileName, String... chunks) {
		ChunkFileElement element = new ChunkFileElement();
		element.setFileName(fileName);
		element.setDeviceUUID("device-1");
		element.setFileCompletePath("C:\\docs\\report.pdf");
		element.setFileChunks(new ArrayList<String>(Arrays.asList(chunks)));
		return element;
	}

	@Test
	public void stagesChunkUnderItsMd5AndNamesTheNextMissingChunk() {
		byte[] body = "first chunk".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(body);
		ChunkFileElement element = element("part1." + md5, "part1." + md5, "part2.abc");

		String next = service.uploadChunkableFileToBackUp("cloud", new ByteArrayInputStream(body), element,
				body.length, "Windows", "C:\\docs\\report.pdf", null);

		assertEquals("part2.abc", next);
		assertTrue(new File(tempChunks, "device-1/part1." + md5).isFile());
		assertEquals("/C/docs/report.pdf", element.getFileCompletePath());
	}

	@Test
	public void lastChunkAnswersMinusOne() {
		byte[] body = "only chunk".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(body);

		String next = service.uploadChunkableFileToBackUp("cloud", new ByteArrayInputStream(body),
				element(md5, md5), body.length, "Windows", "C:\\a.txt", null);

		assertEquals("-1", next);
		assertTrue(new File(tempChunks, "device-1/" + md5).isFile());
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
		assertFalse(new File(tempChunks, "escaped").exists());
		assertFalse(new File(folder.getRoot(), "escaped").exists());
	}
}
