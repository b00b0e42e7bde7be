/*
 * Checks start-up against the seeded database: the component record's settings overwrite the
 * values from the properties file, settings missing from that record keep their current value, a
 * missing record stops start-up, and the listener deletes the temp chunk folder. The limits live
 * in static PCHelperConstant fields that every test in the run shares, so a test that changes them
 * sets them back to the seed's values afterwards.
 */
package com.pg.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pg.GatewayTestSupport;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class StartUpTest extends GatewayTestSupport {

	@Autowired
	private InitiateSettings initiateSettings;

	@Test
	public void startUpCopiesTheComponentSettingsStoredInTheDb() {
		// privacygateway.properties says 10 and sets no thread limit; the seed's component says 20 and 4
		assertEquals(20, PCHelperConstant.getPGOverloadLimit());
		// The thread limit has no value in the properties file, so 4 can only have come from the
		// component record.
		assertEquals(4, PCHelperConstant.getPropertyFileValueThreadLimit());
	}

	@Test
	public void settingsAbsentFromTheDbKeepTheirValue() {
		// Replaces the whole componentsProperties sub-document with one holding only threadLimit,
		// so the overload limit is now absent from the record.
		mongoTemplate.getCollection("components").updateOne(new org.bson.Document(),
				new org.bson.Document("$set", new org.bson.Document("componentsProperties",
						new org.bson.Document("threadLimit", "7"))));
		// A value other than the seed's 20 makes it visible whether start-up left the overload
		// limit alone or reset it.
		PCHelperConstant.setPropertyFileValuePGOverLoadLimit("13");

		try {
			initiateSettings.initiateComponentProperty();

			assertEquals(7, PCHelperConstant.getPropertyFileValueThreadLimit());
			assertEquals(13, PCHelperConstant.getPGOverloadLimit());
		} finally {
			// Restores the seed's values so later tests that read these static limits see the same
			// numbers as after a normal start-up.
			PCHelperConstant.setPropertyFileValuePGOverLoadLimit("20");
			PCHelperConstant.setPropertyFileValueThreadLimit("4");
		}
	}

	@Test(expected = IllegalStateException.class)
	public void startUpFailsWithoutTheComponentRecord() {
		// An empty filter matches every document, so no component record is left.
		mongoTemplate.getCollection("components").deleteMany(new org.bson.Document());

		initiateSettings.initiateComponentProperty();
	}

	@Test
	public void listenerClearsTheTempChunkFolder() throws Exception {
		// The path is joined by plain concatenation, so the temp chunk setting must end with a
		// separator.
		File staged = new File(PCHelperConstant.getMntTempChunkPath() + "device-1/left-over");
		staged.getParentFile().mkdirs();
		assertTrue(staged.createNewFile());

		// The listener is called with a null event, so its clean-up must not depend on the servlet
		// context.
		new BluKryptListener().contextInitialized(null);

		assertFalse(staged.exists());
		// The folder itself must be gone, not only the file staged inside it.
		assertFalse(new File(PCHelperConstant.getMntTempChunkPath()).exists());
	}
}
