/*
 * Key pairing a server name with a function name, equal when both fields match and ordered by its
 * "server.function" text. Being Externalizable, it has a public no-argument constructor for
 * deserialization and writes a version number ahead of the two strings.
 */
package dk.melnovex.statistics;

import dk.melnovex.security.utils.Serializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.jalrevan.security.common.util.HashUtil;

public class ServerFunction implements Externalizable, Comparable
{
	private static final long serialVersionUID = -2126024938774483427L;
	
	public String server;
	public String function;
	
	public ServerFunction() {};
	public ServerFunction(String server, String function) {this.server = server; this.function = function;};
	
	public int hashCode() {
		return HashUtil.getSecuredHashKey(this);
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerFunction))
			return false;
		ServerFunction sf = (ServerFunction)obj;
		return sf.function.equals(function) && sf.server.equals(server);
	}

	public void readExternal(ObjectInput in) throws IOException {
		int ver = in.readInt();
		if (ver >= 1) {
			server = Serializer.readString(in);
			function = Serializer.readString(in);
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(1);	// Version
		Serializer.writeString(out, server);
		Serializer.writeString(out, function);
	}
	
	public String toString() {
		return server + "." + function;
	}
	
	/**
	 * Plain string order of toString, so ("a","x") sorts before ("b","a") because "a.x" precedes
	 * "b.a".
	 */
	public int compareTo(Object obj) throws ClassCastException {
		if (!(obj instanceof ServerFunction))
			throw new ClassCastException("cannot compare ServerFunction to " + obj.getClass());
		return toString().compareTo(((ServerFunction)obj).toString());
	}
}
