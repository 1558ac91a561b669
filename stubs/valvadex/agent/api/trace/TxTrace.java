// Stand-in for the agent's transaction API: binds a transaction to the thread and prints it when it ends.
package valvadex.agent.api.trace;

import java.util.concurrent.ThreadLocalRandom;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {

	public static TraceContext startTx(String name) {
		if (TraceContextManager.getLocalContext() != null)
			return null;
		TraceContext ctx = new TraceContext();
		ctx.name = name;
		ctx.txid = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
		TraceContextManager.local.set(ctx);
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable error) {
		if (ctx == null || ctx.closed)
			return;
		ctx.closed = true;
		if (TraceContextManager.getLocalContext() == ctx)
			TraceContextManager.local.remove();
		StringBuilder out = new StringBuilder("[TX] " + ctx.name + " txid=" + ctx.txid + " mtid=" + ctx.mtid
				+ " caller=" + ctx.mcaller_txid + "/" + ctx.mcaller_stepId);
		for (String line : ctx.profile)
			out.append("\n    ").append(line);
		Logger.println(out.toString());
	}
}
