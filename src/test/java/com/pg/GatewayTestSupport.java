/*
 * Prepares all tests once per JVM in a static initializer: a temp root, MONGO and EBMS created
 * with port 0, PCHelperConstant's Mongo URL and folder paths aimed at them, and a first seeding.
 * resetStandIns runs before each test, ahead of any subclass @Before; it drops and reseeds the
 * database, clears what EBMS received and re-aims the EBMS URL at EBMS.port().
 */
package com.pg;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.pg.helper.constant.PCHelperConstant;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import standin.EbmsStandIn;
import standin.MongoStandIn;

/**
 * Runs tests against the program's own Spring XML, with the stand-ins in-process: MongoDB loaded
 * with stubs/seed.json before each test, and EBMS. Folder settings point into a temp folder.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration(locations = { "classpath:applicationContext.xml", "classpath:pg-servlet.xml" })
public abstract class GatewayTestSupport {

	protected static final String DB = "privacygateway";

	protected static final Path ROOT;

	protected static final MongoStandIn MONGO;

	protected static final EbmsStandIn EBMS;

	static {
		try {
			ROOT = Files.createTempDirectory("pg-test");
			MONGO = new MongoStandIn("127.0.0.1", 0);
			EBMS = new EbmsStandIn("localhost", 0);
		} catch (IOException e) {
			// A static initializer cannot throw a checked exception, so the IOException is
			// rethrown unchecked and the class fails to initialize.
			throw new UncheckedIOException(e);
		}
		PCHelperConstant.setpropertyFileValueLocalURL(MONGO.url(DB));
		new java.io.File(ROOT + "/mnt").mkdirs();
		// Folder values end in a slash because callers append names directly, as
		// UploadControllerTest does with getMntTempChunkPath() followed by
		// other-batch/in-progress.
		PCHelperConstant.setPropertyFileValueParacloudMountPoint(ROOT + "/mnt/");
		PCHelperConstant.setPropertyFileValueMntTempChunkPath(ROOT + "/tempchunk/");
		PCHelperConstant.setPropertyFileValueSyncUploadPath(ROOT + "/syncupload/");
		// jclouds' filesystem blob store reads its base folder from this property, so blobs
		// written during tests stay under the temp root.
		System.setProperty("jclouds.filesystem.basedir", ROOT + "/blobstore");
		// Also seeded here, so the data is present before the first test instance and its Spring
		// context exist.
		reseed();
	}

	@Autowired
	protected MongoTemplate mongoTemplate;

	@Before
	public void resetStandIns() {
		reseed();
		EBMS.received().clear();
		PCHelperConstant.setPropertyFileValueParacloudURL("http://localhost:" + EBMS.port());
	}

	private static void reseed() {
		// The database is dropped before loading so that documents a test inserted cannot reach
		// the next test; the relative seed path resolves against the working directory.
		try (MongoClient client = MongoClients.create(MONGO.url(DB))) {
			client.getDatabase(DB).drop();
			MONGO.load(DB, Paths.get("stubs/seed.json"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
