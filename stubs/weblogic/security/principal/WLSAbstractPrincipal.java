/*
 * Stand-in for the application server's WLSAbstractPrincipal, which no public registry serves.
 * Only what this project calls: a principal with a settable name.
 */
package weblogic.security.principal;

import java.io.Serializable;
import java.security.Principal;

public abstract class WLSAbstractPrincipal implements Principal, Serializable {
	private String name;

	public WLSAbstractPrincipal() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && String.valueOf(name).equals(String.valueOf(((WLSAbstractPrincipal) o).name));
	}

	public int hashCode() {
		return String.valueOf(name).hashCode();
	}

	public String toString() {
		return name;
	}
}
