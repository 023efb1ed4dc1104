package dk.melnovex.security.authorization.client;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/** 
 * ACLEntry is an entry in the distributed ACL database.
 * An ACL entry contains an arbitrary name, and a set of
 * permissions.
 * see ACLManager for more details
 */
 
public class ACLEntry implements Serializable {
    static final long serialVersionUID = -2359474745403712860L;
    private String aclName;
    private String appName;
    private Vector permissions = new Vector();
	private Vector dataPolicies = new Vector();

    /**
     * Get the name of this ACL Entry
     * @return the name of this entry
     */
    public String getName() {
        return aclName;
    }

    /**
     * Get the name of this application
     * @return the name of this application
     */
    public String getAppName() {
        return appName;
    }
	
	public void setAppName(String appName){
		this.appName = appName;
	}

    /**
     * Create an ACL entry with the specified application and name
     * @param appName the name of the application
     * @param aclName the name of this ACL entry
     */
    public ACLEntry(String appName, String aclName) {
        this.aclName = aclName;
        this.appName = appName;
    }

    /**
     * Create an ACL entry with the specified name
     * @param name the name of this ACL entry
     */
	
    public ACLEntry(String name) {
        aclName = name;
    }

    /**
     * Add a permission to this ACL Entry
     * @param entry the permission to be added
     */
    public void addPermission(PermissionEntry entry) {
        permissions.addElement(entry);
    }

    /**
     * Get all non-data permissions for this entry
     * @return a java.util.Vector of all permissions
     */
    public Vector getPermissions() {
        return permissions;
    }	
	
	
    /**
     * Add a data policy to this ACL Entry
     * @param entry the data policy to be added
     */
    public void addDataPolicy(DataPolicyEntry entry) {
        dataPolicies.addElement(entry);
    }

    /**
     * Get all data policies for this entry
     * @return an array of all data policies, or null if there are none
     */
    public DataPolicyEntry[] getDataPolicies() {
		if (dataPolicies == null || dataPolicies.size() == 0)
			return null;
		DataPolicyEntry[] dpa = new DataPolicyEntry[dataPolicies.size()];
		dataPolicies.copyInto(dpa);
        return dpa;
    }	
	
	
    public String toString() {
        return getAppName() + ":" + getName() + "/" + getPermissions() + "%" + Arrays.toString(getDataPolicies());
    }
}
