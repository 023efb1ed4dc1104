/*
 * Stand-in for the USI server's startup class, an outside program that USIServerStarter loads from
 * usi.war (the build packs this class into target/usi/usi.war). main starts the server once,
 * getInstance returns it, and handleRequest answers a forwarded servlet request with a text
 * computed from it: the server's start count, the request's method and path, and its parameters.
 */
package com.fennotro.security.startup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class USIServerStartup {
	private static USIServerStartup instance;
	private static int starts;

	public static synchronized void main(String[] args) {
		starts++;
		if (instance == null)
			instance = new USIServerStartup();
		System.out.println("USI server started from " + USIServerStartup.class.getClassLoader());
	}

	public static synchronized USIServerStartup getInstance() {
		return instance;
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		out.println("USI server (started " + starts + "x): " + request.getMethod() + " " + request.getRequestURI());
		for (Map.Entry<String, String[]> parameter : new TreeMap<String, String[]>(request.getParameterMap()).entrySet())
			out.println(parameter.getKey() + "=" + String.join(",", parameter.getValue()));
		out.flush();
	}
}
