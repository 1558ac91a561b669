// Stand-in for the MySQL R2DBC driver's codecs.
package io.belnofen.r2dbc.mysql.codec;

public interface Codecs {
}
