// Stand-in for the MySQL R2DBC driver's operator helpers.
package io.belnofen.r2dbc.mysql.internal.util;

import reactor.core.publisher.Flux;

public class OperatorUtils {

	public static <T> Flux<T> discardOnCancel(Flux<T> source) {
		return source;
	}
}
