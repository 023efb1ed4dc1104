/*
 * Splits an address into public host and port fields. Everything up to the first "//" is dropped,
 * so any scheme is accepted, and every failure is reported as MalformedURLException.
 */
package dk.melnovex.security.utils;

import java.net.MalformedURLException;

/**
 * Parses a server address "tcp://host:port", "tcp//host:port" or "host:port".
 */
public class UrlParser {
	public String host;
	public int port;

	public UrlParser(String url) throws MalformedURLException {
		if (url == null)
			throw new MalformedURLException("no url");
		String s = url.trim();
		int slashes = s.indexOf("//");
		if (slashes != -1)
			s = s.substring(slashes + 2);
		// The last colon separates the port, so "::1:80" gives host "::1"; a colon at the start or
		// no colon at all means there is no host.
		int colon = s.lastIndexOf(':');
		if (colon <= 0)
			throw new MalformedURLException("no host and port in " + url);
		host = s.substring(0, colon);
		try {
			port = Integer.parseInt(s.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new MalformedURLException("bad port in " + url);
		}
		if (port < 0 || port > 65535)
			throw new MalformedURLException("bad port in " + url);
	}
}
