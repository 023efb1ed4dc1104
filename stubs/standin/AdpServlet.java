/*
 * Stand-in for an ADP servlet (the authorization data provider that DataAuthAdpHelper POSTs to),
 * which is not in this repository. It listens on a loopback port with the JDK's HTTP server, reads
 * the posted form field AdpInformation (a Base64 serialized ADPDataObject) and answers in the
 * VERSION=1;STATUS=0;key=value form with the values its data file holds for the service name and
 * the request data (adp.<service>.<request data>=key=value;key=value), or STATUS=1 with a message
 * when it holds none.
 *
 * Start: java standin.AdpServlet [port [data file]] (defaults 21234 and stubs/standin.properties);
 * the servlet answers at http://127.0.0.1:<port>/adp.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.jalrevan.security.framework.adp.ADPDataObject;

public class AdpServlet {
	public static final int DEFAULT_PORT = 21234;

	/** Starts the servlet on the loopback port (0 picks a free one) with the given data. */
	public static HttpServer start(int port, final Properties data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/adp", exchange -> answer(exchange, data));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Properties data) throws IOException {
		String reply;
		int status = 200;
		try {
			ADPDataObject request = read(exchange.getRequestBody());
			String values = data.getProperty("adp." + request.getServiceName() + "." + request.getRequestData());
			reply = values == null
					? "VERSION=1;STATUS=1;MESSAGE=no data for " + request.getServiceName() + " " + request.getRequestData()
					: "VERSION=1;STATUS=0;" + values;
		} catch (Exception e) {
			status = 400;
			reply = "bad request: " + e;
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The ADPDataObject in the posted form field AdpInformation. */
	private static ADPDataObject read(InputStream body) throws Exception {
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = body.read(buffer)) > 0;)
			form.write(buffer, 0, n);
		for (String field : form.toString("UTF-8").split("&")) {
			if (field.startsWith("AdpInformation=")) {
				byte[] serialized = Base64.decodeBase64(URLDecoder.decode(field.substring(15), "UTF-8"));
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized));
				return (ADPDataObject) in.readObject();
			}
		}
		throw new IllegalArgumentException("no AdpInformation posted");
	}

	public static void main(String[] args) throws Exception {
		Properties data = new Properties();
		InputStream in = new FileInputStream(args.length > 1 ? args[1] : StandIn.DEFAULT_DATA);
		try {
			data.load(in);
		} finally {
			in.close();
		}
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, data);
		System.out.println("stand-in ADP servlet on http://127.0.0.1:" + server.getAddress().getPort() + "/adp");
	}
}
