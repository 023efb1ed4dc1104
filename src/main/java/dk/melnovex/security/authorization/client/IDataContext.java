/*
 * String key/value store that data authorization plugins read and write.
 */
package dk.melnovex.security.authorization.client;

public interface IDataContext {
	public String[] getKeys();
	public String getValue(String key);
	public void setValue(String key, String value);	
}
