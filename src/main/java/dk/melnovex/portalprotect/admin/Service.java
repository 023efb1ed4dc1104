package dk.melnovex.portalprotect.admin;

import dk.melnovex.security.confstat.cmds.client.ServiceState;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Identifies the name of a PortalProtect managed service together with its current status
 * 
 * 
 */
public class Service implements Externalizable
{
	private static final long serialVersionUID = -1;

	/**
	 * Name of PortalProtect service. may be either configuration or status service  
	 */
	public String name;

	/**
	 * Current state of the service
	 */
	public ServiceState	status;
	
	public long pingTime;

	public Service()
	{
		name = "Unknown";
		status = new ServiceState();
		pingTime = -1;
	}

	public Service(String name, ServiceState status)
	{
		this.name = name;
		this.status = status;
		this.pingTime = -1;
	}

	public Service(String name, ServiceState status, long pingtime)
	{
		this.name = name;
		this.status = status;
		this.pingTime = pingtime;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
        in.readInt(); // Version
        name = in.readUTF();
        status = new ServiceState();
        status.readExternal(in);
        pingTime = in.readLong();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
        out.writeInt(1); // Version
        out.writeUTF(name);
        status.writeExternal(out);
        out.writeLong(pingTime);
	}
	
	/**
	 * Gets the name.
	 * 
	 * @return Returns a String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the status.
	 * 
	 * @return Returns a ServiceState
	 */
	public ServiceState getStatus()
	{
		return status;
	}

}
