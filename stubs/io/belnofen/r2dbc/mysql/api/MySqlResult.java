// Stand-in for the MySQL R2DBC driver's result type.
package io.belnofen.r2dbc.mysql.api;

import io.r2dbc.spi.Result;

public interface MySqlResult extends Result {
}
