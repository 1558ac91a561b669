// Stand-in for the agent's logger: prints to standard output.
package valvadex.agent;

public class Logger {

	public static void println(String msg) {
		System.out.println(msg);
	}

	public static void println(String id, String msg) {
		println("[" + id + "] " + msg);
	}

	public static void println(String id, int interval, String msg) {
		println(id, msg);
	}
}
