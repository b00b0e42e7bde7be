/*
 * Starts the stand-ins a run of the gateway needs on this machine: the MongoDB stand-in on
 * 127.0.0.1:27017 loaded with stubs/seed.json and stubs/seed-run.json (users bob, carol and dave,
 * whose policies name OneDrive, local storage and Google Drive), the EBMS stand-in on
 * localhost:8090, and the SharePoint stand-in on localhost:8091, which takes the token "odb-token"
 * of the account "i:0#.f|membership|pg@example.com".
 */
package standin;

import java.nio.file.Paths;

public final class StandIns {

	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		MongoStandIn mongo = new MongoStandIn("127.0.0.1", 27017);
		mongo.load("privacygateway", Paths.get("stubs/seed.json"));
		mongo.load("privacygateway", Paths.get("stubs/seed-run.json"));
		EbmsStandIn ebms = new EbmsStandIn("localhost", 8090);
		ebms.setLocalFsDetails("smb://localhost/pgshare", "pg", "pg");
		SharePointStandIn sharePoint = new SharePointStandIn("localhost", 8091);
		sharePoint.setAccount("odb-token", "i:0#.f|membership|pg@example.com");
		System.out.println("Stand-ins ready: " + mongo.url("privacygateway") + ", EBMS on port " + ebms.port()
				+ ", SharePoint on port " + sharePoint.port());
		Thread.currentThread().join();
	}
}
