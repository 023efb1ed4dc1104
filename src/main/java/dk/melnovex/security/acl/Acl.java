package dk.melnovex.security.acl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Externalizable still uses serialVersionUID, so changing it makes previously written streams
 * unreadable.
 */
public class Acl implements Externalizable {
	private static final long serialVersionUID = 3374737262636464434l;
	private String name;
	private String description;
	private Vector aclEntries = new Vector();
	
	/**
	 * Externalizable needs a public no-argument constructor; readExternal fills the fields
	 * afterwards.
	 */
	public Acl() {
		
	}
	
	public Acl(String name) {
		this.name = name;
	}
	
	/**
	 * Adds an AclEntry to this ACL
	 * @param principal
	 * @param permission
	 * @param description
	 */
	public void addAclEntry(String principal,Permission permission,String description) {
		AclEntry ae = new AclEntry();
		ae.permission = permission;
		ae.principal = principal;
		ae.description = description;
		aclEntries.addElement(ae);
	}

	/**
	 * Returns the live vector, so changes made through it alter this ACL.
	 */
	public Vector getAclEntries() {
		return aclEntries;
	}
	
	/**
	 * Adds an AclEntry to this ACL
	 * @param principal
	 * @param permission
	 * @param description
	 */
	public void addAclEntry(String principal,String permission,String description) {
		addAclEntry(principal,new Permission(permission),description);
	}
	
	/**
	 * Grants if any entry has exactly this principal and shares at least one bit with permission;
	 * no group membership or wildcard is considered. principal must be non-null.
	 */
	public boolean checkPermission(String principal,int permission) {
		for(int i=0;i<aclEntries.size();i++) {
			AclEntry ae = (AclEntry) aclEntries.elementAt(i);
			if (principal.equals(ae.principal) && ae.permission.isPermission(permission))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the acls whose name matches aclName; an acl name containing *
	 * matches every name starting with the part before the *
	 */
	public static Acl[] getMatchingAcls(Acl[] acls,String aclName) {
		if (aclName==null)
			throw new NullPointerException("aclName==null");
		Vector result = new Vector();
		// The wildcard comes from each stored acl name, not from aclName: a stored "sys*" matches
		// "system", and a stored name of just * matches every name.
		for(int i=0;i<acls.length;i++) {
			String aclName1 = acls[i].getName();
			int idx = aclName1.indexOf('*');
			if(idx!=-1) {
				if(aclName.startsWith(aclName1.substring(0,idx)))
					result.addElement(acls[i]);
			} else {
				if(aclName.equals(aclName1))
					result.addElement(acls[i]);
			}
		}
		if(result.size()==0)
			return new Acl[0];
		Acl[] newAcls = new Acl[result.size()];
		result.toArray(newAcls);
		return newAcls;
	}
	
	/**
	 * Every element must be an Acl, or copyInto throws ArrayStoreException.
	 */
	public static Acl[] toArray(Vector list) {
		Acl[] acls = new Acl[list.size()];
		list.copyInto(acls);
		return acls;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getName() {
		return name;
	}
	
	public String toString() {
		return aclEntries.toString();
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF takes no null, so name must be set before writing and an unset description is
		// written as an empty string. The version int comes first so readExternal can choose the layout.
		out.writeInt(1); // Version number
		out.writeUTF(name);
		out.writeUTF(description == null ? "" : description);
		out.writeObject(aclEntries);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int ver = in.readInt(); // Version number
		// Any version of 1 or above is read with the version 1 layout; a lower value leaves all
		// fields unset.
		if(ver>=1) {
			name = in.readUTF();
			description = in.readUTF();
			aclEntries = (Vector) in.readObject();
		}
	}
}
