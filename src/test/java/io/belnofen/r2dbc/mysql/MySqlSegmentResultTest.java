/*
 * Tests that mapping a MySqlSegmentResult inside a transaction records a FETCH line that counts
 * only row messages and is tied to the SQL step a preceding query left pending. Mapping clears
 * that pending step, so a second map records nothing. JUnit makes a new instance per test, so each
 * test starts its own transaction from the field initializer and ends it after the test.
 */
package io.belnofen.r2dbc.mysql;

import static org.junit.jupiter.api.Assertions.*;

import io.belnofen.r2dbc.mysql.client.Client;
import io.belnofen.r2dbc.mysql.message.server.RowMessage;
import io.belnofen.r2dbc.mysql.message.server.ServerMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;

class MySqlSegmentResultTest {

	TraceContext ctx = TxTrace.startTx("test");
	Client client = () -> "r2dbc:mysql://db/test";

	@AfterEach
	void end() {
		TxTrace.endTx(ctx, null);
	}

	MySqlSegmentResult result(ServerMessage... messages) {
		return (MySqlSegmentResult) MySqlSegmentResult.toResult(true, client, null, null, Flux.just(messages));
	}

	void query(String sql) {
		// The original body yields one empty inner flux, enough for the transaction to get a SQL
		// line and a pending step.
		OriginMethod.body(QueryFlow.class, "execute", () -> Flux.just(Flux.empty()));
		QueryFlow.execute(client, sql).blockLast();
	}

	void map(MySqlSegmentResult result) {
		Flux<?> segments = OriginMethod.field(result, "segments");
		OriginMethod.body(MySqlSegmentResult.class, "map", () -> segments);
		result.map((row, metadata) -> row).blockLast();
	}

	@Test
	void mappingRecordsAFetchOfJustTheRowsForThePendingStep() {
		query("SELECT 1");
		map(result(new RowMessage(), new ServerMessage() {}, new RowMessage()));
		// Index 1 because the query's SQL line is at 0; rows=2 counts the two RowMessages and
		// skips the plain ServerMessage.
		assertTrue(ctx.profile.get(1).startsWith("FETCH rows=2 dbc=" + client.getUrl().hashCode() + " sql=" + "SELECT 1".hashCode() + " "));
		assertNull(ctx.rs_async_sql);
		map(result(new RowMessage()));
		// The second map finds no pending step and adds no line, so the profile stays at two.
		assertEquals(2, ctx.profile.size());
	}

	@Test
	void eachResultCountsItsOwnRows() {
		// Both results exist before either query runs, so each FETCH count must come from its own
		// result's messages: 3 for a, 1 for b.
		MySqlSegmentResult a = result(new RowMessage(), new RowMessage(), new RowMessage());
		MySqlSegmentResult b = result(new RowMessage());
		query("SELECT a");
		map(a);
		query("SELECT b");
		map(b);
		// Lines alternate SQL and FETCH, so the fetches sit at indexes 1 and 3.
		assertTrue(ctx.profile.get(1).startsWith("FETCH rows=3 "));
		assertTrue(ctx.profile.get(3).startsWith("FETCH rows=1 "));
	}
}
