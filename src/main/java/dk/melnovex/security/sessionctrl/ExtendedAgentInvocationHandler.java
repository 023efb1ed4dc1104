package dk.melnovex.security.sessionctrl;

import dk.melnovex.log.Logger;
import dk.melnovex.security.passticket.PTAgentImpl;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.cmds.client.ExtendedProxyCommand;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * This Invocation-Handler handles Extended Agent Proxy interfaces.
 */
public class ExtendedAgentInvocationHandler implements InvocationHandler
{
	private static final String loggerName = "SCAGENT";

	private PTAgentImpl impl;
	private Class clazz;

	/**
	 * Create new invocation handler.
	 */
	public ExtendedAgentInvocationHandler(PTAgentImpl impl, Class clazz)
	{
		this.impl = impl;
		this.clazz = clazz;
	}

	/**
	 * Invoked when the method for the proxy is invoked.
	 * @param proxy The proxy-object where the method was invoked on
	 * @param method The method being invoked
	 * @param args The parameters for the method invocation
	 */
	public Object invoke(Object proxy, Method method, Object[] args) 
		throws Throwable 
	{
		Class[] types = method.getParameterTypes();
		
		if (types != null)
		{
			// Primitive parameter types become TypeConverter marker classes before sending;
			// convertToPrimitive reverses the mapping.
			TypeConverter.convertFromPrimitive(types);
		}

		// The call is identified by interface name, method name and parameter types. The peer
		// answers with either a reply or an exception.
		ExtendedProxyCommand cmd = new ExtendedProxyCommand(clazz.getName(), method.getName(), types, args);
		try
		{
			cmd = (ExtendedProxyCommand) impl.getPeer().sendAndWait(cmd);
		}
		catch (IOException e)
		{
			Logger.warn(loggerName, "SCAGENT20014", "Unable to group list from server", e);
			// A send failure is logged and passed on to the proxy's caller, as a PTException where
			// the method does not declare the IOException.
			for (Class declared : method.getExceptionTypes())
				if (declared.isInstance(e))
					throw e;
			throw new PTException("Unable to call " + method.getName() + " on the server", e);
		}    

		// An exception raised by the peer is rethrown to the proxy's caller as is.
		if (cmd.exception != null)
			throw cmd.exception;
		
		return cmd.reply;
	}
}
