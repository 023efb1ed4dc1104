package dk.melnovex.security.acl;

import dk.melnovex.security.authorization.client.GroupEntry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

public class Group extends Principal implements Externalizable {
	private static final long serialVersionUID = 43390123312312123l;
	
	protected Vector members = new Vector();
	
	/**
	 * Needed by Externalizable so the group can be created before readExternal runs.
	 */
	public Group() {
		
	}
	
	public Group(String name) {
		super(name);
	}
	
	public void addMember(String name) {
		members.addElement(name);
	}
	
	public void setMembers(Vector members) {
		this.members = members;
	}
	
	public Vector getMembers() {
		return members;
	}
	
	/**
	 * Check if a user is in the group
	 * @param name
	 * @return true if in group or group is everyone
	 */
	public boolean hasMember(String name) {
		// Only the exact, case-sensitive name "everyone" makes every name a member, whatever
		// members holds.
		if(getName().equals("everyone"))
			return true;
		
		return members.contains(name);
	}
	
	public static Group everyone() {
		return new Group("everyone");
	}
	
	/**
	 * Create a group from a groupEntry
	 * @param ge
	 */
	public Group(GroupEntry ge) {
		this(ge.getName());
		// Replaces the empty default vector with the entry's own member list.
		members = ge.getMembers();
	}
	
	public void removeMember(String string) {
		members.removeElement(string);
	}
	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Principal's fields come first, then members; readExternal reads in the same order.
		super.writeExternal(out);
		out.writeObject(members);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		members = (Vector) in.readObject();
	}
	public String toString() {
		return getName();
	}
}
