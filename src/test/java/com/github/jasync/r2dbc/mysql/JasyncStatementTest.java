/*
 * Tests JasyncStatement.execute with its library fields and original body set by hand through
 * OriginMethod. Inside a transaction, subscribing records one SQL line and leaves a pending async
 * SQL step. With the transaction ended and the debug flag on, it prints a closed-trace notice.
 * With no transaction, the original publisher comes back unchanged.
 */
package com.github.jasync.r2dbc.mysql;

import static org.junit.jupiter.api.Assertions.*;

import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.Connection;
import com.github.jasync.sql.db.mysql.MySQLConnection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.spring3_2.WeaveConf;

class JasyncStatementTest {

	Connection db = new MySQLConnection(new Configuration("test", "db", 3306, null, "test"));
	Supplier<Connection> connection = () -> db;
	String sql = "UPDATE t SET a = ? WHERE id = ?";

	/**
	 * Bindings go in out of index order, 1 then 0; the expected "[x,7]" in the first test shows
	 * the parameter text is sorted by index.
	 */
	JasyncStatement statement() {
		JasyncStatement statement = new JasyncStatement(connection, sql);
		Bindings bindings = new Bindings();
		bindings.current().put(1, 7);
		bindings.current().put(0, "x");
		OriginMethod.field(statement, "clientSupplier", connection);
		OriginMethod.field(statement, "sql", sql);
		OriginMethod.field(statement, "bindings", bindings);
		OriginMethod.body(JasyncStatement.class, "execute", Mono::empty);
		return statement;
	}

	@Test
	void subscribingRecordsTheStepInItsTransaction() {
		TraceContext ctx = TxTrace.startTx("test");
		Flux.from(statement().execute()).blockLast();
		TxTrace.endTx(ctx, null);
		assertTrue(ctx.profile.get(0).startsWith("SQL " + sql + " [x,7] dbc=" + "mysql://db:3306/test".hashCode() + " "));
		// The pending step stays on the context after the subscription and is keyed by the SQL's
		// hash.
		assertEquals(sql.hashCode(), ctx.rs_async_sql.hash);
	}

	@Test
	void runAfterItsTransactionClosedItLogsWhenDebugIsOn() {
		TraceContext ctx = TxTrace.startTx("test");
		JasyncStatement statement = statement();
		// The statement is built while the transaction is open and run after it ends, which is the
		// case under test.
		TxTrace.endTx(ctx, null);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log));
		WeaveConf.debug_r2dbc_async_fail_trace_log = true;
		try {
			Flux.from(statement.execute()).blockLast();
		} finally {
			// Flag and System.out are put back in finally, so later tests see the defaults even if
			// execute throws.
			WeaveConf.debug_r2dbc_async_fail_trace_log = false;
			System.setOut(out);
		}
		assertTrue(log.toString().contains("Trace Closed: " + sql));
	}

	@Test
	void withNoTransactionTheOriginalComesBack() {
		JasyncStatement statement = statement();
		Mono<?> original = Mono.empty();
		OriginMethod.body(JasyncStatement.class, "execute", () -> original);
		// assertSame, not equals: the very publisher from the original body must be returned when
		// no transaction is bound.
		assertSame(original, statement.execute());
	}
}
