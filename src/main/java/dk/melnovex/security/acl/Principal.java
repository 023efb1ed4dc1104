package dk.melnovex.security.acl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Principal implements Externalizable {
	private String name;
	private String description;
	private String dn;
	private String o;
	private String ou;
	private String owner;
	Hashtable acls = new Hashtable();
	Hashtable permissions = new Hashtable();
		
	/**
	 * Used by subclasses when they are created for readExternal.
	 */
	public Principal() {
		
	}
	public Principal(String name) {
		// name must be non-null; surrounding whitespace is dropped.
		this.name = name.trim();
	}
	public String getName() {
		return name;
	}
	/**
	 * Both tables use acl.getName() as key, which for UserAclEntry is the userid; a second entry
	 * with the same key replaces both values. Synchronized so concurrent calls keep the two tables
	 * paired.
	 */
	public synchronized Principal addAcl(UserAclEntry acl,Permission permission) {
		acls.put(acl.getName(),acl);
		permissions.put(acl.getName(),permission);
		return this;
	}
	/**
	 * Check the permission of the system accessor
	 * @param aclName
	 * @param permission
	 * @return true if the stored permission for the acl shares any bit with the given permission
	 */
	public boolean checkPermission(String aclName,Permission permission) {
		// An acl name never added through addAcl has no stored permission and is denied.
		Permission stored = (Permission) permissions.get(aclName);
		if(stored != null && stored.isPermission(permission)) 
			return true;
		return false;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		Vector list = new Vector(acls.keySet());
		for (int i = 0; i < list.size(); i++) {
			String aclName = (String) list.elementAt(i);
			Permission permission = (Permission) permissions.get(aclName);
			UserAclEntry acl = (UserAclEntry) acls.get(aclName);
			sb.append(getName()+"\t"+permission.toString()+"\t"+acl.toString()+"\n");
		}
		return sb.toString();
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF takes no null, so unset fields are written as empty strings. The acl and permission tables are
		// not written and are empty after reading. ou precedes o, as in readExternal.
		writeString(out, name);
		writeString(out, description);
		writeString(out, dn);
		writeString(out, ou);
		writeString(out, o);
		writeString(out, owner);
	}
	private static void writeString(ObjectOutput out, String s) throws IOException {
		out.writeUTF(s == null ? "" : s);
	}
	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		name = in.readUTF();
		description = in.readUTF();
		dn = in.readUTF();
		ou = in.readUTF();
		o = in.readUTF();
		owner = in.readUTF();
	}

}
