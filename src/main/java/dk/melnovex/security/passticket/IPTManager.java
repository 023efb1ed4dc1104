/*
 * Declares a single call that removes a cache entry, identified by a token value and its length.
 */
package dk.melnovex.security.passticket;

public interface IPTManager
{
	public void removeCacheEntry( String tokenVal, int tokenLength );
}
