/*
 * Wraps the publisher from OriginMethod.call() so that subscribing records one SQL step in the
 * trace context held by the statement. The step holds the SQL text, the bound parameters, the
 * connection number and the elapsed time. The step is stored in the context's rs_async_sql field.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Connection;

import io.r2dbc.spi.Result;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring3_2.WeaveConf;

@Weaving
public class JasyncStatement {

	private Supplier<Connection> clientSupplier;
	private String sql;
	private Bindings bindings;

	/**
	 * Read once from the thread that builds the statement, not the thread that calls execute; null
	 * turns off all recording.
	 */
	TraceContext _ctx_ = TraceContextManager.getLocalContext();

	public JasyncStatement(@NotNull Supplier<Connection> clientSupplier, @NotNull String sql) {
	}

	@SuppressWarnings("unchecked")
	public Publisher<? extends Result> execute() {
		Publisher<? extends Result> out = (Publisher<? extends Result>) OriginMethod.call();

		if (_ctx_ == null)
			return out;

		// SQL, parameter text and start time are taken now, when execute is called, so elapsed
		// time runs from here to the end of subscribe.
		String fsql = sql;
		String fparam = MyJasyncAccess.toParamString(bindings.current());
		long stime = _ctx_.getElapsedTime();

		// Each subscription records a new step, replacing the previous rs_async_sql.
		return subscriber -> {
			try {
				// The finally block records the step even when subscribe throws.
				out.subscribe(subscriber);
			} finally {
				try {
					long etime = _ctx_.getElapsedTime();
					_ctx_.rs_async_stime = etime;
					if(_ctx_.closed && WeaveConf.debug_r2dbc_async_fail_trace_log) {
						Logger.println("JASYNC", 5, "Trace Closed: "+fsql);
					}
					int dbc = MyJasyncAccess.getDBC(clientSupplier);
					// Stored in rs_async_sql, the field that MySqlSegmentResult.map takes and
					// clears.
					_ctx_.rs_async_sql = TxSql.sql(_ctx_, dbc, fsql, fparam, (int) (etime - stime), null);
				} catch (Throwable e) {

				}
			}

		};
	}

}
