// Stand-in for the MySQL R2DBC driver's message carrying one row.
package io.belnofen.r2dbc.mysql.message.server;

public class RowMessage implements ServerMessage {
}
