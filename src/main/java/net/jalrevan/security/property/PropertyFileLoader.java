package net.jalrevan.security.property;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import net.jalrevan.security.framework.logging.Logger;

/**
 * A utility class to load properties from a .properties file into a
 * <code>java.util.Properties</code> object.
 * <br><br>
 * The properties files are searched for in 2 ways. The first way is
 * trying the path of the file on the file system.  If that fails the
 * class path is searched.  This allows these files
 * to exist in the java archive file along with all the classes.
 * <br><br><br><br><br>
 *
 */
public final class PropertyFileLoader {
    /*
     * Logger for tracing.
     */
    private static final Logger logger = new Logger(PropertyFileLoader.class.getName());

    private PropertyFileLoader() {
        super();
    }

    /**
     * Loads and returns the <code>Properties</code> object with all properties
     * from the file <code>fileName</code>. If not all the properties are in
     * the file, the properties from the <code>defaults</code> parameter is
     * used. The order of which the file is searched is given by the <code>roots</code>
     * parameter. If a root is specified that contain the file <code>fileName</code>
     * the search is stopped and this version of the file is used.
     *
     * @param fileName      the file where the properties are defined
     * @param roots         the array of roots (search order)
     * @param defaults      the default properties where no other value is available
     * @return              the properties loaded from the file
     * @exception           PropertyBagException The application error where the file can not be found.
     */
    public static Properties load(String fileName, String[] roots, Properties defaults) throws PropertyBagException {
        if (fileName == null) {
            throw new PropertyBagException("File name is null");
        }

        InputStream fis = null;
        String[] rootList;
        if (roots == null) {
            // A single null root means the file name is used exactly as given.
            rootList = new String[] {null};
        } else {
            if (roots.length == 0) {
                rootList = new String[] {null};
            } else {
                rootList = new String[roots.length];
                rootList = roots;
            }
        }

        // Each root is tried in order, first as a file system path and then as a class path
        // resource. The first one that loads is returned.
        for (int i = 0; i < rootList.length; i++) {
            String name = formQualifiedFileName(fileName, rootList[i]);
            try {
                // try to find file on filesystem
                fis = new FileInputStream(name);
                return getProperties(fis, defaults);
            } catch (FileNotFoundException fnfe) {
                // try to find file on classpath
                // getResourceAsStream returns null when nothing is found, which is treated as
                // not found.
                fis = PropertyFileLoader.class.getResourceAsStream(name);
                if (fis == null) {
                    // A miss on an earlier root moves on to the next one. Only a miss on the last
                    // root is reported, and it carries the file system error rather than the class
                    // path one.
                    if (i + 1 == rootList.length) {
                        throw new PropertyBagException(fnfe.toString());
                    }
                    continue;
                }
                try {
                    return getProperties(fis, defaults);
                } catch (Exception e) {
                    throw new PropertyBagException(e.toString());
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw new PropertyBagException(ioe.getMessage());
            } finally {
                // Runs after every attempt, so a stream opened for this root is closed even when
                // returning.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                        logger.debug("File can not be closed", name, ioe.getMessage());
                    }
                }
            }
        } // for

        return new Properties(); // return empty list
    } // load

    /**
     * Defaults are copied first so that entries from the file override them. Values are trimmed
     * and keys kept as parsed. Defaults end up as plain entries, not as a Properties default
     * chain.
     */
    private static Properties getProperties(InputStream in, Properties defaults) throws IOException {
    	Properties theProperties = new Properties();
        if (defaults != null) {
            theProperties.putAll(defaults);
        }

        Properties fromFile = new Properties();
        fromFile.load(in);

        Enumeration<Object> keys = fromFile.keys();
        while (keys.hasMoreElements()) {
            // Properties.load only produces String keys, so this cast holds.
            String key = (String)keys.nextElement();
            String value = fromFile.getProperty(key).trim();
            theProperties.put(key, value);
        }
        return theProperties;
    }        
    /**
     * Loads and returns the <code>Properties</code> object with all properties
     * from the file <code>fileName</code>, searching the given roots in order.
     *
     * @param fileName   the file where the properties are defined
     * @param roots         the array of roots (search order)
     * @return              the properties loaded from the file
     * @exception           PropertyBagException The application error where the file can not be found.
     */
    public static Properties load(String fileName, String[] roots) throws PropertyBagException {
        return load(fileName, roots, null);
    }

    /**
     * Loads and returns the <code>Properties</code> object with all properties
     * from the file <code>fileName</code>.
     *
     * @param fileName   the file where the properties are defined
     * @return              the properties loaded from the file
     * @exception           PropertyBagException The application error where the file can not be found.
     */
    public static Properties load(String fileName) throws PropertyBagException {
        return load(fileName, null, null);
    }

    /**
     * Creates a file name with a full path by prefixing it with the given root.
     * @param fileName
     * @param root
     * @return the qualified file name
     */
    public static String formQualifiedFileName(String fileName, String root) {
        // A null or blank root leaves the name unchanged. A leading '//' drops one slash and
        // ignores the root, so '//a.properties' gives '/a.properties'. Only names starting with
        // '/' get the root: 'conf/' or 'conf' with '/a.properties' both give 'conf/a.properties'.
        // Relative names come back without the root.
        if (root == null || root.trim().equals("")) {
            return fileName;
        }
        if (fileName.startsWith("//")) {
            return fileName.substring(1);
        }
        if (fileName.startsWith("/")) {
            if (root.endsWith("/")) {
                StringBuffer sb = new StringBuffer();
                return sb.append(root).append(fileName.substring(1)).toString();
            }
            StringBuffer sb = new StringBuffer();
            return sb.append(root).append(fileName).toString();
        }
        return fileName;
    }
} // PropertyFileLoader
