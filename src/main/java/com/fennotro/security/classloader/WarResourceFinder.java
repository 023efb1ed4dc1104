/*
 * Indexes a war when constructed: WEB-INF/classes entries are recorded by relative name, and each
 * WEB-INF/lib entry is copied to a temporary file and opened as a JarFile, with its manifest
 * Implementation-Version collected into a version table. getResource serves names from the classes
 * directory first and then from the jars in war entry order, and synthesizes "jar.versions" from
 * the version table. The URL lookups search only the jars. shutdown closes every file and deletes
 * the temporary copies, and the constructor calls it itself when indexing fails partway.
 */
package com.fennotro.security.classloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Generic war resource finder
 * expects files to reside in 
 * WEB-INF/lib/<libname>.jar
 * WEB-INF/classes/<classname>.class
 * 
 *
 */
public class WarResourceFinder {
	private JarFile warFile;
	/**
	 * Entries relative to CLASSDIR, e.g. "WEB-INF/classes/a/B.class" is stored as "a/B.class";
	 * directory entries are stored as well.
	 */
	private Vector classes = new Vector();
	/**
	 * Maps each library file name to its temporary copy, read only by shutdown to delete the
	 * copies.
	 */
	private Hashtable jarFiles = new Hashtable();
	/**
	 * Open jars in war entry order; for a name present in several jars, the first one in this list
	 * wins.
	 */
	private Vector jarFileList = new Vector();
	private Properties versions = new Properties();
	/**
	 * Names already looked up without success; checking it and the other Vectors is a linear
	 * search.
	 */
	private Vector badResources = new Vector();
	private static final String CLASSDIR = "WEB-INF/classes/";
	private static final String LIBDIR = "WEB-INF/lib/";

	public WarResourceFinder(String warFileName) throws IOException {

		// Opened outside the try, so a war that cannot be opened throws before there is anything
		// to release.
		warFile = new JarFile(warFileName);
		boolean ok = false;
		try {
		Enumeration entries = warFile.entries();		
		while (entries.hasMoreElements()) {
			JarEntry entry = (JarEntry) entries.nextElement();
			String name = entry.getName();
			if (name.startsWith(CLASSDIR) && !name.equals(CLASSDIR)) {
				classes.addElement(name.substring(CLASSDIR.length()));
			} else if (name.startsWith(LIBDIR) && !name.equals(LIBDIR)) {
				// create a temp file
				name = name.substring(LIBDIR.length());
				// The jar name is the temp-file prefix, so "foo.jar" yields a file like
				// "foo.jar123.jar"; File.createTempFile rejects prefixes shorter than three
				// characters.
				File f = File.createTempFile(name, ".jar");
				jarFiles.put(name, f);
				// Backup cleanup for copies that shutdown never deletes.
				f.deleteOnExit();
				FileOutputStream fout = new FileOutputStream(f);
				try {
				InputStream is = warFile.getInputStream(entry);
				try {
				byte[] ba = new byte[128 * 1024];
				int len;
				// Copies in 128 KiB chunks until read returns -1 or 0; an EOFException also counts
				// as end of data.
				do {
					try {
						len = is.read(ba);
					} catch (EOFException eof) {
						len = -1;
					}
					if (len > 0) {
						fout.write(ba, 0, len);
					}
				} while (len > 0);
				} finally {
					is.close();
				}
				} finally {
					fout.close();
				}
				// Each opened jar stays open until shutdown.
				JarFile jf = new JarFile(f);
				jarFileList.addElement(jf);
				// Version entries are keyed by jar name, so a later jar with the same name
				// overwrites an earlier entry.
				Properties ver = getVersion(jf, name);
				
				if(ver!=null){
				versions.putAll(ver);
				
				System.out.println(jf.getName()+" has version: '" + ver.get(name)+"'");
				}else{
					System.out.println(jf.getName()+" has unknown version");
				}
				
				
				
				
			}
		}		
		// Set only after every entry is processed, so any exception before it triggers shutdown.
		ok = true;
		} finally {
			if (!ok) {
				shutdown();
			}
		}
	}


