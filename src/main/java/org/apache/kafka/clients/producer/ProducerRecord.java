package org.apache.kafka.clients.producer;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class ProducerRecord<K, V> {

	/**
	 * The transaction the record was made in, and the step that hands it to the sending thread;
	 * txid stays 0 outside a transaction.
	 */
	public long txid, mtid, stepId;

	/**
	 * Ids come from the constructing thread, so a later send from another thread can still link
	 * back.
	 */
	public ProducerRecord(String topic, Integer partition, Long timestamp, K key, V value, Iterable<Header> headers) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			txid = ctx.txid;
			mtid = ctx.mtid;
			// Starts at 1, so it is never 0.
			stepId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
		}
	}

	public abstract String topic();

	public abstract Headers headers();
}
