package net.jalrevan.security.datastructures;

/**
 * Thrown by HierarchyNode when a node cannot be added.
 */
public class HierarchyException extends Exception
{
	public HierarchyException(String message)
	{
		super(message);
	}

	public HierarchyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
