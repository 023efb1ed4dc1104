/*
 * Carries a login attempt and its outcome. The user id and credentials go out, and the handler
 * puts any failure text in reason before the reply.
 */
package dk.melnovex.peer2peer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class LoginCommand extends AbstractCommand 
{
	String userid;
	Object credentials;
	/**
	 * Empty means the login succeeded. It starts non-null because writeUTF rejects null.
	 */
	String reason="";
	
	public LoginCommand() {
	}
	
	public LoginCommand(String userid, Object credentials) {
		this.userid = userid;
		this.credentials = credentials;
	}

	@Override
	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
		userid = in.readUTF();
		// Credentials go through writeObject, so they must be Serializable and their class must
		// load on the reading side.
		credentials = in.readObject();
		reason = in.readUTF();
	}

	@Override
	protected void writeContents(ObjectOutputStream out) throws IOException {
		out.writeUTF(userid);
		out.writeObject(credentials);
		out.writeUTF(reason);
	}
}
