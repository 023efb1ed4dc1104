package dk.melnovex.security.authorization.client;

import java.io.Serializable;
import java.util.Vector;

/** 
 * Permissions are contained in ACL entries in the distributed ACL database.
 * Permissions are named collection of groups to which they pertain.
 * 
 * @see ACLManager
 * @see ACLEntry
 */
public class PermissionEntry implements Serializable {
	static final long serialVersionUID = 2296028013031420112L;
    private String name;
    private Vector members = new Vector();

    /**
     * Get the name of this permission
     * @return the name of this permission
     */
    public String getName() {
        return name;
    }

    /**
     * Get the groups that are members of this permission.
     * The retun value is a (String) array to this vector
     * @return a String array of members
     */
    public String[] getMembers() {
		String sa[] =  new String[members.size()];
		members.copyInto(sa);
        return sa;
    }
	
    /**
     * creates a permission entry with a specified name
     * @param name the name of the permission
     */
    public PermissionEntry(String name) {
        this.name = name;
    }

    /**
     * Add a member to this permission
     * The member must be the short name of the group that is
     * added
     * @param member a specific group name
     */
    public void addMember(String member) {
        members.addElement(member);
    }

    public String toString() {
        return getName();
    }
}
