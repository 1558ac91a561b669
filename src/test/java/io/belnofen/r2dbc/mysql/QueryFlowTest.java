/*
 * Tests QueryFlow.execute with a query and bindings. Inside a transaction, a subscription records
 * one SQL line with every binding's parameters flattened in order and leaves a pending step keyed
 * by the SQL's hash. An error adds a second line ending with the error and clears the pending
 * step. With no transaction, the original flux is returned as is and nothing is recorded.
 */
package io.belnofen.r2dbc.mysql;

import static org.junit.jupiter.api.Assertions.*;

import io.belnofen.r2dbc.mysql.client.Client;
import io.belnofen.r2dbc.mysql.message.server.ServerMessage;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;

class QueryFlowTest {

	TraceContext ctx = TxTrace.startTx("test");
	Client client = () -> "r2dbc:mysql://db/test";
	Query query = new Query("SELECT * FROM t WHERE a = ? AND b = ?");
	List<Binding> bindings = List.of(new Binding(1, "x"), new Binding(2, "y"));

	@AfterEach
	void end() {
		TxTrace.endTx(ctx, null);
	}

	@Test
	void subscribingRecordsOneStepWithEveryBinding() {
		OriginMethod.body(QueryFlow.class, "execute", () -> Flux.just(Flux.empty()));
		QueryFlow.execute(client, query, bindings).blockLast();
		assertEquals(1, ctx.profile.size());
		// Binding(1, "x") and Binding(2, "y") flatten to "1,x,2,y"; dbc is the hash of the
		// client's URL.
		assertTrue(ctx.profile.get(0).startsWith("SQL " + query.getFormattedSql() + " [1,x,2,y] dbc=" + client.getUrl().hashCode() + " "));
		assertEquals(query.getFormattedSql().hashCode(), ctx.rs_async_sql.hash);
	}

	@Test
	void anErrorRecordsASecondStepAndClearsThePendingOne() {
		OriginMethod.body(QueryFlow.class, "execute", () -> Flux.error(new IllegalStateException("gone")));
		// The error reaches the subscriber unchanged, so blockLast rethrows the
		// IllegalStateException itself.
		assertThrows(IllegalStateException.class, () -> QueryFlow.execute(client, query, bindings).blockLast());
		assertEquals(2, ctx.profile.size());
		// The error part is the Throwable's toString: class name, then message.
		assertTrue(ctx.profile.get(1).endsWith(" error=java.lang.IllegalStateException: gone"));
		assertNull(ctx.rs_async_sql);
	}

	@Test
	void withNoTransactionTheOriginalComesBack() {
		// Ending the transaction first unbinds it from the thread, so execute sees none.
		TxTrace.endTx(ctx, null);
		Flux<Flux<ServerMessage>> original = Flux.empty();
		OriginMethod.body(QueryFlow.class, "execute", () -> original);
		assertSame(original, QueryFlow.execute(client, query, bindings));
		assertTrue(ctx.profile.isEmpty());
	}
}
