package net.jalrevan.security.framework.logging;

import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * <p> Server handler. This handler will create a new request id value if the message is inbound, otherwise,
 * it will assume that the current thread is processing a request and assume the currently set request ID value.
 *
 */
public class ServerLoggingHandler extends AbstractLoggingHandler {

	/**
	 * Outbound responses keep the id created for the inbound request, so both entries share one id
	 * when handled on the same thread.
	 */
	@Override
	void setRequestId(SOAPMessageContext context) {
		// only create a new request id if inbound message
        if (this.isInbound(context)) {
        	// create a new request ID
        	RequestId.getNewRequestId();
        }
	}

}
