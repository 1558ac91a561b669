// The start: plays the tracing agent and an application, running each weaving class.
package io.belnofen.r2dbc.mysql;

import com.github.jasync.r2dbc.mysql.Bindings;
import com.github.jasync.r2dbc.mysql.JasyncStatement;
import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.Connection;
import com.github.jasync.sql.db.mysql.MySQLConnection;

import io.belnofen.r2dbc.mysql.client.Client;
import io.belnofen.r2dbc.mysql.message.server.RowMessage;
import io.belnofen.r2dbc.mysql.message.server.ServerMessage;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;

public class Example {

	/** The Kafka library's producer: send is woven, the rest does nothing. */
	public static class Producer extends KafkaProducer<String, String> {
		/**
		 * Returns null and sends nothing, unlike Kafka's KafkaProducer, whose one-argument send
		 * hands off to send(record, null).
		 */
		public Future<RecordMetadata> send(ProducerRecord<String, String> record) { return null; }
		public void initTransactions() {}
		public void beginTransaction() {}
		public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, String groupId) {}
		public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, ConsumerGroupMetadata group) {}
		public void commitTransaction() {}
		public void abortTransaction() {}
		/**
		 * Returns at once, unlike Kafka, where flush blocks until buffered records are sent.
		 */
		public void flush() {}
		/**
		 * Gives null here, and metrics likewise; Kafka's producer returns the topic's partition
		 * list and a metrics map.
		 */
		public List<PartitionInfo> partitionsFor(String topic) { return null; }
		public Map<MetricName, ? extends Metric> metrics() { return null; }
		/**
		 * Does nothing, while Kafka's close waits for pending sends and releases the producer's
		 * resources.
		 */
		public void close() {}
		public void close(Duration timeout) {}
	}

	/** The Kafka library's record: its topic and headers. */
	public static class Record extends ProducerRecord<String, String> {
		private final String topic;
		private final Headers headers = new RecordHeaders();

		public Record(String topic, String value) {
			super(topic, null, null, null, value, null);
			this.topic = topic;
		}

		public String topic() { return topic; }
		public Headers headers() { return headers; }
	}

	public static void main(String[] args) throws Exception {
		TraceContext ctx = TxTrace.startTx("/orders/7/pay");

		// A query with two bindings, then its rows fetched.
		Client client = () -> "r2dbc:mysql://localhost:3306/shop";
		List<ServerMessage> messages = List.of(new RowMessage(), new ServerMessage() {}, new RowMessage(), new RowMessage());
		OriginMethod.body(QueryFlow.class, "execute", () -> Flux.just(Flux.fromIterable(messages)));
		Flux<Flux<ServerMessage>> flow = QueryFlow.execute(client, new Query("SELECT * FROM item WHERE order_id = ? AND state = ?"),
				List.of(new Binding(7, "open"), new Binding(7, "held")));
		MySqlSegmentResult result = (MySqlSegmentResult) MySqlSegmentResult.toResult(true, client, null, null, flow.blockFirst());
		Flux<?> segments = OriginMethod.field(result, "segments");
		OriginMethod.body(MySqlSegmentResult.class, "map", () -> segments);
		result.map((row, metadata) -> row).blockLast();

		// A Jasync statement, its values bound out of index order.
		Connection shop = new MySQLConnection(new Configuration("shop", "localhost", 3306, null, "shop"));
		Supplier<Connection> connection = () -> shop;
		String update = "UPDATE orders SET state = ? WHERE id = ?";
		JasyncStatement statement = new JasyncStatement(connection, update);
		Bindings bindings = new Bindings();
		bindings.current().put(1, 7);
		bindings.current().put(0, "paid");
		OriginMethod.field(statement, "clientSupplier", connection);
		OriginMethod.field(statement, "sql", update);
		OriginMethod.field(statement, "bindings", bindings);
		OriginMethod.body(JasyncStatement.class, "execute", Mono::empty);
		Flux.from(statement.execute()).blockLast();

		// A send in this transaction, then one made here and sent from a thread with none.
		Producer producer = new Producer();
		OriginMethod.body(KafkaProducer.class, "send", () -> CompletableFuture.completedFuture(null));
		producer.send(new Record("orders", "7 paid"), null);
		Record later = new Record("mail", "receipt for 7");
		TxTrace.endTx(ctx, null);
		Thread sender = new Thread(() -> producer.send(later, null), "reactor-kafka-scheduler");
		sender.start();
		sender.join();
	}
}
