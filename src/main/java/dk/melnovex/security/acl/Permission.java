/*
 * Represents a set of access rights as an int bit mask of five flags, built from a number or from
 * names. The String constructor looks up each item produced by Listed through getPermission and
 * ORs it into the mask. isPermission tests whether any bit is shared, and toString and
 * toAccessList turn the mask back into text. The externalized form is the bare int.
 */
package dk.melnovex.security.acl;

import dk.melnovex.security.utils.Listed;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

public class Permission implements Externalizable {
	private static final long serialVersionUID = 5865828288976685437l;
	/**
	 * Each flag is its own bit, so flags combine with OR; ALL is 0x10|0x8|0x4|0x2|0x1 = 0x1f.
	 */
	public static final int SEARCH = 0x10;
	public static final int DELETE = 0x8;
	public static final int READ = 0x4;
	public static final int WRITE = 0x2;
	public static final int EXECUTE = 0x1;
	public static final int NO_ACCESS = 0x0;
	public static final int ALL = 0x1f;
	private static final String SEARCH_STRING = "search";
	private static final String DELETE_STRING = "delete";
	private static final String READ_STRING = "read";
	private static final String EXECUTE_STRING = "execute";
	private static final String WRITE_STRING = "write";
	private static final String NO_ACCESS_STRING = "no-access";
	
	private int permission = 0x0;
	
	public Permission() {
		
	}
	
	public Permission(int permission) {
		setPermission(permission);
	}
	
	/**
	 * Starts from 0 and ORs in each named item, so duplicates do no harm and unrecognised names
	 * add nothing; the items "read" and "execute" give 0x4|0x1 = 0x5.
	 */
	public Permission(String permission) {
		Listed l = new Listed(permission);
		Vector list = l.toVector();
		for(int i=0;i<list.size();i++) {
			String perm = (String) list.elementAt(i);
			orPermission(getPermission(perm));
		}
	}
	
	/**
	 * @return Returns the permission.
	 */
	public int getPermission() {
		return permission;
	}
	/**
	 * @param permission The permission to set.
	 */
	public Permission setPermission(int permission) {
		this.permission = permission;
		return this;
	}
	
	/**
	 * Converts from String to Permission
	 * @param aPermission
	 * @return the matching permission, or no access if the name is unknown
	 */
	public Permission getPermission(String aPermission) {
		// Names match case-insensitively after trimming, while "*" must match exactly after
		// trimming and grants ALL; a null argument throws NullPointerException from trim.
		if(READ_STRING.equalsIgnoreCase(aPermission.trim()))
			return new Permission(READ);
		if(WRITE_STRING.equalsIgnoreCase(aPermission.trim()))
			return new Permission(WRITE);
		if(EXECUTE_STRING.equalsIgnoreCase(aPermission.trim()))
			return new Permission(EXECUTE);
		if(DELETE_STRING.equalsIgnoreCase(aPermission.trim()))
			return new Permission(DELETE);
		if(SEARCH_STRING.equalsIgnoreCase(aPermission.trim()))
			return new Permission(SEARCH);
		if(NO_ACCESS_STRING.equalsIgnoreCase(aPermission.trim()))
			return new Permission(NO_ACCESS);
		if("*".equals(aPermission.trim()))
			return new Permission(ALL);
		// Unknown names fall through to no access instead of failing.
		return new Permission(NO_ACCESS);
	}
	
	/**
	 * Adds a permission to the Permission int
	 * @param permission
	 */
	public Permission orPermission(Permission permission) {
		this.permission |= permission.getPermission();
		return this;
	}
	
	/**
	 * Adds a permission to the Permission int
	 * @param permission
	 */
	public Permission orPermission(int permission) {
		this.permission |= permission;
		return this;
	}
	
	public boolean isPermission(int permission) {
		// True when any requested bit is held, not all of them: with 0x5 held, asking for 0x3
		// gives 0x1 and passes, while asking for NO_ACCESS always fails.
		return (permission & this.permission)>0;
	}
	
	public boolean isPermission(Permission permission) {
		return isPermission(permission.getPermission());
	}
	
	/**
	 * Letters follow the order s, r, w, x, d rather than bit order, so 0x5 prints as -r-x-.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(isPermission(SEARCH)?'s':'-');
		sb.append(isPermission(READ)?'r':'-');
		sb.append(isPermission(WRITE)?'w':'-');
		sb.append(isPermission(EXECUTE)?'x':'-');
		sb.append(isPermission(DELETE)?'d':'-');
		return sb.toString();
	}
	
	public String toAccessList() {
		Vector permissions  =new Vector();
		if(isPermission(SEARCH))
			permissions.add(SEARCH_STRING);
		if(isPermission(READ))
			permissions.add(READ_STRING);
		if(isPermission(WRITE))
			permissions.add(WRITE_STRING);
		if(isPermission(EXECUTE))
			permissions.add(EXECUTE_STRING);
		if(isPermission(DELETE))
			permissions.add(DELETE_STRING);
		Listed list = new Listed(permissions);
		return list.toString(",");
	}
	
	public static void main(String[] args) {
		try {
			Permission p = new Permission("read, execute");
			System.out.println(p.isPermission(EXECUTE));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the mask is written, with no version number, so readExternal must read exactly one
		// int.
		out.writeInt(permission);
	    
	}
	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		permission = in.readInt();
	}
}
