// Stand-in for the async SQL driver's connection.
package com.github.vallelor.sql.db;

public interface Connection {

	String getUrl();
}
