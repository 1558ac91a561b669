package valvadex.spring3_2;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class KafkaProfile {

	/**
	 * Writes this thread's transaction ids and a new step id into the record's headers, for the
	 * consumer to link its transaction to this one; 0 when there is no transaction.
	 */
	public static long sendKafkaHeader(Headers headers) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return 0;
		// Starts at 1, so a returned 0 always means no headers were written.
		long stepId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
		// Written as decimal text in UTF-8, e.g. mtid 42 as "42"; add keeps any earlier header
		// with the same key.
		headers.add("valvadex_mtid", String.valueOf(ctx.mtid).getBytes(StandardCharsets.UTF_8));
		headers.add("valvadex_txid", String.valueOf(ctx.txid).getBytes(StandardCharsets.UTF_8));
		headers.add("valvadex_stepid", String.valueOf(stepId).getBytes(StandardCharsets.UTF_8));
		return stepId;
	}
}
