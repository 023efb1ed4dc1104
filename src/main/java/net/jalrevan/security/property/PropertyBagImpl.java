/*
 * Stores named properties in a HashMap, with the String-keyed attribute methods delegating to it.
 * load() fills the map from the properties file given at construction, found by PropertyFileLoader
 * on the file system or classpath; a missing file is logged, not thrown.
 */
package net.jalrevan.security.property;

import dk.melnovex.log.Logger;

import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * A base implementation of the interface <code>PropertyBag</code>.
 * <br><br>
 *
 */
public class PropertyBagImpl extends HashMap<Object, Object> implements PropertyBag {
	private static final long serialVersionUID = 1L;

	/**
	 * When null, load() does nothing and the bag stays as filled by callers.
	 */
	private String fileName = null;
	private static final String loggerName="PropertyBagImpl";

	public PropertyBagImpl(String pFileName) {
		fileName = pFileName;
	}

	public void setAttribute(String name, Object attribute) {
		put(name, attribute);
	}

	public Object[] getParameterNames() {
		Set<Object> s = keySet();
		// Keys come back as Objects, because the Map methods can add non-String keys.
		return s.toArray();
	}

	public Object getAttribute(String name) {
		return get(name);
	}
	
	public void load() {
		if (fileName != null) {
			try {
				Properties asProperties = PropertyFileLoader.load(fileName);
				// An empty file adds nothing and skips the info log; otherwise file values
				// overwrite existing entries with the same keys.
				if (asProperties != null && asProperties.size() > 0) {
					putAll(asProperties);
					Logger.info(loggerName,"PROPBAG10001",
							"Loaded validation properties: "+ fileName);
				}
			} catch (PropertyBagException pbe) {
				// The failure is swallowed, so the bag keeps whatever it held before load().
				Logger.error(loggerName,"PROPBAG10001",
						"Configuration or classpath error",
						"Could not load validation configuration file usiValidation.properties", pbe);
			}
		}
	}
}
