package net.jalrevan.security.framework.logging;

import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * <p> Client handler. This handler will just assume the request ID currently set on the current thread.
 *
 */
public class ClientLoggingHandler extends AbstractLoggingHandler {

	/**
	 * No new id is made, so calls made while serving a request share that request's id.
	 */
	@Override
	void setRequestId (SOAPMessageContext context)
	{
		// just assume the current request id
	}

}
