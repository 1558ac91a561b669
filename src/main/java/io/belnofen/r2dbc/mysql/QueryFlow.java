/*
 * Attaches trace hooks to the message flux from each of four execute overloads. One overload takes
 * plain SQL; the other three take bindings. When the calling thread has a trace context, each
 * overload joins the parameter text of every binding and takes a start time. Each then hands these
 * to end. end records a SQL step on subscribe and stores it in the context's rs_async_sql, where
 * result-side code picks it up for a fetch step. On error, end records the step with the error and
 * clears rs_async_sql.
 */
package io.belnofen.r2dbc.mysql;

import io.belnofen.r2dbc.mysql.client.Client;
import io.belnofen.r2dbc.mysql.client.WeaveClientAccess;
import io.belnofen.r2dbc.mysql.codec.WeaveCodecAccess;
import io.belnofen.r2dbc.mysql.message.server.ServerMessage;

import java.util.List;

import reactor.core.publisher.Flux;

import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
final class QueryFlow {

    static Flux<Flux<ServerMessage>> execute(Client client, String sql) {
	// Read before OriginMethod.call() on the calling thread; null returns the flux unchanged.
	TraceContext ctx = TraceContextManager.getLocalContext();
	Flux<Flux<ServerMessage>> out = (Flux<Flux<ServerMessage>>) OriginMethod.call();
	if (ctx == null)
	    return out;
	// The start time is taken after the flux is built, so the recorded time runs from here to
	// subscription.
	long stime = ctx.getElapsedTime();
	// Plain SQL has no bindings, so the parameter text is null.
	return end(client, out, ctx, sql, null, stime);
    }

    static Flux<Flux<ServerMessage>> execute(Client client, Query query, String returning, List<Binding> bindings) {
	TraceContext ctx = TraceContextManager.getLocalContext();
	Flux<Flux<ServerMessage>> out = (Flux<Flux<ServerMessage>>) OriginMethod.call();
	if (ctx == null)
	    return out;
	// Parameters of all bindings go into one builder in order; if formatting fails partway, the
	// text built so far is still recorded.
	StringBuilder paramBuilder=new StringBuilder();
	try {
	    for (int i = 0; i < bindings.size(); i++) {
		WeaveCodecAccess.toString(paramBuilder,bindings.get(i).getParameters());
	    }
	} catch (Throwable e) {
	    
	}
	long stime = ctx.getElapsedTime();
	// The formatted SQL from query is recorded, not a raw string argument.
	return end(client, out, ctx, query.getFormattedSql(), paramBuilder.toString(), stime);
    }

    static Flux<Flux<ServerMessage>> execute(Client client, String sql, List<Binding> bindings, int fetchSize) {
	TraceContext ctx = TraceContextManager.getLocalContext();
	Flux<Flux<ServerMessage>> out = (Flux<Flux<ServerMessage>>) OriginMethod.call();
	if (ctx == null)
	    return out;
	StringBuilder paramBuilder=new StringBuilder();
	try {
	    for (int i = 0; i < bindings.size(); i++) {
		WeaveCodecAccess.toString(paramBuilder,bindings.get(i).getParameters());
	    }
	} catch (Throwable e) {
	    
	}
	long stime = ctx.getElapsedTime();
	return end(client, out, ctx, sql, paramBuilder.toString(), stime);
    }

    static Flux<Flux<ServerMessage>> execute(Client client, Query query, List<Binding> bindings) {
	
	TraceContext ctx = TraceContextManager.getLocalContext();
	Flux<Flux<ServerMessage>> out = (Flux<Flux<ServerMessage>>) OriginMethod.call();
	if (ctx == null)
	    return out;
	StringBuilder paramBuilder=new StringBuilder();
	try {
	    for (int i = 0; i < bindings.size(); i++) {
		WeaveCodecAccess.toString(paramBuilder,bindings.get(i).getParameters());
	    }
	} catch (Throwable e) {
	    
	}
	long stime = ctx.getElapsedTime();
	return end(client, out, ctx, query.getFormattedSql(), paramBuilder.toString(), stime);
    }

    protected static Flux<Flux<ServerMessage>> end(Client client, Flux<Flux<ServerMessage>> out, TraceContext ctx,
	    String sql, String param,
	    long stime) {
	// Runs once for each subscription, so every subscriber records a step and overwrites
	// rs_async_sql.
	return out.doOnSubscribe(subscription -> {
	    try {
		if (ctx != null) {

		    long etime = ctx.getElapsedTime();
		    // The elapsed value is cast to int; the units are whatever getElapsedTime returns.
		    int elapsed = (int) (etime - stime);

		    int dbc = WeaveClientAccess.getDBC(client);
		    ctx.rs_async_sql = TxSql.sql(ctx, dbc, sql, param, elapsed, null);
		}
	    } catch (Throwable t) {
		// Tracing failures are printed and swallowed, so the query flux is not affected.
		t.printStackTrace();
	    }

	}).doOnError(error -> {
	    try {
		if (ctx != null) {
		    long etime = ctx.getElapsedTime();
		    int elapsed = (int) (etime - stime);
		    int dbc = WeaveClientAccess.getDBC(client);
		    TxSql.sql(ctx, dbc, sql, param, elapsed, error);
		    // Cleared so that no fetch step is later recorded against the failed query.
		    ctx.rs_async_sql = null;
		}
	    } catch (Throwable t) {
		t.printStackTrace();
	    }
	});
    }
}
