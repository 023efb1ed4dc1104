package dk.melnovex.managed.service.gui;

/**
 *    Provides a base class for abstract view-ports that produces html views of it's internal state 
 *    Used by the management interface.
*/
public abstract class ViewPort {
	/**
	 * Used as the table title and as the id of the header cell.
	 */
	public String head;
	public abstract String toHtml();
	public ViewPort(String head) {
		this.head=head;		
	}
}
