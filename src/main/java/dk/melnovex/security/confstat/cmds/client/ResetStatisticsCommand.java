/*
 * Carries which statistics to reset, RESET_SUMMARY (1) or RESET_DETAILS (2), as a version int
 * followed by the type int. Only version 1 is read or written; any other version raises
 * IOException. setType returns the command for chaining, and an unset type stays 0, matching
 * neither constant.
 */
package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ResetStatisticsCommand extends AbstractCommand {

	private int version = 1;
	
	private int type;
	
	public static final int RESET_SUMMARY = 1;
	public static final int RESET_DETAILS = 2;
	
	
	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		if(version == 1)
			type = in.readInt();
		else
			throw new IOException("unknown command version " + getClass().getName() + " version:" + version);
	}

	protected void writeContents(ObjectOutputStream out) throws IOException {
		if(version == 1){
			out.writeInt(version);
			out.writeInt(type);
		}else{
			throw new IOException("unknown command version " + getClass().getName() + " version:" + version);
		}
	}

	public int getType() {
		return type;
	}
	
	public ResetStatisticsCommand setType(int type){
		this.type = type;
		return this;
	}

}
