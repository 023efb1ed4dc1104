/*
 * A serializable leaf of the configuration tree: one key and value with its description and
 * bizParam.
 */
package dk.melnovex.portalprotect.admin.config;

import java.io.Serializable;

public class PropertyEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	public String key;
	public String value;
	public String description;
	public String bizParam;

}
