/*
 * Signals that linking nodes would exceed a hierarchy's allowed node count; HierarchyNode.addChild
 * throws it.
 */
package net.jalrevan.security.datastructures;

public class MaxDepthExceededException extends HierarchyException
{
	public MaxDepthExceededException(String message)
	{
		super(message);
	}
	
	public MaxDepthExceededException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
