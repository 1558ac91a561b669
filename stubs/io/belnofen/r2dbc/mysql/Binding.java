// Stand-in for the MySQL R2DBC driver's values bound to one execution.
package io.belnofen.r2dbc.mysql;

public class Binding {

	private final Object[] parameters;

	public Binding(Object... parameters) {
		this.parameters = parameters;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
