package dk.melnovex.security.authorization.client;

import java.io.Serializable;
import java.util.Vector;

/** 
 * An entry in the distributed ACL database.
 * Contains a name, a short name, a description and a set of
 * member ids of this group.
 * 
 * @see ACLManager
 * @see URLEntry
 */
public class GroupEntry implements Serializable {
	static final long serialVersionUID = -6743958464429858963L;
    protected String groupName;
    protected String shortName;
    protected String description;
    protected Vector members = new Vector();

    /**
     * Get the name of the group
     * @return the name of the group as a String
     */
    public String getName() {
        return groupName;
    }
	
    /**
     * Get the short name of the group
     * @return the short name of the group as a String
     */
    public String getShortName() {
        return shortName;
    }	

    /**
     * Creates a new Group entry with the specified name
     * @param name the name of the group
     */
    public GroupEntry(String name, String shortName) {
        groupName = name;
        this.shortName = shortName;
		this.description = name;
    }

    /**
     * Adds a new login ID to this group; the id represent an existing user
     * @param member the name of the user to be added
     */
    public void addMember(String member) {
        members.addElement(member);
    }

    /**
     * Get a list of members in this group
     * @return the list of member ids
     */
    public Vector getMembers() {
        return members;
    }
	
	
	/**
	 * Set the description of this group
	 */
    public void setDescription(String desc) {
        description = desc;
    }	
	
	/**
	 *	Get the description of this group
	 */
    public String getDescription() {
        return description;
    }		

    public String toString() {
        return groupName;
    }
}