	public InputStream getResource(String name) throws IOException {
		if (badResources.contains(name)){
			return null;
		}
		//hack for usi version
		if (name.equals("jar.versions")){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			versions.store(baos, name+"version file");
			byte[] bytes = baos.toByteArray();
			return new ByteArrayInputStream(bytes);
			
		}
		
		if (classes.contains(name)) {
			return warFile.getInputStream(warFile.getEntry(CLASSDIR + name));
		}

		// Tried only after the classes directory, in war entry order.
		for (int i = 0; i < jarFileList.size(); i++) {
			JarFile jf = (JarFile) jarFileList.elementAt(i);
			JarEntry entry = jf.getJarEntry(name);
			if (entry != null) {
				return jf.getInputStream(entry);
			}
		}
		// A miss is remembered for good, so a later request for the same name returns null without
		// searching.
		badResources.addElement(name);
		return null;
	}
	
	
	Enumeration<URL> getReourceURLs(String name){		
		List<URL> result = new ArrayList<URL>();
		String operatingSystem = System.getProperty("os.name");
		for (int i = 0; i < jarFileList.size(); i++) {
			JarFile jf = (JarFile) jarFileList.elementAt(i);
			JarEntry entry = jf.getJarEntry(name);
			if (entry != null) {
				try {
					if(operatingSystem!=null && operatingSystem.startsWith("Windows")){
						result.add( new URL("jar:file:/"+jf.getName()+"!/"+entry.getName()));
					}else{
						result.add( new URL("jar:file://"+jf.getName()+"!/"+entry.getName()));
					}
					
				} catch (MalformedURLException e) {
				}
			}
		}
		return Collections.enumeration(result) ;

		
	}
	
	/**
	 * Same URL forms as getReourceURLs, but stops at the first jar holding the name; returns null
	 * when none does, including names that exist only under WEB-INF/classes.
	 */
	URL getFirstReource(String name){		
		List<URL> result = new ArrayList<URL>();
		String operatingSystem = System.getProperty("os.name");
		for (int i = 0; i < jarFileList.size(); i++) {
			JarFile jf = (JarFile) jarFileList.elementAt(i);
			JarEntry entry = jf.getJarEntry(name);
			if (entry != null) {
				try {
					if(operatingSystem!=null && operatingSystem.startsWith("Windows")){
						return new URL("jar:file:/"+jf.getName()+"!/"+entry.getName());
					}else{
						return new URL("jar:file://"+jf.getName()+"!/"+entry.getName());
					}					
				} catch (MalformedURLException e) {
				}
			}
		}
		return null;

	}

	/**
	 * Returns null when the manifest or its Implementation-Version is missing, which the
	 * constructor reports as an unknown version; after an IOException it returns an empty table
	 * instead, which the constructor prints as version 'null'.
	 */
	private Properties getVersion(JarFile jf, String name) {
		Properties mf = new Properties();
		try {
			Manifest manifest = jf.getManifest();
			// a jar without manifest has an unknown version
			if (manifest == null) return null;
			Attributes mainAttribiutes = manifest.getMainAttributes();
			String implementationVersion = mainAttribiutes
					.getValue("Implementation-Version");
			if (name==null || implementationVersion==null)return null;
			mf.put(name, implementationVersion);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mf;
	}
	
	
	/**
	 * Ignores close failures and works on partly filled collections, which the constructor's
	 * failure path relies on; the temporary copies are deleted only after their jars are closed.
	 */
	public void shutdown(){
		try{
			warFile.close();
		}catch(IOException e){}
		
		for (Enumeration elems = jarFileList.elements(); elems.hasMoreElements() ; ){
			JarFile jf = (JarFile)elems.nextElement();
			try{
				jf.close();
			}catch(IOException e){}			
		}
		
		for (Enumeration elems = jarFiles.keys(); elems.hasMoreElements() ; ){
			String name = (String)elems.nextElement();
			File f=(File)jarFiles.get(name);
			if (f.exists()){
				f.delete();
			}			
		}
		
	}


}
