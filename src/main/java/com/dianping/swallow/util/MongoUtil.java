package com.dianping.swallow.util;

import com.mongodb.ServerAddress;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class MongoUtil {

	private static final String URI_PREFIX = "mongodb://";

	private static final int DEFAULT_PORT = 27017;

	/**
	 * "mongodb://h1:p1,h2:p2" or "h1:p1,h2"; a host without a port gets 27017.
	 */
	public static List<ServerAddress> parseUri(String uri) {
		String hosts = uri.trim();
		if (hosts.startsWith(URI_PREFIX)) {
			hosts = hosts.substring(URI_PREFIX.length());
		}
		List<ServerAddress> result = new ArrayList<ServerAddress>();
		for (String host : hosts.split(",")) {
			String[] hostAndPort = host.trim().split(":");
			int port = hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : DEFAULT_PORT;
			try {
				result.add(new ServerAddress(hostAndPort[0], port));
			} catch (UnknownHostException e) {
				// The checked exception from ServerAddress is rethrown unchecked, so the
				// constructors that call parseUri declare no throws clause.
				throw new IllegalArgumentException("bad mongo address " + host, e);
			}
		}
		return result;
	}
}
