/*
 * Starts the stand-ins a run of the gateway needs on this machine: the MongoDB stand-in on
 * 127.0.0.1:27017 loaded with stubs/seed.json, and the EBMS stand-in on localhost:8090.
 */
package standin;

import java.nio.file.Paths;

public final class StandIns {

	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		MongoStandIn mongo = new MongoStandIn("127.0.0.1", 27017);
		mongo.load("privacygateway", Paths.get("stubs/seed.json"));
		EbmsStandIn ebms = new EbmsStandIn("localhost", 8090);
		ebms.setLocalFsDetails("smb://localhost/pgshare", "pg", "pg");
		System.out.println("Stand-ins ready: " + mongo.url("privacygateway") + ", EBMS on port " + ebms.port());
		Thread.currentThread().join();
	}
}
