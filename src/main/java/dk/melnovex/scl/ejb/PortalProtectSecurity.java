package dk.melnovex.scl.ejb;

import java.rmi.RemoteException;

public interface PortalProtectSecurity {

	/**
	 * Sets the security context.
	 *
	 * @param context the security context.
	 */
	void setSecurityContext(PortalProtectSecurityContext context) throws RemoteException;

}
