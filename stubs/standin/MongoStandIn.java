package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;

import org.apache.log4j.Logger;

/**
 * Stand-in for a MongoDB server, which these machines cannot have: mongo-java-server's in-memory
 * backend, with the group command and $where in deletes added (StandInDatabase). Data is lost
 * when it stops. Usage: MongoStandIn [port], 27017 by default, on 127.0.0.1.
 */
public class MongoStandIn {

	private static Logger log = Logger.getLogger(MongoStandIn.class);

	public static MongoServer start(String host, int port) {
		MongoServer server = new MongoServer(new MemoryBackend() {
			@Override
			public MemoryDatabase openOrCreateDatabase(String databaseName) {
				return new StandInDatabase(databaseName, getCursorRegistry());
			}
		});
		server.bind(host, port);
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		// The port is taken from the first plain argument, unlike mongod, which reads it from its
		// --port option; any further arguments are ignored.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		start("127.0.0.1", port);
		log.info("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
