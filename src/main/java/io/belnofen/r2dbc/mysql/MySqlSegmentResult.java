/*
 * Counts row messages while a query result is decoded. When map runs under a trace context, it
 * records a fetch step with that row count and the time from map until the mapped flux ends.
 * toResult builds the result with a counting handler whose INT counter the result shares as
 * rs_count. The counter is shared only when OperatorUtils loads; otherwise toResult returns
 * OriginMethod.call(). map takes the SQL step that query-side code left in the context's
 * rs_async_sql and clears it, so a later map does not report the same step.
 */
package io.belnofen.r2dbc.mysql;

import io.belnofen.r2dbc.mysql.api.MySqlResult;
import io.belnofen.r2dbc.mysql.client.Client;
import io.belnofen.r2dbc.mysql.codec.Codecs;
import io.belnofen.r2dbc.mysql.internal.util.OperatorUtils;
import io.belnofen.r2dbc.mysql.message.server.RowMessage;
import io.belnofen.r2dbc.mysql.message.server.ServerMessage;
import io.netty.util.ReferenceCounted;
import io.r2dbc.spi.Result;
import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.SynchronousSink;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.step.SqlStepX;

@Weaving
final class MySqlSegmentResult implements MySqlResult {
    
	/**
	 * Set only by the static block below; false makes toResult skip the counting handler.
	 */
	static boolean isSafe = false;
	
	static {
		try {
			Class.forName("io.belnofen.r2dbc.mysql.internal.util.OperatorUtils");
			isSafe = true;
		} catch(Throwable t) {
			isSafe = false;
			Logger.println(t.getMessage());
			Logger.println("io.belnofen", "io.belnofen-1.1.3 Failed to collect ResultSet.");
		}
	}
	
	@Weaving
	private static final class MySqlSegments implements BiConsumer<ServerMessage, SynchronousSink<Segment>> {
		
		private MySqlSegments(
			boolean binary,
			Client client,
			Codecs codecs,
			@Nullable String syntheticKeyName) {
		}
		
        /**
         * Shared by reference with the result's rs_count, so rows counted after toResult returns
         * still reach the fetch step.
         */
        INT count = new INT();

		@Override
		public void accept(ServerMessage message, SynchronousSink<Segment> sink) {			
			if (message instanceof RowMessage) {
				// Only RowMessage increases the count; all other server messages pass through
				// uncounted.
				count.value++;
			}
		
			OriginMethod.call();
		}
		
	}

  static MySqlResult toResult(
      boolean binary,
      Client client,
      Codecs codecs,
      @Nullable String syntheticKeyName,
      Flux<ServerMessage> messages) {
	  
	  try {
		  // If isSafe is false or building the flux throws, control falls through to
		  // OriginMethod.call().
		  if(isSafe) {
			    MySqlSegments seg = new MySqlSegments(
			    	    binary,
			    	    client,
			    	    codecs,
			    	    syntheticKeyName);
			    
			 MySqlSegmentResult out = new MySqlSegmentResult(
		              OperatorUtils.discardOnCancel(messages)
		                  .doOnDiscard(ReferenceCounted.class, ReferenceCounted::release)
		                  .handle(seg)
		          );
			 
			 // Replaces the result's own INT with the handler's instance, so both read one
			 // counter.
			 out.rs_count = seg.count;			 
			 return out;
		  }
	  } catch(Throwable t) {
	  }
	  
	  return (MySqlResult) OriginMethod.call();
  }
    TraceContext ctx;
   SqlStepX sqlStepX;
    INT rs_count = new INT();
    long rs_stime;
    
    
	@Override
	public <T> Flux<T> map(BiFunction<Row, RowMetadata, ? extends T> mappingFunction) {
		// The context comes from the thread that calls map, which may differ from the one that ran
		// the query.
		ctx = TraceContextManager.getLocalContext();
		
		if(ctx != null) {
			rs_stime = System.nanoTime();			
			sqlStepX = ctx.rs_async_sql;
			// Cleared so that another map or another result does not record a fetch for this step
			// again.
			ctx.rs_async_sql = null;
		}
		
		Flux<T> out = (Flux<T>) OriginMethod.call();
		
		// doFinally runs on completion, error or cancel, so a fetch step is recorded however the
		// flux ends.
		return out.doFinally(signalType -> {            
            if (sqlStepX != null) {
                // Converts nanoseconds to milliseconds; for example, 25,000,000 ns elapsed gives
                // ftime 25.
                int ftime = (int) ((System.nanoTime() - rs_stime) / 1000000L);
                TxSql.fetch(ctx, sqlStepX.dbc, sqlStepX.hash,rs_count.value,ftime);
            }
        });
	}
    
  private final Flux<Segment> segments;
  
  private MySqlSegmentResult(Flux<Segment> segments) {
	  this.segments = segments;
  }

	@Override
	public Mono<Long> getRowsUpdated() {
		return (Mono<Long>) OriginMethod.call();
	}

	/**
	 * Unlike the BiFunction overload, this map records no fetch step.
	 */
	@Override
	public <T> Flux<T> map(Function<? super io.r2dbc.spi.Readable, ? extends T> mappingFunction) {
		return (Flux<T>) OriginMethod.call();
	}

	@Override
	public MySqlResult filter(Predicate<Result.Segment> filter) {
		return (MySqlResult) OriginMethod.call();
	}

	@Override
	public <T> Flux<T> flatMap(Function<Result.Segment, ? extends Publisher<? extends T>> mappingFunction) {
		return (Flux<T>) OriginMethod.call();
	}
}
