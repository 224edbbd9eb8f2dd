package standin;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the MongoDB stand-in: a database of mongo-java-server's memory backend that also runs
 * the group command and $where in a delete's query, both through JavaScript.
 */
public class StandInDatabase extends MemoryDatabase {

	public StandInDatabase(String databaseName, CursorRegistry cursorRegistry) {
		super(databaseName, cursorRegistry);
	}

	@Override
	public Document handleCommand(Channel channel, String command, Document query, Oplog oplog) {
		if ("group".equalsIgnoreCase(command)) {
			return group((Document) query.get("group"));
		}
		if ("delete".equalsIgnoreCase(command)) {
			resolveWhere(query.get(command).toString(), (List<?>) query.get("deletes"));
		}
		return super.handleCommand(channel, command, query, oplog);
	}

	private Iterable<Document> find(String collectionName, Document query) {
		MongoCollection<?> coll = resolveCollection(collectionName, false);
		return coll == null ? Collections.<Document> emptyList() : coll.handleQuery(query);
	}

	/**
	 * A $where query is replaced by the _ids of the documents that it matches.
	 */
	private void resolveWhere(String collectionName, List<?> deletes) {
		for (Object delete : deletes) {
			Document query = (Document) ((Document) delete).get("q");
			if (query == null || !query.containsKey("$where")) {
				continue;
			}
			Object where = query.remove("$where");
			List<Object> ids = new ArrayList<Object>();
			for (Document doc : JavaScript.where(code(where), find(collectionName, query))) {
				ids.add(doc.get("_id"));
			}
			((Document) delete).put("q", new Document("_id", new Document("$in", ids)));
		}
	}

	/**
	 * {group: {ns, key, cond, initial, $reduce}}: answers {retval, count, keys, ok}.
	 */
	private Document group(Document spec) {
		Document cond = spec.containsKey("cond") ? (Document) spec.get("cond") : new Document();
		List<Document> docs = new ArrayList<Document>();
		for (Document doc : find((String) spec.get("ns"), cond)) {
			docs.add(doc);
		}
		// Only ns, cond, key, initial and $reduce are read from the spec, so a finalize function
		// or a $keyf is ignored here, whereas MongoDB's group command applied finalize to each
		// group and could key groups by $keyf.
		List<Document> groups = JavaScript.group(docs, (Document) spec.get("key"), (Document) spec.get("initial"),
				code(spec.get("$reduce")));
		Document result = new Document("retval", groups).append("count", docs.size()).append("keys", groups.size());
		Utils.markOkay(result);
		return result;
	}

	private static String code(Object js) {
		return js instanceof de.bwaldvogel.mongo.bson.BsonJavaScript ? ((de.bwaldvogel.mongo.bson.BsonJavaScript) js)
				.getCode() : js.toString();
	}
}
