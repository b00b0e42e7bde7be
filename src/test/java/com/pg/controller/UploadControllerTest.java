/*
 * Drives the gateway's upload, delete, restart-id and ping endpoints through MockMvc over the full
 * Spring context, then checks the results in MongoDB and in the staging folders on disk.
 * Single-file and chunk uploads use the multipart form that upload builds. Batch and re-backup
 * uploads post a body that stream assembles from part maps. The superclass reseeds the database
 * before setUpMvc runs, so every test starts from the same seed with device-1 uploading as alice
 * of cloud acme.
 */
package com.pg.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pg.GatewayTestSupport;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class UploadControllerTest extends GatewayTestSupport {

	/**
	 * Twenty-four hex digits, so new ObjectId(BATCH) parses. Every part sends it as backupBatchId,
	 * uploadFolder(BATCH) finds that batch's folder, and the BackupLog is read back under this id.
	 */
	private static final String BATCH = "65b000000000000000000001";

	@Autowired
	private WebApplicationContext context;

	private MockMvc mvc;

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// Clears MemoryStore's deviceUUIDMapInMemstore entry so that device state left by an
		// earlier test cannot count against this one.
		MemoryStore.delete("deviceUUIDMapInMemstore");
	}

	/**
	 * Every single-file or chunk request shares this form: device-1, alice, acme, and gw1 as both
	 * the current and the previous gateway. file-name is the last path segment, so /docs/a.txt
	 * sends a.txt. The cast is needed because param returns the plain request builder type.
	 */
	private static MockMultipartHttpServletRequestBuilder upload(String url, byte[] body, String path, long size,
			String md5) {
		return (MockMultipartHttpServletRequestBuilder) multipart(url).file(new MockMultipartFile("file", body))
				.param("deviceUUID", "device-1").param("cloudName", "acme").param("userName", "alice")
				.param("gatewayName", "gw1").param("prevGatewayName", "gw1").param("file-name", new File(path).getName())
				.param("file-path", path).param("file-size", String.valueOf(size)).param("fileMD5", md5)
				.param("modified", "1700000000000").param("osType", "Linux").param("is-exists", "true")
				.param("is-folder", "false").param("is-base-folder", "false");
	}

	/**
	 * Returns the cloud's default upload path, then device-1, then the batch id when one is given,
	 * then chunk; single-file and chunk uploads send no batch id and pass null.
	 */
	private File uploadFolder(String batch) {
		return new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath("acme") + "device-1"
				+ (batch == null ? "" : "/" + batch) + "/chunk");
	}

	private long backups() {
		return mongoTemplate.count(query(where("userName").is("alice")), BackupFile.class);
	}

	@Test
	public void pingAnswers200() throws Exception {
		mvc.perform(get("/ping/")).andExpect(status().isOk());
	}

	@Test
	public void wholeFileIsStagedAndRecordedOnceAndDedupReusesItsChunks() throws Exception {
		byte[] body = "whole file".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(body);
		// Both identical uploads answer 200; only the record count below shows that the second one
		// was not stored again.
		mvc.perform(upload("/upload/file/", body, "/docs/a.txt", body.length, md5)).andExpect(status().isOk());
		mvc.perform(upload("/upload/file/", body, "/docs/a.txt", body.length, md5)).andExpect(status().isOk());

		// A whole file is staged under its md5 as the file name, in the folder level that has no
		// batch.
		assertTrue(new File(uploadFolder(null), md5).isFile());
		assertEquals("the same file again is ALREADY_EXISTS", 1, backups());
		FileInfo first = mongoTemplate.findOne(query(where("filePath").is("/docs/a.txt")), FileInfo.class);
		assertEquals(Arrays.asList(md5), first.getChunkFiles());

		// An empty body with dedupifiedBackupId naming the first record sends no content. The copy
		// must still get its own record, pointing back at the first and reusing its chunk list.
		mvc.perform(upload("/upload/file/", new byte[0], "/docs/copy.txt", body.length, md5)
				.param("dedupifiedBackupId", first.getId())).andExpect(status().isOk());
		FileInfo copy = mongoTemplate.findOne(query(where("filePath").is("/docs/copy.txt")), FileInfo.class);
		assertEquals(first.getId(), copy.getDedupBackupId());
		assertEquals(first.getChunkFiles(), copy.getChunkFiles());
		assertEquals(2, backups());
	}

	@Test
	public void fullStorageAnswers449ForTheUserAnd507ForTheMachine() throws Exception {
		byte[] body = "x".getBytes(StandardCharsets.UTF_8);
		// 0.0001 MB is roughly 100 bytes however a megabyte is counted, far below the 20480 bytes
		// the next request declares.
		mongoTemplate.getCollection("user").updateOne(new Document("userName", "alice"),
				new Document("$set", new Document("storageLimitInMb", 0.0001)));
		// The 449 case runs under Locale.GERMANY, whose number formats use a decimal comma, so the
		// quota path is exercised away from the default locale. The finally block restores the
		// locale because setDefault is JVM-wide.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			mvc.perform(upload("/upload/file/", body, "/docs/x", 20480, DigestUtils.md5Hex(body)))
					.andExpect(status().is(449));
		} finally {
			Locale.setDefault(locale);
		}
		// Long.MAX_VALUE / 2 is 4611686018427387903 bytes, about 4 EiB, which no disk holds. 507
		// is expected even though alice's tiny limit still applies.
		mvc.perform(upload("/upload/file/", body, "/docs/x", Long.MAX_VALUE / 2, DigestUtils.md5Hex(body)))
				.andExpect(status().is(507));
		assertEquals(0, backups());
	}

	@Test
	public void aBackupThatCannotBeRecordedAnswers500ForAWholeFileAndALastChunk() throws Exception {
		byte[] body = "no time".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(body);
		// Removing modified leaves the backup without a modification time, and recording it is
		// expected to fail with 500.
		mvc.perform(upload("/upload/file/", body, "/docs/t.txt", body.length, md5).with(request -> {
			request.removeParameter("modified");
			return request;
		})).andExpect(status().is(500));
		// fileChunkNames lists only the chunk being sent, so that chunk is also the last one, and
		// recording is attempted there and fails the same way.
		mvc.perform(upload("/upload/file/chunks/", body, "/docs/t.bin", body.length, "t-md5")
				.param("fileSize", String.valueOf(body.length)).param("fileChunkNames", "t." + md5)
				.param("fileName", "t." + md5).param("fileCompletePath", "/docs/t.bin").with(request -> {
					request.removeParameter("modified");
					return request;
				})).andExpect(status().is(500));
		assertEquals(0, backups());
	}

	@Test
	public void chunksNameTheNextChunkAndTheLastRecordsTheBackup() throws Exception {
		byte[] c1 = "chunk one".getBytes(StandardCharsets.UTF_8);
		byte[] c2 = "chunk two".getBytes(StandardCharsets.UTF_8);
		String n1 = "c1." + DigestUtils.md5Hex(c1);
		String n2 = "c2." + DigestUtils.md5Hex(c2);
		// Each row holds the chunk bytes, the name sent and the nextChunk expected back: n2 after
		// n1, and -1 after n2. The declared 18 bytes are the 9 of chunk one plus the 9 of chunk
		// two.
		for (Object[] chunk : new Object[][] { { c1, n1, n2 }, { c2, n2, "-1" } }) {
			byte[] data = (byte[]) chunk[0];
			mvc.perform(upload("/upload/file/chunks/", data, "/docs/big.bin", 18, "big-md5")
					.param("fileSize", String.valueOf(data.length)).param("fileChunkNames", n1 + "," + n2)
					.param("fileName", (String) chunk[1]).param("fileCompletePath", "/docs/big.bin"))
					.andExpect(status().isOk()).andExpect(header().string("nextChunk", (String) chunk[2]));
		}
		FileInfo fileInfo = mongoTemplate.findOne(query(where("filePath").is("/docs/big.bin")), FileInfo.class);
		// Recorded names get the record's id appended. With id X, the list is n1.X then n2.X, in
		// fileChunkNames order.
		assertEquals(Arrays.asList(n1 + "." + fileInfo.getId(), n2 + "." + fileInfo.getId()), fileInfo.getChunkFiles());
		// The staged last chunk keeps its plain name, without the id suffix.
		assertTrue(new File(uploadFolder(null), n2).isFile());

		// a transfer resumed with a backup id skips the chunks already stored
		byte[] c3 = "chunk three".getBytes(StandardCharsets.UTF_8);
		String n3 = "c3." + DigestUtils.md5Hex(c3);
		// The declared 20 bytes are the 9 of chunk one plus the 11 of chunk three. Only n3 is
		// sent, so nextChunk -1 comes back straight after it.
		mvc.perform(upload("/upload/file/chunks/", c3, "/docs/mix.bin", 20, "mix-md5")
				.param("fileSize", String.valueOf(c3.length)).param("fileChunkNames", n1 + "," + n3)
				.param("fileName", n3).param("fileCompletePath", "/docs/mix.bin").param("backupId", fileInfo.getId()))
				.andExpect(status().isOk()).andExpect(header().string("nextChunk", "-1"));
		assertTrue(new File(uploadFolder(null), n3).isFile());
	}

	/**
	 * Writes an opening boundary line, then for each part one key: value line per header, a blank
	 * line, the body in Base64 and a boundary line; the final boundary carries two extra dashes.
	 * The map key "" holds the body and is skipped as a header. The blank line comes from the last
	 * header's CRLF followed by the CRLF written before the Base64.
	 */
	private static byte[] stream(Map<String, byte[]>... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("----PARABLUEOF\r\n".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < parts.length; i++) {
			for (Map.Entry<String, byte[]> header : parts[i].entrySet()) {
				if (!header.getKey().isEmpty()) {
					out.write((header.getKey() + ": " + new String(header.getValue(), StandardCharsets.UTF_8) + "\r\n")
							.getBytes(StandardCharsets.UTF_8));
				}
			}
			out.write(("\r\n" + Base64.getEncoder().encodeToString(parts[i].get(""))).getBytes(StandardCharsets.UTF_8));
			out.write((i < parts.length - 1 ? "\r\n----PARABLUEOF\r\n" : "\r\n----PARABLUEOF--\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	/**
	 * Common fields go first, then the extra pairs, in a LinkedHashMap that keeps this order. A
	 * repeated key replaces the common value in place, for example file-size 23 or gatewayName
	 * gw2. Extras must come in pairs, or pairs[i + 1] throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, byte[]> part(String device, String path, byte[] body, String... headers) {
		Map<String, byte[]> part = new LinkedHashMap<String, byte[]>();
		String[] common = { "deviceUUID", device, "backupBatchId", BATCH, "restartId", "3", "cloudName", "acme",
				"userName", "alice", "gatewayName", "gw1", "osType", "Linux", "modified", "1700000000000",
				"file-name", new File(path).getName(), "file-path", path, "file-size", String.valueOf(body.length),
				"fileMD5", DigestUtils.md5Hex(body) };
		for (String[] pairs : new String[][] { common, headers }) {
			for (int i = 0; i < pairs.length; i += 2) {
				part.put(pairs[i], pairs[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		part.put("", body);
		return part;
	}

	/**
	 * The suppression covers the generic varargs array created when stream is called with Map
	 * parts.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void batchRecordsEachFileWithItsOwnChunksAndUpdatesTheLog() throws Exception {
		byte[] note = "a normal file".getBytes(StandardCharsets.UTF_8);
		byte[] c1 = "first chunk".getBytes(StandardCharsets.UTF_8);
		byte[] c2 = "second chunk".getBytes(StandardCharsets.UTF_8);
		// The last part closes big.dat with an empty body; its file-size of 23 is the 11 bytes of
		// first chunk plus the 12 of second chunk.
		byte[] body = stream(part("device-1", "/docs/note.txt", note),
				part("device-1", "/docs/big.dat", c1, "isNormalFile", "false", "isAChunkFile", "true",
						"chunkFileName", "big1", "chunkFileMD5", DigestUtils.md5Hex(c1)),
				part("device-1", "/docs/big.dat", c2, "isNormalFile", "false", "isAChunkFile", "true",
						"chunkFileName", "big2", "chunkFileMD5", DigestUtils.md5Hex(c2)),
				part("device-1", "/docs/big.dat", new byte[0], "isNormalFile", "false", "isAChunkFile", "false",
						"file-size", "23"));

		mvc.perform(post("/upload/files/all").contentType("application/octet-stream").content(body))
				.andExpect(status().isOk());

		FileInfo noteInfo = mongoTemplate.findOne(query(where("filePath").is("/docs/note.txt")), FileInfo.class);
		assertEquals(Arrays.asList(DigestUtils.md5Hex(note)), noteInfo.getChunkFiles());
		FileInfo big = mongoTemplate.findOne(query(where("filePath").is("/docs/big.dat")), FileInfo.class);
		// Batch chunk names are chunkFileName, a dot and the chunk's md5, with no id suffix.
		assertEquals(Arrays.asList("big1." + DigestUtils.md5Hex(c1), "big2." + DigestUtils.md5Hex(c2)),
				big.getChunkFiles());
		assertTrue(new File(uploadFolder(BATCH), "big2." + DigestUtils.md5Hex(c2)).isFile());
		// The log counts 2 files (note.txt and big.dat, not the chunk parts) and totals 13 + 23 =
		// 36 bytes. It takes restartId 3 from the common headers.
		BackupLog log = mongoTemplate.findById(new ObjectId(BATCH), BackupLog.class);
		assertEquals(Integer.valueOf(3), log.getRestartId());
		assertEquals(2, log.getFileCount());
		assertEquals(note.length + 23, log.getTotalSize());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void overloadedGatewayAnswers502ToAnotherDevice() throws Exception {
		// With a limit of 1, the second device is refused. The finally block sets 20 back so that
		// later tests are not held to one device.
		PCHelperConstant.setPropertyFileValuePGOverLoadLimit("1");
		try {
			byte[] note = "n".getBytes(StandardCharsets.UTF_8);
			mvc.perform(post("/upload/files/all").content(stream(part("device-1", "/docs/n1", note))))
					.andExpect(status().isOk());
			mvc.perform(post("/upload/files/all").content(stream(part("device-2", "/docs/n2", note))))
					.andExpect(status().is(502));
			assertEquals(1, backups());
		} finally {
			PCHelperConstant.setPropertyFileValuePGOverLoadLimit("20");
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void reBackupStoresTheFileAgainAndLeavesTheQueue() throws Exception {
		String backupId = "65c000000000000000000001";
		// Seeds a reBackup entry and a backupFile on gw1 that share one id. The part sends that
		// backupId with gatewayName gw2, so the test can see the queue emptied, the chunks
		// replaced and the gateway changed.
		mongoTemplate.getCollection("reBackup").insertOne(new Document("_id", new ObjectId(backupId))
				.append("filePath", "/docs/again.txt").append("deviceUUID", "device-1"));
		mongoTemplate.getCollection("backupFile").insertOne(new Document("_id", new ObjectId(backupId))
				.append("filePath", "/docs/again.txt").append("gatewayName", "gw1"));
		byte[] body = "sent again".getBytes(StandardCharsets.UTF_8);

		mvc.perform(post("/upload/files/rebkp").content(stream(part("device-1", "/docs/again.txt", body,
				"backupId", backupId, "gatewayName", "gw2")))).andExpect(status().isOk());

		assertEquals(0, mongoTemplate.getCollection("reBackup").countDocuments());
		assertEquals(Arrays.asList(DigestUtils.md5Hex(body)),
				mongoTemplate.findById(backupId, FileInfo.class).getChunkFiles());
		assertEquals("gw2", mongoTemplate.findById(backupId, BackupFile.class).getGatewayName());

		// a file sent again in chunks, then its manifest naming them
		byte[] c1 = "again one".getBytes(StandardCharsets.UTF_8);
		byte[] c2 = "again two".getBytes(StandardCharsets.UTF_8);
		String n1 = "a1." + DigestUtils.md5Hex(c1);
		String n2 = "a2." + DigestUtils.md5Hex(c2);
		mvc.perform(post("/upload/files/rebkp").content(stream(
				part("device-1", "/docs/again.txt", c1, "isNormalFile", "false", "isAChunkFile", "true",
						"chunkFileName", n1, "chunkFileMD5", DigestUtils.md5Hex(c1)),
				part("device-1", "/docs/again.txt", c2, "isNormalFile", "false", "isAChunkFile", "true",
						"chunkFileName", n2, "chunkFileMD5", DigestUtils.md5Hex(c2)),
				part("device-1", "/docs/again.txt", (n1 + "," + n2).getBytes(StandardCharsets.UTF_8), "isNormalFile",
						"false", "isAChunkFile", "false", "fileChunkNames", n1 + "," + n2, "backupId", backupId))))
				.andExpect(status().isOk());
		// Unlike the single chunk endpoint, re-backup stores the names exactly as sent, with no id
		// suffix.
		assertEquals(Arrays.asList(n1, n2), mongoTemplate.findById(backupId, FileInfo.class).getChunkFiles());
		assertTrue(new File(uploadFolder(BATCH), n2).isFile());
	}

	@Test
	public void aReBackupCutShortLeavesOtherBatchesStagedFiles() throws Exception {
		File staged = new File(PCHelperConstant.getMntTempChunkPath() + "other-batch/in-progress");
		staged.getParentFile().mkdirs();
		assertTrue(staged.createNewFile());
		byte[] body = stream(part("device-1", "/docs/cut.txt", "cut short".getBytes(StandardCharsets.UTF_8)));

		// Cutting 30 bytes drops the 20-byte closing boundary line (CRLF, 16 characters, CRLF) and
		// the last 10 Base64 characters. Only the other batch's staged file is checked afterwards.
		mvc.perform(post("/upload/files/rebkp").content(Arrays.copyOf(body, body.length - 30)));

		assertTrue(staged.exists());
	}

	@Test
	public void deleteRemovesTheBackupAndAnswers400WithoutAKnownId() throws Exception {
		byte[] body = "to delete".getBytes(StandardCharsets.UTF_8);
		mvc.perform(upload("/upload/file/", body, "/docs/d.txt", body.length, DigestUtils.md5Hex(body)));
		String backupId = mongoTemplate.findOne(query(where("filePath").is("/docs/d.txt")), BackupFile.class).getId();

		mvc.perform(get("/delete/file").param("backupId", backupId)).andExpect(status().isOk());
		assertNull(mongoTemplate.findById(backupId, BackupFile.class));
		// Without a backupId, or with one that was already deleted, the endpoint answers 400.
		mvc.perform(get("/delete/file")).andExpect(status().isBadRequest());
		mvc.perform(get("/delete/file").param("backupId", backupId)).andExpect(status().isBadRequest());
	}

	@Test
	public void restartIdIsSetOnTheBackupLogAndFileTestReadsTheCloud() throws Exception {
		// This endpoint takes its values as request headers rather than parameters.
		mvc.perform(post("/update/restartid").header("restartId", "9").header("backupBatchId", BATCH)
				.header("cloudName", "acme").header("deviceUUID", "device-1")).andExpect(status().isOk());
		assertEquals(Integer.valueOf(9), mongoTemplate.findById(new ObjectId(BATCH), BackupLog.class).getRestartId());

		mvc.perform(post("/upload/filetest/")).andExpect(status().isOk());
		assertFalse(mongoTemplate.findAll(BackupLog.class).isEmpty());
	}
}
