/*
 * Audits SOAP traffic as a JAX-WS handler. On each message it first lets the subclass set the
 * thread's request id through setRequestId, then reads the audit level for the service from
 * configuration. Depending on that level it writes a one-line notice, selected XPath field values
 * or the whole serialised envelope. Faults are always written in full. Every audit line goes
 * through auditLog, which puts request id, service, operation and user on the log4j NDC and writes
 * to a logger named AUDIT_LOG_ plus the service name, so each service can be routed on its own.
 */
package net.jalrevan.security.framework.logging;

import com.fennotro.security.USIServerAPI;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.jalrevan.security.framework.configuration.ConfigurationParameter;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.EnumConfigurationParameter;
import net.jalrevan.security.framework.configuration.ListConfigurationParameter;
import net.jalrevan.security.framework.configuration.MapConfigurationParameter;
import net.jalrevan.security.framework.configuration.StringConfigurationParameter;
import net.jalrevan.security.framework.configuration.ValidationException;

import org.apache.log4j.NDC;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractLoggingHandler implements SOAPHandler<SOAPMessageContext> {

	static final String AUDIT_LOG_PREFIX = "AUDIT_LOG_";
	private final static Logger logger = new Logger(LoggerNames.AuditLogging);

	/**
	 * Configuration readers shared by all handler instances; each serves only as a typed getter,
	 * with the key supplied in resolveParameter.
	 */
	static final EnumConfigurationParameter<AuditLevel> auditLevelCP = ConfigurationParameterBuilder.getEnumConfigurationParameter(AuditLevel.class);
	private final static ListConfigurationParameter<StringConfigurationParameter, String> fieldsCP = ConfigurationParameterBuilder.getListOfStringConfigurationParameters();
	private final static StringConfigurationParameter fieldNameCP = ConfigurationParameterBuilder.getStringConfigurationParameter();
	private final static StringConfigurationParameter fieldExpressionCP = ConfigurationParameterBuilder.getStringConfigurationParameter();
	private final static MapConfigurationParameter<StringConfigurationParameter, String> prefixMappingsCP = ConfigurationParameterBuilder.getMapWithStringConfigurationParameter();

	// parameters are looked up per service first (webservice.audit.<Service>.<parameter>),
	// then globally (webservice.audit.<parameter>), then the default value is used
	private static final String CONFIG_PARAMETER_PREFIX = "webservice.audit.";

	/**
	 * A ValidationException on either lookup, or null from both, ends in defaultValue. Example:
	 * service Orders and parameter loglevel tries webservice.audit.Orders.loglevel, then
	 * webservice.audit.loglevel, then the Minimal default passed by handleMessage.
	 */
	static <T> T resolveParameter(String serviceName, String parameterName, ConfigurationParameter<T> parameter, T defaultValue) {
		T result = null;
		try {
			String serviceKey = CONFIG_PARAMETER_PREFIX + serviceName + "." + parameterName;
			result = parameter.get(serviceKey);
			logger.debug (serviceName + " LoggingHandler tried to read key '" + serviceKey + "' with result '" + result + "'");
			if (result == null) {
				String globalKey = CONFIG_PARAMETER_PREFIX + parameterName;
				result = parameter.get(globalKey, defaultValue);
				logger.debug (serviceName + " LoggingHandler tried to read key '" + globalKey + "' with result '" + result + "'");
			}
		} catch (ValidationException ve) {
			logger.debug (serviceName + " LoggingHandler could not find keys, using default value '" + defaultValue + "'");
			result = defaultValue;
		}
		if (result == null) {
			logger.debug (serviceName + " LoggingHandler could not find keys, using default value '" + defaultValue + "'");
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Called first in handleMessage so the id is in RequestId before any audit line reads it;
	 * handleFault does not call it and logs under whatever id the thread already holds.
	 */
	abstract void setRequestId(SOAPMessageContext context);

	/**
	 * Null means the handler declares no header QNames that it processes.
	 */
	@Override
	public Set<QName> getHeaders() {
		return null;
	}

	/**
	 * Nothing to release here, since auditLog clears the NDC itself after every line.
	 */
	@Override
	public void close(MessageContext context) {
	}

	/**
	 * Faults skip the configured audit level and are always serialised in full under
	 * FaultComplete; returning true lets fault processing continue.
	 */
	@Override
	public boolean handleFault(SOAPMessageContext context)
	{
		logComplete(context, true);
		return true;
	}

	@Override
	public boolean handleMessage(SOAPMessageContext context)
	{
		setRequestId(context);

		// The level is resolved again on every message, and Off falls into the default branch and
		// writes nothing.
		AuditLevel auditLevel = resolveParameter(getServiceName(context), "loglevel", auditLevelCP, AuditLevel.Minimal);

		switch (auditLevel) {
		case Minimal:
			logMinimal(context);
			break;
		case Fields:
			logFields(context);
			break;
		case Complete:
			logComplete(context, false);
			break;
		default:
			// do nothing
			break;

		}
		// always continue processing the message
		return true;
	}

	/**
	 * Shared factory; a new Transformer is built on each call, because a Transformer must not be
	 * shared between threads.
	 */
	static private TransformerFactory transformerFactory = TransformerFactory.newInstance();

	/**
	 * Serialises the owner document of the SOAP body, that is the whole envelope, indented and
	 * without an XML declaration. The text goes to auditLog with trace set, so it is written at
	 * trace level behind a short info line. Transformer and SOAP errors go to the handler's own
	 * logger and are never rethrown, so the message still proceeds.
	 */
	@SuppressWarnings("squid:S134")
	protected void logComplete(SOAPMessageContext context, boolean fault) {
		try {
			Document document = context.getMessage().getSOAPBody().getOwnerDocument();
			Writer writer = new StringWriter();
			try
			{
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				Result result = new StreamResult(writer);
				transformer.transform(new DOMSource(document), result);
				// new line to start message
				String content = "\n" + writer.toString();
				if (fault) {
					auditLog(context, LogMessageId.FaultComplete, true, "", content);
				}
				else if (isInbound(context)) {
					auditLog(context, LogMessageId.InboundComplete, true, "", content);
				}
				else {
					auditLog(context, LogMessageId.OuboundComplete, true, "", content);
				}
			}
			catch (TransformerException e) {
				logger.error(LogMessageId.HandlerError, "Error transforming document", e.getMessage());
			}
		}
		catch (SOAPException e) {
			logger.error(LogMessageId.HandlerError, "Error extracting body from SOAP message", e.getMessage());
		}
	}

	/**
	 * Reads the field keys for the message direction, then for each key reads key.name and
	 * key.expression. It evaluates the expression as a node set against the whole envelope and
	 * writes one line per field. No configured fields means nothing is logged, a missing name logs
	 * NOT_DEFINED and a missing expression uses /. A failing expression only skips its own field.
	 */
	protected void logFields(SOAPMessageContext context) {
		XPath path = null;
		// safe access to XPathFactory.newInstance
		synchronized (XPathFactory.class) {
			path = XPathFactory.newInstance().newXPath();
		}
		// The prefix-to-namespace map from prefix.mapping lets field expressions use prefixes such
		// as ns1:; it is empty when not configured.
		Map<String, String> namespaceMapping = resolveParameter(getServiceName(context), "prefix.mapping", prefixMappingsCP, new HashMap<String, String>());
		path.setNamespaceContext(new NamespaceContext(namespaceMapping));
		List<String> fields = resolveParameter(getServiceName(context), isInbound(context) ? "inbound.fields" : "outbound.fields", fieldsCP, new ArrayList<String>());
		for (String field : fields) {
			String fieldName = resolveParameter(getServiceName(context), field + ".name", fieldNameCP, "NOT_DEFINED");
			String fieldExpression = resolveParameter(getServiceName(context), field + ".expression", fieldExpressionCP, "/");
			try {
				XPathExpression expression = path.compile(fieldExpression);
				NodeList  fieldNodes = (NodeList) expression.evaluate(context.getMessage().getSOAPBody().getOwnerDocument(), XPathConstants.NODESET);
				String fieldValue = "";
				// The text of all matched nodes is joined with a comma and a space, so two nodes
				// holding 17 and 42 give 17, 42; no match gives an empty value.
				if (fieldNodes != null) {
					for (int i = 0; i < fieldNodes.getLength(); i++) {
						fieldValue = fieldValue + fieldNodes.item(i).getTextContent();
						if (i < fieldNodes.getLength() -1) {
							fieldValue = fieldValue + ", ";
						}
					}
				}
				LogMessageId messageId = isInbound(context) ? LogMessageId.InboundField : LogMessageId.OutboundField;
				auditLog(context, messageId, false, "Field value", fieldName, fieldValue);
			}
			catch (XPathExpressionException e) {
				logger.error(LogMessageId.HandlerError, "Error compiling or evaluating XPath expression", e.getMessage());
			}
			catch (SOAPException e) {
				logger.error(LogMessageId.HandlerError, "Error extracting body from SOAP message", e.getMessage());
			}
		}
	}

	protected void logMinimal(SOAPMessageContext context)
	{
		if (isInbound(context)) {
			auditLog(context, LogMessageId.InboundMinimal, false, "Received request");
		}
		else {
			auditLog(context, LogMessageId.OutboundMinimal, false, "Send response");
		}
	}

	private void auditLog(SOAPMessageContext context, LogMessageId messageId, boolean trace, String message, Object... parameters) {
		String currentUserCN = "<anonymous>";
		// Without a USI session the user shows as <anonymous>; the null check below also covers a
		// session whose CN is null.
		if (USIServerAPI.getCurrentUSISessionID() != null) {
			currentUserCN = USIServerAPI.getCn();
		}
		try {
			// Pushed in this order so the NDC reads request id, service, operation, user, matching
			// the line layout described for AuditLevel.
			NDC.push(RequestId.getCurrentRequestId().toString());
			NDC.push(getServiceName(context));
			NDC.push(getOperationName(context));
			NDC.push(currentUserCN == null ? "<anonymous>" : currentUserCN);
			if (trace) {
				// extra log on info level telling us that trace information goes to special file
				new Logger(AUDIT_LOG_PREFIX + getServiceName(context)).info(messageId, "Stored in file");
				new Logger(AUDIT_LOG_PREFIX + getServiceName(context)).trace(message, parameters);
			}
			else {
				new Logger(AUDIT_LOG_PREFIX + getServiceName(context)).info(messageId, message, parameters);
			}
		}
		finally {
			// NDC.remove drops the thread's whole diagnostic context, not just these four entries,
			// and the finally block makes it run even when logging throws.
			NDC.remove();
		}
	}

	/**
	 * Negates MESSAGE_OUTBOUND_PROPERTY; the unboxing cast needs that property to be present in
	 * the context.
	 */
	protected boolean isInbound(SOAPMessageContext context) {
		return ! (Boolean) context.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY);
	}

	/**
	 * Local part of the WSDL service QName, so {urn:shop}OrderService gives OrderService; this
	 * name selects both the configuration keys and the AUDIT_LOG_ logger.
	 */
	private String getServiceName(SOAPMessageContext context) {
		return ((QName) context.get("javax.xml.ws.wsdl.service")).getLocalPart();
	}

	private String getOperationName (SOAPMessageContext context) {
		String operationNameProperty = "weblogic.wsee.jaxws.framework.jaxrpc.OPERATION_NAME";
		// The WebLogic operation name property is preferred whenever the container set it.
		if (context.containsKey(operationNameProperty)) {
			return ((QName) context.get(operationNameProperty)).getLocalPart();
		}
		else {
			try {
				// fall back to the local name of the first body element
				Node firstElement = context.getMessage().getSOAPBody().getFirstChild();
				while (firstElement != null && firstElement.getNodeType() != Node.ELEMENT_NODE) {
					firstElement = firstElement.getNextSibling();
				}
				if (firstElement == null) {
					return "<unknown operation>";
				}
				// getNodeName keeps any prefix, so ns2:getOrder is cut after its first colon to
				// getOrder.
				String operationName = firstElement.getNodeName();
				if (operationName.contains(":")) {
					operationName = operationName.substring(operationName.indexOf(":")+1, operationName.length());
				}
				return operationName;
			}
			catch (SOAPException e) {
				return "<unknown operation>";
			}
		}
	}
}
