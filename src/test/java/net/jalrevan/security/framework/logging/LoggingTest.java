/*
 * Checks the audit and logging output through log4j appenders that write to a shared StringWriter.
 * The SOAP handlers write audit entries at the Minimal, Fields and Complete levels, and the
 * Complete level stores one file per request. The transaction logger writes only when enabled by
 * configuration, and the two Logger classes write their codes. Configuration is pushed under this
 * class's source and cleared after each test along with the appenders.
 */
package net.jalrevan.security.framework.logging;

import static org.junit.Assert.*;
import static net.jalrevan.security.framework.TestConfig.push;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

public class LoggingTest {
	private static final String SOURCE = "LoggingTest";
	/**
	 * The two id elements, 42 and 43, are what the field expression picks out.
	 */
	private static final String ENVELOPE = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
			+ "<o:getOrder xmlns:o='urn:orders'><o:id>42</o:id><o:id>43</o:id></o:getOrder></soap:Body></soap:Envelope>";

	/**
	 * Every appender added by capture writes here, and each test gets a new instance.
	 */
	private final StringWriter out = new StringWriter();

	@After
	public void restore() throws Exception {
		// Clears the pushed keys, detaches the appenders and turns the dk.melnovex Logger back on,
		// since one test disables it.
		push(SOURCE);
		for (String name : new String[] { "AUDIT_LOG_OrderService", "Tx7", "Log7" })
			org.apache.log4j.Logger.getLogger(name).removeAllAppenders();
		dk.melnovex.log.Logger.setEnabled(true);
	}

	private void capture(String loggerName, Level level) {
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
		logger.setLevel(level);
		// The pattern prints level, logger name, the NDC in braces and the message, which lets the
		// assertions see what the handlers put in the NDC.
		logger.addAppender(new WriterAppender(new PatternLayout("%p %c {%x} %m%n"), out));
	}

	/** A SOAP message as the JAX-WS runtime hands it to a handler. */
	private static class Context extends HashMap<String, Object> implements SOAPMessageContext {
		private SOAPMessage message;

		/**
		 * Parses ENVELOPE into a SOAPMessage and marks its direction. It also sets the service
		 * name that the handlers use to pick the audit logger.
		 */
		Context(boolean outbound) throws Exception {
			message = MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(ENVELOPE.getBytes("UTF-8")));
			put(MESSAGE_OUTBOUND_PROPERTY, outbound);
			put(WSDL_SERVICE, new QName("urn:orders", "OrderService"));
		}

		public SOAPMessage getMessage() {
			return message;
		}

		public void setMessage(SOAPMessage message) {
			this.message = message;
		}

		/**
		 * Only what the handlers here need is filled in; these methods return empty or fixed
		 * values.
		 */
		public Object[] getHeaders(QName header, JAXBContext context, boolean allRoles) {
			return new Object[0];
		}

		public Set<String> getRoles() {
			return null;
		}

		public void setScope(String name, MessageContext.Scope scope) {
		}

