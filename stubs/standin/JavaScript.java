package standin;

import de.bwaldvogel.mongo.backend.Missing;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.bson.Document;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Part of the MongoDB stand-in: runs query JavaScript with Rhino on stored documents. Numbers
 * reach JavaScript, and come back, as doubles.
 */
public class JavaScript {

	private static Context enter() {
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);
		return cx;
	}

	/**
	 * The documents for which the expression (or function) is true, with this bound to each.
	 */
	public static List<Document> where(String code, Iterable<Document> docs) {
		// MongoDB's $where also binds the document as obj; here it is reachable only as this.
		String src = code.trim().startsWith("function") ? code : "function() { return (" + code + "); }";
		Context cx = enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			Function fn = cx.compileFunction(scope, src, "$where", 1, null);
			List<Document> result = new ArrayList<Document>();
			for (Document doc : docs) {
				if (Context.toBoolean(fn.call(cx, scope, (Scriptable) toJs(doc, cx, scope), new Object[0]))) {
					result.add(doc);
				}
			}
			return result;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Groups docs by the key fields (dotted paths allowed), each group starting from initial and
	 * folded by reduce(doc, prev); a result holds the key fields, then prev's.
	 */
	public static List<Document> group(List<Document> docs, Document key, Document initial, String reduce) {
		Context cx = enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			// Only key, initial and reduce are used; MongoDB's group command also accepts cond and
			// finalize, which this stub has no place for.
			Function fn = cx.compileFunction(scope, reduce, "$reduce", 1, null);
			Map<List<Object>, Document> keys = new LinkedHashMap<List<Object>, Document>();
			Map<List<Object>, Scriptable> prevs = new LinkedHashMap<List<Object>, Scriptable>();
			for (Document doc : docs) {
				Document groupKey = new Document();
				for (String field : key.keySet()) {
					Object value = Utils.getSubdocumentValue(doc, field);
					groupKey.put(field, value instanceof Missing ? null : value);
				}
				List<Object> id = new ArrayList<Object>(groupKey.values());
				if (!prevs.containsKey(id)) {
					keys.put(id, groupKey);
					prevs.put(id, (Scriptable) toJs(initial, cx, scope));
				}
				fn.call(cx, scope, scope, new Object[] { toJs(doc, cx, scope), prevs.get(id) });
			}
			List<Document> result = new ArrayList<Document>();
			for (List<Object> id : keys.keySet()) {
				Document group = new Document(keys.get(id));
				group.putAll((Document) fromJs(prevs.get(id)));
				result.add(group);
			}
			return result;
		} finally {
			Context.exit();
		}
	}

	private static Object toJs(Object value, Context cx, Scriptable scope) {
		if (value instanceof Document) {
			Scriptable obj = cx.newObject(scope);
			for (Map.Entry<String, Object> e : ((Document) value).entrySet()) {
				ScriptableObject.putProperty(obj, e.getKey(), toJs(e.getValue(), cx, scope));
			}
			return obj;
		}
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			Object[] items = new Object[list.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = toJs(list.get(i), cx, scope);
			}
			return cx.newArray(scope, items);
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value == null || value instanceof String || value instanceof Boolean) {
			return value;
		}
		return Context.javaToJS(value, scope);
	}

	private static Object fromJs(Object value) {
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.getLength(); i++) {
				list.add(fromJs(array.get(i, array)));
			}
			return list;
		}
		if (value instanceof Scriptable) {
			Scriptable obj = (Scriptable) value;
			Document doc = new Document();
			for (Object id : obj.getIds()) {
				doc.put(id.toString(), fromJs(ScriptableObject.getProperty(obj, id.toString())));
			}
			return doc;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return value instanceof Undefined ? null : value;
	}
}
