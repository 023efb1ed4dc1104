package dk.melnovex.security.passticket;

/**
 * Interface for a status text provider.
 */
public interface IStatusTextProvider
{
	/**
	 * Get status text
	 * 
	 * @return The status text
	 */
	public String getStatusText();
}
