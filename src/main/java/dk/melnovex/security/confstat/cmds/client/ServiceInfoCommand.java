/*
 * Carries a RemoteServiceInfo, a show-details flag and an action string between peers. The action
 * has no slot of its own in the stream. writeContents stores it in the info's table and puts in a
 * placeholder info marked "serviceinfocommand.null" when no info is set. readContents removes both
 * keys again, restoring the action and a null info. Version 1 streams lack the show-details flag.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * 
 * Service information command
 * 
 */
public class ServiceInfoCommand extends AbstractCommand {

	private RemoteServiceInfo remoteServiceInfo;

	private boolean showDetails  = false;
	
	private String action = null;
	
	public ServiceInfoCommand() {

	}

	/**
	 * @return the service information
	 */
	public RemoteServiceInfo getRemoteServiceInfo() {
		return this.remoteServiceInfo;
	}

	
	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		
		if (in.readBoolean()) {
			Object obj = in.readObject();

			this.remoteServiceInfo = (RemoteServiceInfo) obj;
		} else {
			this.remoteServiceInfo = null;
		}
		
		if(version >= 2)
			showDetails = in.readBoolean();

		// unpack extended information on the ServiceInfoCommand
		if(this.remoteServiceInfo != null){
			Properties p =this.remoteServiceInfo.getProps();
			if(p!=null){
				String wasnull = p.getProperty("serviceinfocommand.null",null);
				
				// A placeholder info from the sender is turned back into null here, after its
				// table was taken as p, so the action is still read from that table.
				if(wasnull!=null){
					this.remoteServiceInfo = null;
				}
				
				action = p.getProperty("serviceinfocommand.action",null);
				
				p.remove("serviceinfocommand.null");
				p.remove("serviceinfocommand.action");
				
			}
		}
	}

	/**
	 * @param newRemoteServiceInfo
	 *            sets the service information
	 */
	public void setRemoteServiceInfo(RemoteServiceInfo newRemoteServiceInfo) {
		this.remoteServiceInfo = newRemoteServiceInfo;
	}

	protected void writeContents(ObjectOutputStream out) throws IOException {
		out.writeInt(2);
	
		
		// pack extended information into the ServiceInfoCommand
		if(action != null){
			// This changes the command's own state: the placeholder is stored in the field, and
			// the action key is added to the table of any info passed to setRemoteServiceInfo, so
			// both remain after sending.
			if(remoteServiceInfo == null){
				remoteServiceInfo = new RemoteServiceInfo();
				Properties prop = new Properties();
				prop.put("serviceinfocommand.null","true");
				remoteServiceInfo.setProps(prop);	
			}
			
			Properties p =this.remoteServiceInfo.getProps();
			
			p.put("serviceinfocommand.action",action);
		}
		
		out.writeBoolean(this.remoteServiceInfo != null);

		if (this.remoteServiceInfo != null) {
			out.writeObject(this.remoteServiceInfo);
		}
		
		out.writeBoolean(this.showDetails);
	}

	/**
	 * @return true if details should be shown
	 */
	public boolean getShowDetails() {
		return showDetails;
	}

	/**
	 * @param b
	 *            true if details should be shown
	 */
	public void setShowDetails(boolean b) {
		showDetails = b;
	}

	/**
	 * @return Returns the action.
	 */
	public String getAction() {
		return action;
	}
	/**
	 * @param string The action to set.
	 */
	public void setAction(String string) {
		this.action = string;
	}
}
