/*
 * Turns Jasync statement data into ids and text: values keyed by index become one comma-separated
 * string in index order, and a connection becomes an int hashed from its host, port and database.
 */
package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.ConcreteConnectionBase;
import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.Connection;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class MyJasyncAccess {

	public static String toParamString(Map<Integer, Object> values) {
		// TreeMap orders by key, so {1=7, 0="x"} gives "x,7" whatever the input map's order; a
		// null value prints as "null".
		return new TreeMap<>(values).values().stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	public static int getDBC(Supplier<Connection> clientSupplier) {
		// Throws ClassCastException when the supplied Connection is not a ConcreteConnectionBase.
		Configuration conf = ((ConcreteConnectionBase) clientSupplier.get()).getConfiguration();
		return ("mysql://" + conf.getHost() + ":" + conf.getPort() + "/" + conf.getDatabase()).hashCode();
	}
}
