package com.dianping.swallow.util;

import static org.junit.Assert.assertEquals;

import com.mongodb.ServerAddress;

import java.util.Arrays;

import org.junit.Test;

public class MongoUtilTest {

	@Test
	public void parsesHostsWithOrWithoutPrefixAndPorts() throws Exception {
		// The test expects a host without a port, such as h2, to get 27017.
		assertEquals(Arrays.asList(new ServerAddress("h1", 1), new ServerAddress("h2", 27017)),
				MongoUtil.parseUri("mongodb://h1:1,h2"));
		assertEquals(Arrays.asList(new ServerAddress("h3", 2)), MongoUtil.parseUri("h3:2"));
	}
}
