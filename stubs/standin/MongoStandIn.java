/*
 * Stand-in for the gateway's MongoDB server: mongo-java-server keeps the data in memory, and a
 * seed file is loaded into the database the gateway's local DB URL names.
 */
package standin;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;

public final class MongoStandIn {

	private final MongoServer server = new MongoServer(new MemoryBackend());

	private final InetSocketAddress address;

	public MongoStandIn(String host, int port) {
		server.bind(host, port);
		address = server.getLocalAddress();
	}

	/** mongodb:// URL of the named database on this server. */
	public String url(String database) {
		return "mongodb://" + address.getHostString() + ":" + address.getPort() + "/" + database;
	}

	/**
	 * Inserts the seed: a JSON object whose keys are collection names and whose values are arrays
	 * of documents in MongoDB's extended JSON.
	 */
	@SuppressWarnings("unchecked")
	public void load(String database, Path seedFile) throws IOException {
		Document seed = Document.parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
		try (MongoClient client = MongoClients.create(url(database))) {
			MongoDatabase db = client.getDatabase(database);
			for (String collection : seed.keySet()) {
				db.getCollection(collection).insertMany((List<Document>) seed.get(collection));
			}
		}
	}

	public void shutdown() {
		server.shutdownNow();
	}
}
