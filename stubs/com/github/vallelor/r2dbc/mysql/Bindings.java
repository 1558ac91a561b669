// Stand-in for the async SQL driver's bound values, by index.
package com.github.vallelor.r2dbc.mysql;

import java.util.Map;
import java.util.TreeMap;

public class Bindings {

	private final Map<Integer, Object> current = new TreeMap<>();

	public Map<Integer, Object> current() {
		return current;
	}
}
