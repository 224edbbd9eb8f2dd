/*
 * Declares the factory that builds producers and consumers for a Destination, with optional maps
 * of settings keyed by the enums below. The one-argument forms take no options, and close() ends
 * the service as a whole.
 */
package com.dianping.swallow;

import java.util.Map;

/**
 * Creates producers and consumers of queues and topics.
 */
public interface MQService {

	public enum ConsumerOptionKey {
		/**
		 * Makes a topic consumer durable; consumers sharing one ID split the messages.
		 */
		ConsumerID,
		/**
		 * A queue consumer that waits until the master's heartbeat stops.
		 */
		IsSlaveConsumer,
		/**
		 * False keeps consumed queue messages, with status 2.
		 */
		ShouldRemoveMessage,
		/**
		 * BackoutTest sets this to true to stop a queue consumer from starting the thread that
		 * redelivers its backed-out messages.
		 */
		DisableBackoutConsumer
	}

	public enum ProducerOptionKey {
		MsgSendRetryCount
	}

	public MessageProducer createProducer(Destination dest);

	public MessageProducer createProducer(Destination dest, Map<ProducerOptionKey, Object> options);

	public MessageConsumer createConsumer(Destination dest);

	public MessageConsumer createConsumer(Destination dest, Map<ConsumerOptionKey, Object> options);

	public void close();
}
