// Stand-in for the agent's transaction: its ids, async marks and profile lines.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.SqlStepX;

public class TraceContext {

	public String name;
	public long txid, mtid, mcaller_txid, mcaller_stepId;
	public boolean closed;
	public long rs_async_stime;
	public SqlStepX rs_async_sql;
	public final List<String> profile = new ArrayList<>();
	private final long start = System.currentTimeMillis();

	public long getElapsedTime() {
		return System.currentTimeMillis() - start;
	}
}
