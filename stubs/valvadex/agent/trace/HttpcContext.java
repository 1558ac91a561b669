// Stand-in for the agent's outgoing call in progress.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {

	public final TraceContext ctx;
	public final HttpCallSpec spec;
	public final long start;

	public HttpcContext(TraceContext ctx, HttpCallSpec spec, long start) {
		this.ctx = ctx;
		this.spec = spec;
		this.start = start;
	}
}
