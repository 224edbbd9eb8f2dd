/*
 * Names where messages go, with a flag that separates queues from topics. The private constructor
 * leaves the two factories as the only way in, so the flag always matches the factory used.
 */
package com.dianping.swallow;

/**
 * A queue or a topic, by name.
 */
public class Destination {

	private String name;

	private boolean queue;

	private Destination(String name, boolean queue) {
		this.name = name;
		this.queue = queue;
	}

	public static Destination queue(String name) {
		return new Destination(name, true);
	}

	public static Destination topic(String name) {
		return new Destination(name, false);
	}

	public String getName() {
		return name;
	}

	public boolean isQueue() {
		return queue;
	}
}
