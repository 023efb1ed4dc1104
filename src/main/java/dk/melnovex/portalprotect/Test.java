/*
 * Runs an interactive console that reads command lines from standard input and drives PTServer
 * session calls: creating and removing sessions, logging a user on and off, and printing session
 * details. Each pass reads one line and splits it into a command word plus -userid and -password
 * values. The command is then compared against every known name in turn. The session id, user id,
 * password and command word live outside the loop, so each carries over to later lines until
 * replaced, and any exception in a pass is printed before the loop continues.
 */
package dk.melnovex.portalprotect;

import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.PTServer;

import java.net.InetAddress;
import java.util.StringTokenizer;

class Test{

	public static void main(String args[])throws Exception{
	
		// Obtains the PTServer instance once before the first prompt; the returned value is not
		// kept.
		PTServer.getInstance();
		String userid = null;
		String password = null;
		String command = null;
		String sessionid = null;
		// A single read takes at most 255 bytes, so a longer line is handled across several
		// passes.
		byte[] ba = new byte[255];
		int i;
		while(true){
			try{
				System.out.print(">");
				i = System.in.read(ba,0,ba.length);
				// A negative count means standard input has ended, which stops the program.
				if(i < 0)
					System.exit(0);
				String commandline = new String(ba,0,i).trim();
				System.out.println("");
				StringTokenizer st = new StringTokenizer(commandline," ");
				while(st.hasMoreTokens()){
					String token = st.nextToken().trim();
					if(token.equalsIgnoreCase("-userid"))
						userid = st.nextToken();
					if(token.equalsIgnoreCase("-password"))
						password = st.nextToken();
					// Any token not starting with a dash becomes the command, so the last such
					// token wins; for "logon -userid bob -password pw" the command is logon and
					// userid is bob.
					if(!token.startsWith("-"))
						command = token.toLowerCase().trim();
				}
				
				// A blank line yields no tokens and leaves the previous command in place, so it
				// runs again; before any command word has been seen, command is null and this call
				// throws NullPointerException.
				if(command.equals("help") || command.equals("?")){
					System.out.println("***HELP");
					System.out.println("valid commands:");
					System.out.println("help\r\n\tprint this help");
					System.out.println("newsession\r\n\ttcreate a new session");
					System.out.println("sessiondetails\r\n\tprint session details");
					System.out.println("logoff\r\n\tlogoff user");
					System.out.println("logon -userid <userid> -password <password>\r\n\tlogon user using provided credentials");
					System.out.println("removesession\r\n\tremove the session");
					}
				if(command.equals("newsession")){
					System.out.println("***NEW SESSION");
					sessionid = PTServer.getInstance().newSession(InetAddress.getLocalHost().getHostAddress());
					System.out.println("current sessionid " + sessionid);
	
				}
				if(command.equals("logon")){
					System.out.println("***NEW SESSION");
					// logon always opens a fresh session first, replacing any session id from
					// earlier commands.
					sessionid = PTServer.getInstance().newSession(InetAddress.getLocalHost().getHostAddress());
					System.out.println("current sessionid " + sessionid);
					PTServer.getInstance().logon(sessionid,userid,password);
					System.out.println("Logged in with user " + userid);
				}
				if(command.equals("sessiondetails")){
					System.out.println("***SESSION DETAILS");
                    if (sessionid == null)
                    {
                        System.out.println("no session created");
                    }
                    else
                    {
                        System.out.println("current sessionid " + sessionid);
                        if (PTServer.getInstance().getUser(sessionid) != null)
                            System.out.println("current user " + PTServer.getInstance().getUser(sessionid));
                        if (PTServer.getInstance().getUserName(sessionid) != null)
                            System.out.println("current user name " + PTServer.getInstance().getUserName(sessionid));
                        try
                        {
                            System.out.println("internal user? " + PTServer.getInstance().isInternalUser(sessionid));
                        }
                        catch (PTException pte)
                        {
                            // The not-logged-in case is told apart only by the exact exception
                            // message text.
                            if ("The user is not logged in".equals(pte.getMessage()))
                                System.out.println("internal user? user not logged on");
                            else
                                System.out.println("internal user? error: " + pte.getMessage());
                        }
                        System.out.println("is user logged on? " + PTServer.getInstance().isLoggedOn(sessionid));
                    }
				}
				if(command.equals("exit") || command.equals("quit")){
					System.out.println("***EXIT");
					System.exit(0);
				}
                if(command.equals("logoff")){
                    System.out.println("***LOGOFF");
                    if (sessionid == null)
                    {
                        System.out.println("session not created");
                    }
                    else
                    {
                        PTServer.getInstance().logoff(sessionid);
                    }
                }
				if(command.equals("removesession")){
					System.out.println("***REMOVE SESSION");
 					if(sessionid==null)
  						System.out.println("session not created");
 					else
 						PTServer.getInstance().removeSession(sessionid);
				}
			}catch(Exception e){System.err.println("an error occurred, check stacktrace");e.printStackTrace();}
		}
		
	}
}
