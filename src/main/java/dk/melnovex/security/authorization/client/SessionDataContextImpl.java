/*
 * Backs an IDataContext with the state variables the Agent keeps for one session ID. A PTException
 * from the Agent is logged and swallowed: getKeys then returns an empty array, getValue returns
 * null, and setValue drops the write. Callers therefore cannot tell a failure from a missing key.
 */
package dk.melnovex.security.authorization.client;

import dk.melnovex.log.Logger;
import dk.melnovex.security.passticket.Agent;
import dk.melnovex.security.passticket.PTException;

public class SessionDataContextImpl implements IDataContext {
	private static final String loggerName = "AGENT";
	private String sessionID;
	public SessionDataContextImpl(String sessionID) {
		this.sessionID = sessionID;
	}
	
	public String[] getKeys() {
		try {
     		return Agent.getInstance().getStateVariableKeys(sessionID);
		} catch (PTException e) {
			Logger.error(loggerName, "AGENT10006", 
					"Check exception details for cause", 
					"Problem quering data context variables", e);
		}
		return new String[0];
		
	}
	
	public String getValue(String key) {
		try {
			return Agent.getInstance().getStateVariable(
				sessionID,
				key);
		} catch (PTException e) {
			Logger.error(loggerName, "AGENT10007", 
					"Check exception details for cause", 
					"Problem quering data context variable", e);			
		}
		return null;
	}
	
	public void setValue(String key, String value) {
		try {
			Agent.getInstance().setStateVariable(sessionID, key, value, false);
		} catch (PTException e) {
			Logger.error(loggerName, "AGENT10008", 
					"Check exception details for cause", 
					"Problem updating data context variable", e);			
		}
	}	

}
