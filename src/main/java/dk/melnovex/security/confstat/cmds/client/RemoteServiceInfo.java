/*
 * Describes a remote service as a Properties table under predefined keys such as name, route
 * table, state, status text and ping, and is sent through Externalizable. Two instances are equal
 * when both have the same non-null name. writeExternal writes version 2, a presence flag and the
 * table. readExternal reads the table only from version 2 or later, so an older stream keeps the
 * fresh table from the constructor.
 */
package dk.melnovex.security.confstat.cmds.client;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * 
 * Remote service description
 * 
 */
public class RemoteServiceInfo implements Externalizable {
	public static final long serialVersionUID = -9151441653028762565L;

	// -----Predefined properties BEGIN-----

	public static final String NAME = "server.name";

	public static final String ROUTE_TABLE = "server.route.table";

	public static final String STATE = "server.state";

	public static final String STATUS_TEXT = "server.status.text";

	public static final String PING = "server.ping";

	public static final int version = 2;

	// -----Predefined properties END-----

	private Properties props = new Properties();

	public RemoteServiceInfo() {
		// Seeds PING with "0" so getPing can parse it on a new instance.
		this.setPing(0L);
	}

	public boolean equals(Object obj) {

		if (obj instanceof RemoteServiceInfo) {
			RemoteServiceInfo rsi = (RemoteServiceInfo) obj;

			return ((rsi != null) && (rsi.getName() != null) && (rsi.getName().equals(this.getName())));

		} else {
			return false;
		}

	}

	/**
	 * @return name of the service
	 */
	public String getName() {
		if (props == null) {
			return null;
		} else {
			return props.getProperty(NAME);
		}
	}

	/**
	 * @return current status text of the service
	 */
	public String getStatusText() {
		return props.getProperty(STATUS_TEXT);
	}

	/**
	 * @return current serviceState
	 */
	public ServiceState getState() {
		// STATE holds a ServiceState object rather than a string, so it is read with get;
		// Properties.getProperty returns null for non-string values.
		return (ServiceState) props.get(STATE);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

		int ver = in.readInt();

		if (ver >= 2) {
			boolean propsPresent = in.readBoolean();
			if (propsPresent) {
				this.props = (Properties) in.readObject();
			}
		}

	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(version);

		out.writeBoolean(this.props != null);
		if (this.props != null) {
			out.writeObject(this.props);
		}
	}

	/**
	 * @return Returns the props.
	 */
	public Properties getProps() {
		return props;
	}

	/**
	 * @param props
	 *            The props to set.
	 */
	public void setProps(Properties props) {
		this.props = props;
	}

	/**
	 * 
	 * @param name
	 *            the key
	 * @return the value
	 */
	public Object getProperty(String name) {
		return props.get(name);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Keys are sorted through a TreeSet, so the output has one "name = value" line per key in
		// alphabetical order.
		Vector list = new Vector(new TreeSet(this.props.keySet()));
		for (int i = 0; i < list.size(); i++) {
			String name = (String) list.elementAt(i);
			String value = this.props.get(name).toString();
			sb.append(name + " = " + value + "\n");
		}

		return sb.toString();
	}

	/**
	 * After setProps with a table lacking PING, parseLong(null) throws NumberFormatException.
	 */
	public long getPing() {
		return Long.parseLong(props.getProperty(PING));
	}

	public void setPing(long ping) {
		props.setProperty(PING, Long.toString(ping));
	}

}
