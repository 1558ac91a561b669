/*
 * Holds one flag, read once from the system property of the same name.
 */
package valvadex.spring3_2;

public class WeaveConf {

	public static boolean debug_r2dbc_async_fail_trace_log = Boolean.getBoolean("debug_r2dbc_async_fail_trace_log");
}
