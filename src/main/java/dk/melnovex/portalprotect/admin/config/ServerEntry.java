/*
 * A serializable top of the configuration tree: a configuration server with its type, the server
 * it extends, and its group entries.
 */
package dk.melnovex.portalprotect.admin.config;

import java.io.Serializable;

public class ServerEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String description;
	public String type;
	public String extend;
	public String bizParam;

	public GroupEntry[] groups;

}
