package com.github.vallelor.r2dbc.mysql;

import com.github.vallelor.sql.db.Connection;

import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class MyJsyncAccess {

	public static String toParamString(Map<Integer, Object> values) {
		return values.values().stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	public static int getDBC(Supplier<Connection> clientSupplier) {
		return clientSupplier.get().getUrl().hashCode();
	}
}
