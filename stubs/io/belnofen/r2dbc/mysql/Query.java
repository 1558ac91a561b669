// Stand-in for the MySQL R2DBC driver's parsed query.
package io.belnofen.r2dbc.mysql;

public class Query {

	private final String sql;

	public Query(String sql) {
		this.sql = sql;
	}

	public String getFormattedSql() {
		return sql;
	}
}
