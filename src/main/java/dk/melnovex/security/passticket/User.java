/*
 * Holds one session's user record: identity, logon state, ACL entries, state variables and
 * objects, groups and a short history. It writes the record to and reads it from a versioned
 * binary form through Externalizable. writeExternal always writes format 10, while readExternal
 * reads a leading format number and then only the blocks that version contains, so both methods
 * must keep the same field order. Null strings travel as the marker "NuLl" and are turned back
 * into null by nullify. clone gives a copy whose collections are new containers holding the same
 * elements.
 */
package dk.melnovex.security.passticket;

import dk.melnovex.security.utils.RFC822Date;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves as a storage container for a locally stored user from a PassTicketServer.
 */
public class User implements Externalizable, Cloneable
{
	public volatile long lastAccessed;

	public volatile java.lang.String sessionID;
	public volatile java.lang.String password;
	public volatile java.lang.String userid;
	public volatile boolean isLoggedOn;
	public volatile Vector aclList;
	public volatile String customerID;
	public volatile String agreementID;
	public volatile boolean isInternalUser;
	public volatile String cicsUser;
	public volatile String cicsPassword;
	public volatile String username;
	public volatile long modifySerial;
	public volatile long lastModified;
	public volatile Hashtable stateVariables;
	public volatile int authenticationMethod;
	public volatile int authenticationLevel;
	public volatile Vector sessionHistory;
	public volatile String[] userGroups;
	public volatile Hashtable stateObjects;
        public volatile long delayedLogoffAt;
        /**
         * Transient: neither clone nor writeExternal copies it, so it is left null in clones and
         * in objects rebuilt by readExternal.
         */
        public transient ArrayList  interestedAgents;
	
	private static final long serialVersionUID = -6451901449245269442L;

	/**
	 * Builds the copy field by field rather than with Object.clone. The Vectors and Hashtables are
	 * cloned shallowly, so their elements are shared, and userGroups gets a new array holding the
	 * same strings.
	 */
	public Object clone()
	{
		User usr = new User();
		usr.lastAccessed = this.lastAccessed;
		usr.sessionID = this.sessionID;
		usr.password = this.password;
		usr.userid = this.userid;
		usr.isLoggedOn = this.isLoggedOn;
		if (this.aclList != null)
			usr.aclList = (Vector)this.aclList.clone();
		else
			usr.aclList = null;
		usr.customerID = this.customerID;
		usr.agreementID = this.agreementID;
		usr.isInternalUser = this.isInternalUser;
		usr.cicsUser = this.cicsUser;
		usr.cicsPassword = this.cicsPassword;
		usr.username = this.username;
		usr.modifySerial = this.modifySerial;
		usr.lastModified = this.lastModified;
		if (this.stateVariables != null)
			usr.stateVariables = (Hashtable)this.stateVariables.clone();
		else
			usr.stateVariables = null;
		
		if (this.stateObjects != null)
			usr.stateObjects = (Hashtable)this.stateObjects.clone();
		else
			usr.stateObjects = null;
		
		usr.authenticationMethod = this.authenticationMethod;
		usr.authenticationLevel = this.authenticationLevel;
		if (this.sessionHistory == null)
			usr.sessionHistory = null;
		else
			usr.sessionHistory = (Vector)this.sessionHistory.clone();
		// A null userGroups stays null in the copy, since the new User starts with that field
		// null.
		if (this.userGroups != null) {
			usr.userGroups= new String[this.userGroups.length];
			for (int i = 0; i < this.userGroups.length; i++) {
				usr.userGroups[i] = this.userGroups[i];
			}
        }

        usr.delayedLogoffAt = this.delayedLogoffAt;		
		return usr;
	}

	private String nullify(String text)
	{
		if ("NuLl".equals(text))
			return null;
		else
			return text;
	}
    
    /**
     * The User object has a layered version scheme.
     */
	public void readExternal (ObjectInput in)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		int oVersion;
		
		// The format number that writeExternal writes first; each block below is read only if the
		// stream is at least that version, and fields of absent blocks keep their defaults.
		oVersion = in.readInt();
		
