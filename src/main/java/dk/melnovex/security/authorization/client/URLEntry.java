package dk.melnovex.security.authorization.client;

import java.io.Serializable;
import java.util.Vector;

/** 
 * An entry in the distributed ACL database.
 * Contains a symbolic name and a set of targets for this name.
 * A target is a URL which is considered to be a member of
 * this group.
 * 
 * @see ACLManager
 */
public class URLEntry implements Serializable {
	static final long serialVersionUID = 3743540848758818385L;
    private String urlName;
    private Vector principals = new Vector();

    /**
     * Get the name of the group
     * @return the name of the group as a String
     */
    public String getName() {
        return urlName;
    }

    /**
     * Creates a new Group entry with the specified name
     * @param name the name of the group
     */
    public URLEntry(String name) {
        urlName = name;
    }

    /**
     * Adds a new target to this group.
     * @param entry the symbolic name of one target
     */
    public void addPrincipal(String entry) {
        principals.addElement(entry);
    }

    /**
     * Get a list of members in this group
     * @return the list of targets
     */
    public Vector getPrincipals() {
        return principals;
    }

    public String toString() {
        return getName() + ' ' + principals;
    }
}
