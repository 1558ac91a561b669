package io.belnofen.r2dbc.mysql.codec;

public class WeaveCodecAccess {

	/**
	 * Appends the values comma separated, after any already in the builder.
	 */
	public static void toString(StringBuilder sb, Object[] values) {
		// Nulls print as "null"; an empty array appends nothing.
		for (Object v : values) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(v);
		}
	}
}