		// all versions
		this.sessionID = nullify(in.readUTF());
		this.password = nullify(in.readUTF());
		this.userid = nullify(in.readUTF());
		this.isLoggedOn = in.readBoolean();

		int aclCount;
		aclCount = in.readInt();
		// A count of 0 gives a null list, so an empty aclList that was written out comes back as
		// null.
		if (aclCount == 0)
			this.aclList = null;
		else
		{
			this.aclList = new Vector();
			for (int i = 0; i < aclCount; i++)
				if (oVersion < 7)
					this.aclList.addElement(in.readUTF());
				else
					this.aclList.addElement(in.readObject());
		}
		this.customerID = nullify(in.readUTF());
		this.isInternalUser = in.readBoolean();
		this.cicsUser = nullify(in.readUTF());
		this.cicsPassword = nullify(in.readUTF());
		this.username = nullify(in.readUTF());
		this.modifySerial = in.readLong();
		this.lastModified = in.readLong();
		
		// version >= 2
		if (oVersion >= 2) {
			this.lastAccessed = in.readLong();
		}

		// version >= 3: [key=String:value=String]
		if (oVersion >= 3) {
			// For format 3 and up the table is always created, so a null stateVariables that was
			// written out comes back as an empty table.
			this.stateVariables = new Hashtable();
			int len = in.readInt();
			for (int i = 0; i < len; i++) {
				String key = in.readUTF();
				String value = in.readUTF();
				this.stateVariables.put(key, value);
			}
		}

		// version >= 4
		if (oVersion >= 4) {
			this.authenticationLevel = in.readInt();
			this.authenticationMethod = in.readInt();
		}

		// version >= 5
		if (oVersion >= 5)
		{
			int size = in.readInt();
			this.sessionHistory = new java.util.Vector(11);
			for (int i = 0; i < size; i++)
				this.sessionHistory.addElement(in.readUTF());
		}

		// version >= 6
		if (oVersion >= 6)
		{
			int groupsCount;
			// two unused ints
			in.readInt();
			in.readInt();
			groupsCount = in.readInt();
			// writeExternal writes -1 for null groups, so a negative count leaves userGroups
			// unchanged, while a count of 0 gives an empty array.
			if (groupsCount >= 0) {
				this.userGroups = new String[groupsCount];
				for (int i = 0; i < groupsCount; i++) {
					this.userGroups[i] = in.readUTF();
				}
			}
		}

		// version >= 7
		if (oVersion >= 7)
		{
			this.delayedLogoffAt = in.readLong();
		}

		// version >= 9
		if (oVersion >= 9) {
			this.agreementID = nullify(in.readUTF());
		}

