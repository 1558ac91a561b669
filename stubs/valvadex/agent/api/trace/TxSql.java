// Stand-in for the agent's SQL step API: SQL and fetch lines in the transaction's profile.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class TxSql {

	public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String param, int elapsed, Throwable error) {
		ctx.profile.add("SQL " + sql + " [" + param + "] dbc=" + dbc + " " + elapsed + "ms"
				+ (error == null ? "" : " error=" + error));
		SqlStepX step = new SqlStepX();
		step.dbc = dbc;
		step.hash = sql.hashCode();
		return step;
	}

	public static void fetch(TraceContext ctx, int dbc, int hash, int count, int ms) {
		ctx.profile.add("FETCH rows=" + count + " dbc=" + dbc + " sql=" + hash + " " + ms + "ms");
	}
}
