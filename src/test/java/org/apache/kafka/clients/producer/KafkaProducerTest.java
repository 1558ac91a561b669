/*
 * Tests the traced send. Inside a transaction it records a CALL line and writes the transaction's
 * ids and a step id into the record's headers. A record made in a transaction but sent from a
 * thread with none makes send start and close a transaction linked back to it. A record made
 * outside any transaction gets no headers and a plain future.
 */
package org.apache.kafka.clients.producer;

import static org.junit.jupiter.api.Assertions.*;

import io.belnofen.r2dbc.mysql.Example;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class KafkaProducerTest {

	Example.Producer producer = new Example.Producer();

	Future<RecordMetadata> send(Example.Record record) {
		// The original send body is an already completed future, so no broker is needed and
		// nothing blocks.
		OriginMethod.body(KafkaProducer.class, "send", () -> CompletableFuture.completedFuture(null));
		return producer.send(record, null);
	}

	String header(Example.Record record, String key) {
		return new String(record.headers().lastHeader(key).value());
	}

	@Test
	void sendRecordsACallAndWritesTheTraceHeaders() {
		TraceContext ctx = TxTrace.startTx("test");
		Example.Record record = new Example.Record("orders", "v");
		send(record);
		TxTrace.endTx(ctx, null);
		// The CALL line has the driver kafka-producer and the topic in the url slot, as TxHttpC
		// formats it; its step equals the step id header, which links the two.
		assertTrue(ctx.profile.get(0).startsWith("CALL kafka-producer orders step=" + header(record, "valvadex_stepid") + " "));
		assertEquals(String.valueOf(ctx.txid), header(record, "valvadex_txid"));
		assertEquals(String.valueOf(ctx.mtid), header(record, "valvadex_mtid"));
	}

	@Test
	void aRecordSentFromAThreadWithNoneStartsALinkedTransaction() {
		TraceContext ctx = TxTrace.startTx("test");
		Example.Record record = new Example.Record("orders", "v");
		// After endTx the test thread has no transaction; the record still holds the txid and
		// stepId its constructor copied.
		TxTrace.endTx(ctx, null);
		TraceContext linked = ((KafkaProducer.MyFuture) send(record)).sCtx;
		assertEquals("[reactor-kafka-scheduler] orders", linked.name);
		// The linked transaction points back through the txid and stepId the record captured.
		assertEquals(ctx.txid, linked.mcaller_txid);
		assertEquals(record.stepId, linked.mcaller_stepId);
		// It is already closed when send returns, and nothing stays bound to the thread.
		assertTrue(linked.closed);
		assertNull(TraceContextManager.getLocalContext());
	}

	@Test
	void aRecordMadeWithNoTransactionStartsNone() {
		Example.Record record = new Example.Record("orders", "v");
		// The constructor copied nothing, so txid stays 0: the future is not a MyFuture and no
		// headers are written.
		assertFalse(send(record) instanceof KafkaProducer.MyFuture);
		assertEquals(0, record.headers().toArray().length);
	}
}
