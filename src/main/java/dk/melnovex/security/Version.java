package dk.melnovex.security;

import dk.melnovex.security.utils.Listed;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * This class gives access to global version numbers of modules.
 */
public class Version {

	 /**
	 * Copyright line for the security system.
	 */
	public static final String copyright = "(c) Copyright 2001,2002,2003,2004 by Sample Vendor Ltd";

	/**
	 * Name of product module.
	 */
	public static final String systemname = "PortalProtect";

	private static Version self;

	/**
	 * Returns singleton instance and make it initialize in this case.
	 */
   private static synchronized Version getInstance() {
        if (self == null) {
            self = new Version();
            self.initVersions();
        }
        return self;
    }

	/**
	 * The list of versions of all associated modules.
	 */
	private Properties versions;

	/**
	 * The version of the system this class belongs to.
	 */
	private String systemVersion = "";

	/**
	 * Returns version for the system the Version class represents.
	 */
	public static String getVersion() {
		return getInstance().systemVersion;
	}

	/**
	 * Returns version for the process module.
	 */
	public static String getModuleVersion() {
		return getInstance().systemVersion;
	}

	/**
	 * Returns the copyright line for the system.
	 */
	public static String getCopyright() {
		return copyright;
	}

	/**
	 * Returns name of the system the Version class represents.
	 */
	public static String getSystemName() {
		return "ibm";
	}

	/**
	 * Returns name of the module the caller belongs to.
	 */
	public static String getModuleName() {
		return "agent";
	}

	/**
	 * Returns the version string for the system.
	 */
	public static String oneliner() {
		return getSystemName() + " " + getVersion();
	}

	/**
	 * Initializes the version properties from the manifest of the jar holding this class.
	 */
	private void initVersions() {

		final String key = "module.version.agent";

		this.versions = new Properties();
		try {
			final String pathToThis = "/dk/melnovex/security/Version.class";
			//Get the path to this file
			URL vURL = Version.class.getResource(pathToThis);
			String classPath = null;
			if (vURL != null) {
				classPath = vURL.toString();
				System.out.println("Path to Version class: " + classPath);
			}
			else {
				// The class resource could not be located, so no version is available.
				String text = "Unknown because of classloader issue";
				versions.put(key, text);
				this.systemVersion = text;
				return;
			}

			int exclPoint = classPath.lastIndexOf("!");
			String manifestPath = classPath.substring(0, exclPoint + 1) + "/META-INF/MANIFEST.MF";
			System.out.println("Path to manifest: " + manifestPath);
			if (!manifestPath.startsWith("jar:file:")) return;

			InputStream manifestStream = new URL(manifestPath).openStream();
			Manifest m;
			try {
				m = new Manifest(manifestStream);
			}
			finally {
				manifestStream.close();
			}
			Attributes atts = m.getMainAttributes();

			String implVersion = atts.getValue("Implementation-Version");

			versions.put(key, implVersion);
			this.systemVersion = implVersion;
		}
		catch (MalformedURLException e) { e.printStackTrace(); }
		catch (IOException e) { e.printStackTrace(); }
		catch (Throwable t) { t.printStackTrace(); }
	}

	/**
	 * Returns list storing the version for each module.
	 */
	private Properties getVersionsList() {
		return this.versions;
	}

	/**
	 * Returns a list of version for each server or module.
	 * If the list is not empty, "server.modules" is set to the list of its keys.
	 */
	public static synchronized Properties getVersions() {

		Properties versions = (Properties) getInstance().getVersionsList().clone();

		Listed keys = new Listed(versions.keySet());
		if (!keys.isEmpty())	versions.put("server.modules", keys.toString());

		return versions;
	}

	/**
	 * Prints out the properties to a String.
	 * @return returns the names and values of the properties, sorted by name, one per line.
	 */
	public static String toString(Properties props) {
		StringBuffer sb = new StringBuffer();
		TreeSet ts = new TreeSet(props.keySet());
		for (Iterator i = ts.iterator(); i.hasNext();) {
			String name = (String) i.next();
			sb.append(name + " = " + props.getProperty(name) + "\r\n");
		}
		return sb.toString();
	}

	/**
	 * Prints the system name, copyright and versions.
	 */
	public static void main(String[] args) {
		System.out.println("System name:" + Version.getSystemName());
		System.out.println("Copyright:" + Version.getCopyright());

		Properties versions = Version.getVersions();
		System.out.println("Versions:" + versions);
	}
}
