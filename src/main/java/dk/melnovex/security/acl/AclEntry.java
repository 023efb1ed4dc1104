/*
 * Holds one permission granted to one principal, with an optional description. It is externalized
 * as a version int, the principal, the Permission object and a flag telling whether a description
 * follows. readExternal reads them back in the same order, and only when the version is at least
 * 1.
 */
package dk.melnovex.security.acl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AclEntry implements Externalizable {

	private static final long serialVersionUID = 4323323423442342745l;
	
	/**
	 * The group or person the permission applies to
	 */
	public String principal;
	/**
	 * The permission
	 */
	public Permission permission;
	/**
	 * Description of permission
	 */
	public String description;
	
	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(1); // version number
		out.writeUTF(principal);
		out.writeObject(permission);
		// The flag lets a null description be left out when writing and come back as null when
		// reading.
		out.writeBoolean(description!=null);
		if(description!=null)
			out.writeUTF(description);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt(); // version number
		if(version>=1) {
			principal = in.readUTF();
			permission = (Permission) in.readObject();
			if(in.readBoolean()) {
				description = in.readUTF();
			}
		}
	}
	
	public String toString() {
		return "["+principal+":"+permission+"]";
	}

}