		if (oVersion >= 10) {
			this.stateObjects = new Hashtable();
			int len = in.readInt();
			for (int i = 0; i < len; i++) {
				String key = in.readUTF();
				Object value = in.readObject();
				this.stateObjects.put(key, value);
			}
		}
	}
	
	public String toString()
	{
		return "Session: " + this.sessionID + ", user: " + this.userid +
			", isLoggedOn: " + this.isLoggedOn +
			", acl: " + this.aclList;
	}
	
	/**
	 * Keeps at most ten entries, each being RFC822Date.now() joined to the text with '@'. Adding
	 * an eleventh entry makes the size 11, so index 0, the oldest, is dropped.
	 */
	public synchronized void addHistory(String text)
	{
		if (this.sessionHistory == null)
			this.sessionHistory = new Vector(11);
		this.sessionHistory.addElement(RFC822Date.now()
		 +'@'+text);
		if (this.sessionHistory.size() > 10)
			this.sessionHistory.removeElementAt(0);
	}
	
	/**
	 * Returns the live Vector, not a copy, so changes made by callers alter this user's history;
	 * creates it empty when absent.
	 */
	public synchronized Vector getHistory()
	{
		if (this.sessionHistory == null)
			this.sessionHistory = new Vector(11);
		return this.sessionHistory;
	}

	public String[] getGroups() {
		return this.userGroups;
    }

	public void setGroups(String[] groups) {
		this.userGroups = groups;
	}
    
	public synchronized void writeExternal (ObjectOutput out)
		throws java.io.IOException
	{
		// Always format 10; readExternal relies on the writes below following the same order,
		// block by block.
		out.writeInt(10); // oVersion
		// oVersion = 1
		out.writeUTF(sessionID == null ? "NuLl" : sessionID);
		out.writeUTF(password == null ? "NuLl" : password);
		out.writeUTF(userid == null ? "NuLl" : userid);
		out.writeBoolean(isLoggedOn);
		int len;
		if (aclList != null) {
			len = aclList.size();
			out.writeInt(len);
			for (int i = 0; i < len; i++)
				out.writeObject(aclList.elementAt(i));
		}
		else
			out.writeInt(0);
		out.writeUTF(customerID == null ? "NuLl" : customerID);
		out.writeBoolean(isInternalUser);
		out.writeUTF(cicsUser == null ? "NuLl" : cicsUser);
		out.writeUTF(cicsPassword == null ? "NuLl" : cicsPassword);
		out.writeUTF(username == null ? "NuLl" : username);
		out.writeLong(modifySerial);
		out.writeLong(lastModified);
		// oVersion = 2
		out.writeLong(lastAccessed);
		// oVersion = 3
		if (stateVariables != null) {
			int stateVariableCount = stateVariables.size();
			out.writeInt(stateVariableCount);
			Enumeration elems = stateVariables.keys();
			while (elems.hasMoreElements()) {
				String key = (String)elems.nextElement();
				out.writeUTF(key);
				// Values go through toString, so any value that is not a String comes back from
				// readExternal as its String form.
				out.writeUTF(stateVariables.get(key).toString());
			}
		} else { // no state vars... 
			out.writeInt(0); // write length.
		}
		
		// oVersion = 4
		out.writeInt(authenticationLevel);
		out.writeInt(authenticationMethod);
		
		// oversion = 5
		int historySize = sessionHistory == null ? 0
		 : sessionHistory.size();
		out.writeInt(historySize);
		if (historySize > 0) {
			for (int i = 0; i < historySize; i++)
				out.writeUTF(sessionHistory.elementAt(i).toString());
		}
		
		// oversion = 6
		out.writeInt(-1); // unused
		out.writeInt(-1); // unused
		// -1 stands for a null array, which readExternal keeps distinct from an empty one.
		int groupSize = userGroups == null ? -1 : userGroups.length;
		out.writeInt(groupSize);
		if (groupSize > 0) {
			for (int i = 0; i < groupSize; i++)
				out.writeUTF(userGroups[i]);
		}
		
		// version = 7
		out.writeLong(delayedLogoffAt);

		// version = 9
		out.writeUTF(agreementID == null ? "NuLl" : agreementID);

		// version = 10
		int stateObjectCount;
		if (stateObjects != null) {
			stateObjectCount = stateObjects.size();
			out.writeInt(stateObjectCount);
			Enumeration elems = stateObjects.keys();
			while (elems.hasMoreElements()) {
				String key = (String)elems.nextElement();
				out.writeUTF(key);
				// Written with writeObject, so every value must be serialisable; setStateObject
				// only accepts Serializable values, but the public field can be filled directly.
				out.writeObject(stateObjects.get(key));
			}
		} else { // no state objects... 
			out.writeInt(0); // write length.
		}
		
		
		out.flush();
	}
	
	/**
	 * Creates the table on first use; Hashtable rejects a null key or value with
	 * NullPointerException.
	 */
	public synchronized void setStateObject(String key, Serializable value) {
		if (this.stateObjects == null)
			this.stateObjects = new Hashtable();
		this.stateObjects.put(key, value);
	}
	
	/**
	 * Returns null both when no state objects exist and when the key is absent.
	 */
	public Object getStateObject(String key) {
		if (this.stateObjects == null)
			return null;
		return this.stateObjects.get(key);
	}
	
	public synchronized void removeStateObject(String key) {
		if (this.stateObjects == null)
			return;
		this.stateObjects.remove(key);
	}

}
