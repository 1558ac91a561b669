// Stand-in for the MySQL R2DBC driver's connection client.
package io.belnofen.r2dbc.mysql.client;

public interface Client {

	String getUrl();
}
