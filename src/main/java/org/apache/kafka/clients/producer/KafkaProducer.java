/*
 * Records each producer send as an outgoing call step keyed by the record's topic. The step id
 * comes from KafkaProfile.sendKafkaHeader applied to the record headers. When the record carries a
 * nonzero txid, send also starts a separate transaction that is linked to the caller's mtid, txid
 * and stepId. send passes that transaction to TxTrace.endTx in its finally block. The returned
 * MyFuture also passes it to endTx on its first get or cancel.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.spring3_2.KafkaProfile;

@Weaving
@SuppressWarnings("unused")
public abstract class KafkaProducer<K, V> implements Producer<K, V> {

	/**
	 * Delegates every call to the wrapped future. After the first get or cancel, sCtx is set to
	 * null, so later calls pass null to endTx.
	 */
	public static class MyFuture implements Future<RecordMetadata> {

		Future<RecordMetadata> out;
		TraceContext sCtx;

		public MyFuture(Future<RecordMetadata> out, TraceContext sCtx) {
			this.out = out;
			this.sCtx = sCtx;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			try {
				return out.cancel(mayInterruptIfRunning);
			} finally {
				TxTrace.endTx(sCtx, null);
				this.sCtx = null;
			}
		}

		@Override
		public boolean isCancelled() {
			return out.isCancelled();
		}

		@Override
		public boolean isDone() {
			return out.isDone();
		}

		@Override
		public RecordMetadata get() throws InterruptedException, ExecutionException {
			try {
				return out.get();
			} finally {
				TxTrace.endTx(sCtx, null);
				this.sCtx = null;
			}
		}

		@Override
		public RecordMetadata get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			try {
				return out.get(timeout, unit);
			} finally {
				TxTrace.endTx(sCtx, null);
				this.sCtx = null;
			}
		}
	}

	public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {

		TraceContext sCtx = null;
		// A txid of 0 means the record carries no caller, so no linked transaction is started.
		if (record.txid != 0) {
			sCtx = TxTrace.startTx("[reactor-kafka-scheduler] " + record.topic());
			if (sCtx != null) {
				sCtx.mtid = record.mtid;
				sCtx.mcaller_txid = record.txid;
				sCtx.mcaller_stepId = record.stepId;
			}
		}

		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = ConfTrace.trace_kafka_name_producer;

		// No broker address is set here; host stays empty, port 0, and the topic stands in the url
		// field.
		spec.host = "";
		spec.port = 0;
		spec.url = record.topic();
		spec.stepId = KafkaProfile.sendKafkaHeader(record.headers());

		HttpcContext ctx = TxHttpC.startHttpCall(spec);

		Future<RecordMetadata> out = null;
		try {
			out = (Future<RecordMetadata>) OriginMethod.call();

			if (sCtx != null) {
				// The future is wrapped only when a linked transaction exists; otherwise it is
				// returned as is.
				out = new MyFuture(out, sCtx);
			}

			return out;

		} finally {

			// The call step is ended with status 0 and no error, even when OriginMethod.call()
			// throws.
			TxHttpC.endHttpCall(ctx, 0, null, null);
			TxTrace.endTx(sCtx, null);

		}

	}

}
