package com.fennotro.security.dataauth;

import dk.melnovex.log.Logger;

import java.util.StringTokenizer;
import java.util.regex.PatternSyntaxException;

/**
* Data authorization that grants access when the context value matches one of the
* semicolon-separated regular expressions of the access granting values.
*/
public class RegExDataAuth extends DataAuth
{

	/**
	 * Each ';'-separated token is a regular expression that must match the whole context value. An
	 * invalid pattern ends the search with false, even if a later pattern would match.
	 */
	@Override
	protected boolean doesValueGrantAccess(String contextValue, String accessGrantingValues, String sessionID, String logEntry)
	{
			StringTokenizer accessGrantingValuesTokenizer = new StringTokenizer(accessGrantingValues,";");

			// FOR EACH accessGrantingValue
			while(accessGrantingValuesTokenizer.hasMoreTokens())
			{
				String accessGrantingValue = accessGrantingValuesTokenizer.nextToken();

				try
				{
					if(contextValue.matches(accessGrantingValue))
					{
						return true;
					}
				}
				catch(PatternSyntaxException patternEx)
				{
					if (Logger.isInfoEnabled("AGENTVALID"))
		   			Logger.info("AGENTVALID", "AGENTVALID40001", "Protection entities in UPD of the user default profile is not a valid regular expression: " + accessGrantingValue);
					return false;
				}
			}

			return false;
	}
}
