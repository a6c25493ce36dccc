/*
 * Wraps a string-to-string parameter map; EMPTY wraps DefaultParams.DEFAULTS, not an empty map.
 */
package app.params;

import java.util.Map;

import defaults.DefaultParams;

public final class ParamsHolder {
	
	public static final ParamsHolder EMPTY = new ParamsHolder(DefaultParams.DEFAULTS);

	public final Map<String, String> values;

	public ParamsHolder(Map<String, String> values) {
		this.values = values;
	}

}