		public MessageContext.Scope getScope(String name) {
			return MessageContext.Scope.HANDLER;
		}
	}

	@Test
	public void handlersWriteTheAuditEntryOfEachMessage() throws Exception {
		capture("AUDIT_LOG_OrderService", Level.INFO);
		// The default level writes one minimal inbound entry. The NDC holds the request id, the
		// service's local name, the operation from the body element and the "<anonymous>" user.
		new ServerLoggingHandler().handleMessage(new Context(false));
		String requestId = RequestId.getCurrentRequestId().toString();
		assertEquals("INFO AUDIT_LOG_OrderService {" + requestId + " OrderService getOrder <anonymous>} [InboundMinimal] - Received request\n", out.toString());

		// At the Fields level, the outbound field "order" is reported as "Order" with every id
		// matched by the XPath, joined by ", ".
		push(SOURCE, "webservice.audit.OrderService.loglevel", "Fields", "webservice.audit.outbound.fields", "order",
				"webservice.audit.order.name", "Order", "webservice.audit.OrderService.order.expression", "//*[local-name()='id']");
		// The outbound message keeps the request id that the inbound one set.
		new ClientLoggingHandler().handleMessage(new Context(true));
		assertTrue(out.toString(), out.toString().endsWith("{" + requestId + " OrderService getOrder <anonymous>} [OutboundField] - Field value ¤ Order ¤ 42, 43\n"));
	}

	@Test
	public void completeMessagesGoToOneFilePerRequest() throws Exception {
		// At the Complete level the whole message goes to a file for its request, and the audit
		// log only notes that it was stored.
		push(SOURCE, "webservice.audit.loglevel", "Complete");
		capture("AUDIT_LOG_OrderService", Level.TRACE);
		File dir = Files.createTempDirectory("audit").toFile();
		RequestBasedFileAppender perRequest = new RequestBasedFileAppender();
		perRequest.setLayout(new PatternLayout("%m%n"));
		perRequest.setLevel("TRACE");
		// %s is filled with the request id.
		perRequest.setFileNamePattern(dir + "/audit-%s.log");
		perRequest.activateOptions();
		org.apache.log4j.Logger.getLogger("AUDIT_LOG_OrderService").addAppender(perRequest);

		new ServerLoggingHandler().handleMessage(new Context(false));
		String first = RequestId.getCurrentRequestId().toString();
		// The outbound message is added to the first request's file. The next inbound message
		// starts a new request, so there are two files and the first holds 42 twice.
		new ServerLoggingHandler().handleMessage(new Context(true));
		new ServerLoggingHandler().handleMessage(new Context(false));
		File[] files = dir.listFiles();
		assertEquals(2, files.length);
		String content = new String(Files.readAllBytes(new File(dir, "audit-" + first + ".log").toPath()), "UTF-8");
		assertEquals(2, content.split("<o:id>42</o:id>").length - 1);
		assertTrue(out.toString(), out.toString().contains("[InboundComplete] - Stored in file"));
	}

	@Test
	public void transactionLoggerWritesOnlyWhenEnabled() throws Exception {
		capture("Tx7", Level.INFO);
		TransactionLogger tx = new TransactionLogger("Tx7");
		tx.before(1L, "getOrder", new Object[] { "42" });
		// Disabled by default, so nothing is written yet.
		assertEquals("", out.toString());
		push(SOURCE, "logger.inputoutput.enabled", "true");
		// The null second argument adds nothing after "42;".
		tx.before(2L, "getOrder", new Object[] { "42", null });
		tx.after(2L, "getOrder", "order 42");
		tx.error(3L, "getOrder", new IllegalStateException("no such order"));
		assertTrue(out.toString(), out.toString().startsWith("INFO Tx7 {} [Interceptor] - Tx :2:: Entering : getOrder  Input : "));
		assertTrue(out.toString(), out.toString().contains("Input : 42;\n"));
		assertTrue(out.toString(), out.toString().contains("INFO Tx7 {} [Interceptor] - Tx :2:: Exiting : getOrder  Output : order 42\n"));
		assertTrue(out.toString(), out.toString().endsWith("INFO Tx7 {} [Interceptor] - Tx :3:: Exception Occurred : getOrder  Exception Message : no such order\n"));
	}

	private enum Ids {
		Refused
	}

	@Test
	public void loggersWriteTheirCodes() throws Exception {
		capture("Log7", Level.DEBUG);
		// The enum constant's name becomes the code, and the arguments follow the message, joined
		// by " ¤ ".
		new Logger("Log7").warn(Ids.Refused, "Logon refused", "alice", 2);
		// error takes logger, code, advice and message, and prints the message followed by the
		// advice in parentheses.
		dk.melnovex.log.Logger.error("Log7", "LOG10001", "Check the password", "Logon refused");
		dk.melnovex.log.Logger.info("Log7", "LOG40001", "Logged on");
		// While disabled, the next error is dropped and isDebugEnabled is false even though the
		// logger's level is DEBUG.
		dk.melnovex.log.Logger.setEnabled(false);
		dk.melnovex.log.Logger.error("Log7", "LOG10002", "silenced", "silenced");
		assertFalse(dk.melnovex.log.Logger.isDebugEnabled("Log7"));
		assertEquals("WARN Log7 {} [Refused] - Logon refused ¤ alice ¤ 2\nERROR Log7 {} [LOG10001] - Logon refused - (Check the password)\n"
				+ "INFO Log7 {} [LOG40001] - Logged on\n", out.toString());
	}
}
