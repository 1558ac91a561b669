/*
 * Gives a client an int id: the hash of its URL string.
 */
package io.belnofen.r2dbc.mysql.client;

public class WeaveClientAccess {

	public static int getDBC(Client client) {
		return client.getUrl().hashCode();
	}
}
