package net.jalrevan.security.datastructures;

/**
 * Thrown by HierarchyNode.addChild when the child is already above the node.
 */
public class CycleDetectedException extends HierarchyException
{
	public CycleDetectedException(String message)
	{
		super(message);
	}
}
