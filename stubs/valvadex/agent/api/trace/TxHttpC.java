// Stand-in for the agent's outgoing call API: a CALL line in the transaction's profile.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {

	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : new HttpcContext(ctx, spec, ctx.getElapsedTime());
	}

	public static void endHttpCall(HttpcContext hctx, int status, String message, Throwable error) {
		if (hctx != null)
			hctx.ctx.profile.add("CALL " + hctx.spec.driver + " " + hctx.spec.url + " step=" + hctx.spec.stepId + " "
					+ (hctx.ctx.getElapsedTime() - hctx.start) + "ms");
	}
}
