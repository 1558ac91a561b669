// Stand-in for the agent's description of an outgoing call.
package valvadex.agent.api.trace;

public class HttpCallSpec {

	public String driver, host, url;
	public int port;
	public long stepId;
}
