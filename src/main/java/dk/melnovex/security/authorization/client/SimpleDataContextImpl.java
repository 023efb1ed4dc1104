/*
 * Holds data context keys and values in a plain HashMap; getKeys and toMap return new copies, so
 * changing them does not touch the stored entries.
 */
package dk.melnovex.security.authorization.client;

import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory data context.
 */
public class SimpleDataContextImpl implements IDataContext {
	private final Map<String, String> values = new HashMap<String, String>();

	public String[] getKeys() {
		return values.keySet().toArray(new String[values.size()]);
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public Map<String, String> toMap() {
		return new HashMap<String, String>(values);
	}
}
