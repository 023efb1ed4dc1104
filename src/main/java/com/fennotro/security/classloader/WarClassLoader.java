/*
 * Loads classes and resources out of a war through a WarResourceFinder, covering WEB-INF/classes
 * and the jars in WEB-INF/lib. loadClass checks, in order, a set of names that failed before, a
 * cache of classes it defined, the system loader for java., javax. and log4j names, the war
 * itself, and finally findClass and findSystemClass. getResourceAsStream asks the parent loader
 * before the war, whereas getResources lists war URLs ahead of the parent's.
 */
package com.fennotro.security.classloader;

import dk.melnovex.log.Logger;
import dk.melnovex.security.Version;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class WarClassLoader extends ClassLoader {
	private static final String loggerName="AGENT";
	/**
	 * Generic storage for linked classes.
	 */
	protected Hashtable classes = new Hashtable();
	
	
	/**
	 * Names whose load ended without a class; later requests for them fail at once without
	 * searching again.
	 */
	private ConcurrentMap<String, Boolean> badClasses = new ConcurrentHashMap<String, Boolean>();
	
	
	protected WarResourceFinder finder;
	
	public WarClassLoader(WarResourceFinder rf) {
		finder = rf;
	}

	/**
	 * The finder opens the war and extracts its library jars right away, so an unreadable war
	 * fails here with IOException.
	 */
	public WarClassLoader(String warFileName) throws IOException {
		finder = new WarResourceFinder(warFileName);
	}

	/***
	 * 
	 * @param name name of resource
	 * @return inputstream for resource if found, else null
	 */
	public InputStream getResourceAsStream(String name) {
		// The parent loader wins over the war; an IOException from the finder yields null.
		try {
			InputStream is = super.getResourceAsStream(name);
			if (is !=null)
				return is;
			return finder.getResource(name);
		} catch (IOException e) {
			return null;
		}
	}

	public Enumeration<URL> getResources(String name) throws IOException {
		// War URLs come first, then the parent's, all collected into one enumeration.
		Enumeration[] tmp = new Enumeration[2];
		tmp[0] = finder.getReourceURLs(name);
		tmp[1] = super.getResources(name);
		java.util.Vector<URL> all = new java.util.Vector<URL>();
		for (Enumeration e : tmp)
			all.addAll(java.util.Collections.list(e));
		return all.elements();
		
	}
	
	public Class loadClass(String className) throws ClassNotFoundException {
		return loadClass(className, true);
	}

	/**
	 * Synchronized on the loader, so concurrent loads run one at a time. The finally block runs on
	 * every exit, so any path that ends without a class, including a thrown ClassFormatError or
	 * IOException, puts the name in badClasses.
	 */
	public synchronized Class loadClass(final String className, boolean resolveIt)
		throws ClassNotFoundException {
		
		//memoize bad classes
		if (badClasses.containsKey(className))
			throw new ClassNotFoundException(className);
		
		Class result = (Class) classes.get(className);
		if (result != null) {
			return result;
		}
		// java., javax. and log4j classes are taken from the system class loader
		if ((className.startsWith("java."))
			|| (className.startsWith("javax."))
			|| (className.startsWith("org.apache.log4j."))) {
			try {
				result = super.findSystemClass(className);
				return result;
			} catch (ClassNotFoundException cnf) {
			}
		}
		try{
			InputStream is = finder.getResource(className.replace('.', '/') + ".class");
			if (is != null) {

				byte[] classData = new byte[is.available()];
				DataInputStream din = new DataInputStream(is);
				din.readFully(classData);
				din.close();
				
				// getFirstReource only searches the library jars, so a class from WEB-INF/classes
				// gets a CodeSource with a null location.
				URL classFile = finder.getFirstReource(className.replace('.', '/') + ".class");
					CodeSource cs = new CodeSource(classFile,(Certificate[])null);
					ProtectionDomain pd = new ProtectionDomain (cs,null);
					
					result = defineClass ( className, classData, 0, classData.length,  pd);
					if (result == null) {
					throw new ClassFormatError (className);
				}

				if (resolveIt) {
					resolveClass (result);
				}
				// Caching lets later calls return the same Class, since defining one name twice in
				// a loader throws LinkageError.
				classes.put (className, result);
				return result;
			} 
			try {
					// The inherited findClass throws ClassNotFoundException, which leads on to the
					// system loader.
					result = super.findClass(className);
					return result;
			}catch(ClassNotFoundException e ){
					try {
						result = super.findSystemClass(className);
						return result;
					} catch (ClassNotFoundException cnf) {
						throw new ClassNotFoundException(className);
					}					
			}			
		}catch(IOException e){
			throw new ClassNotFoundException(className,e);
		}finally{
			if (result ==null){
				Logger.info(loggerName, "AGENT30001", "Adding classname: ["+className+"] to list of bad classes");
				badClasses.put(className, Boolean.TRUE);
			}
		}
	}
	
	
	/**
	 * Used by getResource after the parent fails; it only sees the library jars, not
	 * WEB-INF/classes.
	 */
	protected URL findResource(String name) {
				return finder.getFirstReource(name);	
	}
	
	/**
	 * Closes the war and jars and deletes the extracted temporary jars when the loader is
	 * collected.
	 */
	protected void finalize(){
		finder.shutdown();
	}
	
	
	
	
	/**
	 * Loads a war from the first argument or a default path and prints the synthesized
	 * jar.versions properties followed by Version details.
	 */
	public static void main(String[] args)  throws Exception{
		WarClassLoader cl = new WarClassLoader(args.length > 0 ? args[0] : "/usi/server-internal/usi.war");
		Thread.currentThread().setContextClassLoader(cl);
		InputStream is = cl.getResourceAsStream("jar.versions");
		Properties p = new Properties();
		p.load(is);
		System.out.println(p);
		System.out.println("System name:"+Version.getSystemName());
		System.out.println("Copyright:"+Version.getCopyright());
		Properties versions = Version.getVersions();
		System.out.println("Versions:"+versions);
		
	}

}
