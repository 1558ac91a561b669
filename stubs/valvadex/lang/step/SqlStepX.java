// Stand-in for the agent's SQL step: the connection and SQL it was made for.
package valvadex.lang.step;

public class SqlStepX {

	public int dbc, hash;
}
