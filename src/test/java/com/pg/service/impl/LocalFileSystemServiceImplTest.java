/*
 * Checks writeFilesToLocalFS against an SMB share. EBMS is set to report the share and its login,
 * and each test starts from a share whose top folder has been removed. A normal user name puts the
 * file in a folder of that name with its own name and content unchanged; a user name holding a
 * path puts nothing on the share.
 */
package com.pg.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pg.GatewayTestSupport;
import com.pg.service.LocalFileSystemService;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;

/** Runs against Samba on 127.0.0.1:445 (share pgshare, user pg), started by .ci/services.sh. */
public class LocalFileSystemServiceImplTest extends GatewayTestSupport {

	private static final String SHARE = "smb://127.0.0.1/pgshare";

	/**
	 * The domain is empty and the user and password are "pg", the same login EBMS gives the
	 * service.
	 */
	private static final NtlmPasswordAuthentication AUTH = new NtlmPasswordAuthentication("", "pg", "pg");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private LocalFileSystemService localFileSystemService;

	private File file;

	@Before
	public void setUp() throws Exception {
		// The service looks up the share details through EBMS, so this decides where it writes and
		// how it logs in.
		EBMS.setLocalFsDetails(SHARE, "pg", "pg");
		SmbFile written = new SmbFile(SHARE + "/Zallavia/", AUTH);
		if (written.exists()) {
			// Removes the folder left by earlier runs, so the second test can tell whether
			// anything at all was created.
			written.delete();
		}
		file = folder.newFile("chunk.1");
		Files.write(file.toPath(), "data".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void writesFileToUserFolderOnShare() throws Exception {
		localFileSystemService.writeFilesToLocalFS("acme", file, "alice");

		// The file lands in a folder named after the user below the top folder and keeps its own
		// name, "chunk.1".
		try (InputStream in = new SmbFile(SHARE + "/Zallavia/alice/chunk.1", AUTH).getInputStream()) {
			assertEquals("data", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void userNameWithSlashWritesNothing() throws Exception {
		// A user name with "/" and ".." could point outside alice's folder, so nothing is written.
		localFileSystemService.writeFilesToLocalFS("acme", file, "alice/../bob");

		// Not even the top folder exists, so the service refused before creating any folder.
		assertFalse(new SmbFile(SHARE + "/Zallavia/", AUTH).exists());
	}
}
