/*
 * Starts an embedded server by loading USIServerStartup from usi.war through WarClassLoader, or
 * from the current context class loader in debug mode, then reflectively calling its static main
 * and getInstance. The loaded class and the returned instance are kept in static fields, which
 * handleRequest later uses to forward servlet requests and responses by reflection. startUSIServer
 * therefore has to run before handleRequest; until then the class field is null and handleRequest
 * only prints the resulting exception.
 */
package com.fennotro.security.classloader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Responsible for loading/starting the USI server
 */
public class USIServerStarter {
	/**
	 * Set by startUSIServer and shared by every later handleRequest call.
	 */
	private static Class usiServerStartupClass;
	private static Object instance;
	/**
	 * Constructor
	 */
	public USIServerStarter() {
		super();
	}

	/**
	 * Looks the method up on every call; any failure, including an exception thrown inside the
	 * target and wrapped by reflection, is printed and not passed to the caller.
	 */
	public static void handleRequest(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws IOException{
		try {
			Method m = usiServerStartupClass.getMethod("handleRequest", HttpServletRequest.class, HttpServletResponse.class);
			m.invoke(instance, request, response);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void startUSIServer(){
		try{
			// A missing property counts as "false", so only an explicit "true" (in any case)
			// continues; if reading the property throws, the error is printed and startup proceeds
			// anyway.
			if(!System.getProperty("startusiserver", "false").equalsIgnoreCase("true"))
	            return;//do not start internal usi server
		}catch(Throwable t){
			System.err.println("Problem figuring out if USI server is running");
			t.printStackTrace();
		}

		ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
		String usiserverpath = System.getProperty("usiserverpath", "/usiserver");

		//the file name must be usi.war
		usiserverpath = usiserverpath.replace('\\', '/');
		if (!usiserverpath.endsWith("/"))
			usiserverpath += "/";
		File f = new File(usiserverpath, "usi.war");
		System.out.println("Loading USI Server: ["+f.getAbsolutePath()+"]");
		// Without the usi.debug system property set to true, a missing war ends the whole JVM with
		// status -1.
		if (!f.exists() && !Boolean.getBoolean("usi.debug")) {
			System.err.println("USI usi.war could not be found, please check usiserverpath property and usi.properties configuration");
			System.exit(-1);
		}

		try{
			if (!f.exists() && Boolean.getBoolean("usi.debug")) {
				System.err.println("WARNING: USI is loaded through bootstap classloader. THIS IS NOT SUPPORTED");
				//load it from bootstrap class loader, and we are done

				usiServerStartupClass = Class.forName("com.fennotro.security.startup.USIServerStartup", true, Thread.currentThread().getContextClassLoader());
			}else{
				// The war loader is made the context loader while main and getInstance run, so
				// class lookups made through the context loader during startup see the war; the
				// finally block restores the previous loader on every path.
				WarClassLoader cl = new WarClassLoader(f.getAbsolutePath());
				Thread.currentThread().setContextClassLoader(cl);
				usiServerStartupClass = Class.forName("com.fennotro.security.startup.USIServerStartup", true, cl);
			}
			Method m = usiServerStartupClass.getMethod("main", String[].class);
			// The String[] is wrapped in Object[] so it reaches main as its single argument rather
			// than being spread as varargs.
			m.invoke(null, new Object[]{new String[0]});


			m = usiServerStartupClass.getMethod("getInstance");

			instance= m.invoke(null);
		}catch(Throwable t){
			t.printStackTrace();
			throw new RuntimeException("USI server could not be started", t);
		}finally{
			Thread.currentThread().setContextClassLoader(oldCl);
		}

	}

	/**
	 * Keeps an existing usiserverpath and only supplies the default path when none is set.
	 */
	public static void main(String[] args) throws Exception {
		System.setProperty("startusiserver", "true");
		System.setProperty("usiserverpath", System.getProperty("usiserverpath", "/usi/server-internal"));


		startUSIServer();

	}

}
