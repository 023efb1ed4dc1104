/*
 * A serializable configuration group, holding its name, description, bizParam and the property
 * entries under it.
 */
package dk.melnovex.portalprotect.admin.config;

import java.io.Serializable;

public class GroupEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String description;
	public String bizParam;

	public PropertyEntry[] properties;

}
