package dk.melnovex.security.acl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UserAclEntry implements Externalizable {
	private static final long serialVersionUID = 9084012131916612291l;
	public String userid;
	public String aclName;
	public Permission permission;
	public String description;

	public UserAclEntry(){
		
	}
	
	/**
	 * Initialize the userAclEntry
	 * @param userid
	 * @param aclName
	 * @param permission
	 */
	public UserAclEntry(String userid,String aclName,Permission permission) {
		this.userid = userid;
		this.permission = permission;
		this.aclName = aclName;
	}
	/**
	 * Check the permission of the system accessor on an acl; an acl name
	 * containing * matches every name starting with the part before the *
	 * @param userid
	 * @param acl
	 * @param permission
	 * @return true if the user, acl and permission match this entry
	 */
	public boolean checkPermission(String userid,String acl,int permission) {
		// Permission bits are tested first, so strings are compared only when a bit is shared. A
		// wildcard matches by prefix: "acl*" matches "acl1", "acl112" and "acl"; text after * is
		// ignored.
		if(this.permission.isPermission(permission) && (this.userid.equals(userid))) {
			int idx = this.aclName.indexOf('*');
			if(idx!=-1)
				return acl.startsWith(aclName.substring(0,idx));
			return this.aclName.equals(acl);
		}
		return false;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns the userid, which Principal.addAcl uses as its table key.
	 */
	public String getName() {
		return userid;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getName());
		sb.append(" - ");
		sb.append(aclName);
		return sb.toString();
	}
	
	public static void main(String[] args) {
		UserAclEntry acl = new UserAclEntry("testuser", "acl*",new Permission(5));
		long s = System.currentTimeMillis();
		for(int i=0;i<1000000;i++) {
			acl.checkPermission("testuser","acl1",Permission.EXECUTE);
		}
		// Total milliseconds over 1,000,000 calls divided by 1000 gives microseconds per call,
		// e.g. 250 ms prints 0.25.
		System.out.println("time:"+(System.currentTimeMillis()-s)/1000.0+"us/call");
		System.out.println(acl.checkPermission("testuser","acl112",Permission.EXECUTE));
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// No version number precedes these fields, and description comes before permission, unlike
		// AclEntry; readExternal keeps this order. userid and aclName must be non-null.
		out.writeUTF(userid);
		out.writeUTF(aclName);
		out.writeBoolean(description!=null);
		if(description!=null)
			out.writeUTF(description);
		out.writeObject(permission);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		userid = in.readUTF();
		aclName = in.readUTF();
		if(in.readBoolean()) {
			description = in.readUTF();
		}
		permission = (Permission) in.readObject();
		
	}

}
