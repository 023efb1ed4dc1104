/*
 * Keeps a hierarchy of nodes, each wrapping a non-null user object, with any number of children
 * and parents plus a free-form metadata map. addChild links both directions. It refuses a link
 * that would close a cycle or, when a root carries a depth limit, make the longest root-to-leaf
 * chain too long; both checks walk the parent links recursively. findByUserObject, the type
 * collectors and the iterator recurse down the child lists depth-first in pre-order. A node
 * reachable through several parents is visited once per path, so the collectors drop repeats by
 * equality.
 */
package net.jalrevan.security.datastructures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class HierarchyNode implements Iterable<HierarchyNode>
{
	/**
	 * Marks a depth limit as absent; getAllowedMaxDepth also returns it when no root defines one.
	 */
	public static final int MAX_DEPTH_UNDEFINED = -1;
	/**
	 * Never null, since the constructor rejects null; cycle checks and lookups call equals on it.
	 */
	private final Object userObject; //maybe make this generic?
	/**
	 * Untyped store with String keys; a key never set reads back as null from HashMap.get.
	 */
	private final Map metadata = new HashMap();
	private final List<HierarchyNode> children = new ArrayList<HierarchyNode>();
	/**
	 * Several parents are allowed, so the structure can be a graph rather than a tree; addParent
	 * keeps each parent at most once.
	 */
	private final List<HierarchyNode> parents = new ArrayList<HierarchyNode>();
	/**
	 * Read only while this node has no parents; a node with parents takes the smallest defined
	 * limit found through its parents instead.
	 */
	private int allowedMaxDepth = MAX_DEPTH_UNDEFINED;
	
	public HierarchyNode(Object userObject)
	{
		this(userObject, MAX_DEPTH_UNDEFINED);
	}
	
	/**
	 * A limit counts nodes, not edges: a root with limit 3 accepts a chain of at most three nodes
	 * including itself.
	 */
	public HierarchyNode(Object userObject, int allowedMaxDepth)
	{
		if(userObject == null)
		{
			throw new NullPointerException("UserObject can not be null when creating HierarchyNode");
		}
		this.userObject = userObject;
		this.allowedMaxDepth = allowedMaxDepth;
	}
	
	public void addChild(HierarchyNode child) throws HierarchyException
	{
		// isChildOf(child) is true when child is this node or an ancestor of it, or when either of
		// those holds an equal user object. Linking would then form a cycle or repeat a user
		// object on the path upward.
		if(isChildOf(child))
		{
			throw new CycleDetectedException("Cycle detected adding " + child + " to " + this);
		}
		// Adds the longest node count from this node up to a root to the longest count from the
		// child down to a leaf. Example: a root with limit 3 and a child whose longest chain down
		// is two nodes gives 1 + 2 = 3, allowed; a three-node chain gives 4 and throws. The
		// child's own limit is not consulted.
		if(getAllowedMaxDepth() != MAX_DEPTH_UNDEFINED && distanceToRootUpperLimit() + child.distanceToLeafUpperLimit() > getAllowedMaxDepth())
		{
			throw new MaxDepthExceededException("Maximum hierarchy depth of " + getAllowedMaxDepth() + " exceeded. " + "Attempted depth: " + (distanceToRootUpperLimit() + child.distanceToLeafUpperLimit()));
		}
		
		// Children are appended without a duplicate check. The parent link must be added too,
		// because the depth and cycle checks walk upward.
		children.add(child);
		child.addParent(this);
	}
	
	private void addParent(HierarchyNode parent)
	{
		if(!parents.contains(parent))
		{
			parents.add(parent);
		}
	}
	
	public List getParents()
	{
		// Returns the internal list itself, so a caller's changes alter this node.
		return parents;
	}
	
	public List<HierarchyNode> getChildren() 
	{
		return children;
	}
	
	public void removeChildren(List childrenNodes)
	{
		// HierarchyNode does not override equals, so List.removeAll matches nodes by identity.
		children.removeAll(childrenNodes);
	}
	
	public void removeChildrenByUserObject(List userObjects)
	{
		Iterator userObjectIterator = userObjects.iterator();
		while(userObjectIterator.hasNext())
		{
			Object child = userObjectIterator.next();
			Iterator iterator = children.iterator();
			while(iterator.hasNext())
			{
				HierarchyNode node = (HierarchyNode)iterator.next();
				// For each given object, the break removes only the first child whose user object
				// equals it; later children with an equal object stay.
				if(node.getUserObject().equals(child))
				{
					iterator.remove();
					break;
				}
			}
		}
	}

	public boolean hasChildren()
	{
		return children.size() > 0;
	}
	
	public boolean isLeaf()
	{
		return !hasChildren();
	}

	public Object getUserObject() 
	{
		return userObject;
	}
	
	public Object getMetadataValue(String key)
	{
		return metadata.get(key);
	}
	
	public void setMetadata(String key, Object value)
	{
		metadata.put(key, value);
	}
	
	//TODO: Test this
	public <T> List<T> getAllUserObjectsOfType(Class<T> clazz)
	{
		// Collects in pre-order: this node's object first, then each child's results in turn.
		// Objects already present by equals are skipped, so first-seen order is kept without
		// repeats. isAssignableFrom also accepts subclasses of clazz.
		List<T> result = new ArrayList<T>();
		
		if(clazz.isAssignableFrom(userObject.getClass()))
		{
			result.add((T)userObject);
		}
		
		if(isLeaf())
		{
			return result;
		}
		else
		{
			Iterator<HierarchyNode> childIter = children.iterator();
			while(childIter.hasNext())
			{
				HierarchyNode child = childIter.next();
				List<T> childResult = child.getAllUserObjectsOfType(clazz);
			
				Iterator<T> childResultIter = childResult.iterator();
				while(childResultIter.hasNext())
				{
					Object childUserObject = childResultIter.next();
					if(!result.contains(childUserObject))
					{
						result.add((T)childUserObject);
					}
				}
			}
		}
		
		return result;
	}
	
	public Set getUniqueUserObjectsOfType(Class clazz)
	{
		// Same walk as getAllUserObjectsOfType, but the HashSet drops repeats itself and gives no
		// defined order.
		Set result = new HashSet();
		
		if(clazz.isAssignableFrom(userObject.getClass()))
		{
			result.add(userObject);
		}
		
		if(isLeaf())
		{
			return result;
		}
		else
		{
			Iterator childIter = children.iterator();
			while(childIter.hasNext())
			{
				HierarchyNode child = (HierarchyNode)childIter.next();
				Set childResult = child.getUniqueUserObjectsOfType(clazz);
			
				Iterator childResultIter = childResult.iterator();
				while(childResultIter.hasNext())
				{
					Object childUserObject = childResultIter.next();
					if(!result.contains(childUserObject))
					{
						result.add(childUserObject);
					}
				}
			}
		}
		
		return result;
	}
	
	public HierarchyNode findByUserObject(Object userObject)
	{
		// Depth-first pre-order search that returns the first match, or null. The node's own
		// object calls equals, so a null argument matches nothing.
		if(getUserObject().equals(userObject))
		{
			return this;
		}
		else
		{
			Iterator chilIter = children.iterator();
			while(chilIter.hasNext())
			{
				HierarchyNode child = (HierarchyNode)chilIter.next();
				HierarchyNode foundObject = child.findByUserObject(userObject);
				if(foundObject != null)
				{
					return foundObject;
				}
			}
		}
		
		return null;
	}
	
	public Iterator<HierarchyNode> iterator() 
	{
		return new HierarchyNodeIterator(this);
	}
    
	/**
	 * Counts nodes on the longest path up to any root: a root gives 1 and its child 2. A node
	 * whose parents give 2 and 4 gives 5. Each path is walked again on every call.
	 */
	protected int distanceToRootUpperLimit()
	{
		if(parents.size()==0)
		{
			return 1;
		}
		else
		{
			int maxParentDistanceToRoot = 0;
			Iterator parentIter = parents.iterator();
			while(parentIter.hasNext())
			{
			    HierarchyNode parent = (HierarchyNode)parentIter.next();
			    int parentDistance = parent.distanceToRootUpperLimit();
			    if(parentDistance > maxParentDistanceToRoot)
			    {
			    	maxParentDistanceToRoot = parentDistance;
			    }
			}
			return maxParentDistanceToRoot + 1;
		}
	}
	
	/**
	 * Mirrors distanceToRootUpperLimit over children: a leaf gives 1, and a node above a two-node
	 * chain gives 3.
	 */
	protected int distanceToLeafUpperLimit()
	{
		if(children.size()==0)
		{
			return 1;
		}
		else
		{
			int maxChildDistanceToLeaf = 0;
			Iterator childIter = children.iterator();
			while(childIter.hasNext())
			{
			    HierarchyNode child = (HierarchyNode)childIter.next();
			    int childDistance = child.distanceToLeafUpperLimit();
				if(childDistance > maxChildDistanceToLeaf)
				{
					maxChildDistanceToLeaf = childDistance;
				}
			}
			return maxChildDistanceToLeaf + 1;
		}
	}
	
	/**
	 * A root returns its own limit. Any other node returns the smallest defined limit among its
	 * parents, found recursively up to the roots, or MAX_DEPTH_UNDEFINED if none is defined.
	 */
	private int getAllowedMaxDepth()
	{
		if(parents.size()==0)
		{
			return allowedMaxDepth;
		}
		else
		{
			// Integer.MAX_VALUE means no defined limit found yet. Parents reporting -1 and 5 give
			// 5; both -1 give MAX_DEPTH_UNDEFINED.
			int minAllowedMaxDepth = Integer.MAX_VALUE;
			Iterator parentIter = parents.iterator();
			while(parentIter.hasNext())
			{
				HierarchyNode parent = (HierarchyNode)parentIter.next();
				int parentAllowedDepth =  parent.getAllowedMaxDepth();
				if(parentAllowedDepth != MAX_DEPTH_UNDEFINED && parentAllowedDepth < minAllowedMaxDepth)
				{
					minAllowedMaxDepth = parentAllowedDepth;
				}
			}
			return minAllowedMaxDepth == Integer.MAX_VALUE ? MAX_DEPTH_UNDEFINED : minAllowedMaxDepth;
		}
	}
	
	private boolean isChildOf(HierarchyNode node)
	{
		//TODO: fix for nodes with same userObject
		if(this == node || getUserObject().equals(node.getUserObject()))
		{
			// Identity and an equal user object both count as a match, so two distinct nodes with
			// equal objects cannot sit on one upward path.
			return true;
		}
		else
		{
			// Recursion climbs through every parent; at a root the list is empty and false
			// results.
			Iterator parentIter = parents.iterator();
			while(parentIter.hasNext())
			{
			    HierarchyNode parent = (HierarchyNode)parentIter.next();
			    if(parent.isChildOf(node))
			    {
			    	return true;
			    }
			}
		}
		return false;
	}
	
	public String toString()
	{
		return "UserObject: " + userObject + ", Leaf: " + isLeaf() + ", Children: " + children;
	}
	
    static final class HierarchyNodeIterator implements Iterator<HierarchyNode> 
    {
    	/**
    	 * Holds one iterator per level of the current path; the top one supplies the next sibling.
    	 */
    	private final Stack stack = new Stack();
    
    	public HierarchyNodeIterator(HierarchyNode node) 
    	{
    		// The start node is wrapped in a one-element list so next treats it like any child
    		// list.
    		List list = new ArrayList();
    		list.add(node);
    		stack.push(list.iterator());
    	}
    
    	public void remove()
    	{
    		throw new UnsupportedOperationException("Remove is not supported");
    	}
    
    	public HierarchyNode next()
    	{
    		if(!hasNext())
    		{
    			// Returns null instead of throwing NoSuchElementException once the walk is over.
    			return null;
    		}
    		
    		Iterator iterator = (Iterator)stack.peek();
    		HierarchyNode node = (HierarchyNode)iterator.next();
    		// Pushing the children right after yielding a node gives pre-order: root A with
    		// children B (which has child D) and C yields A, B, D, C.
    		stack.push(node.getChildren().iterator());
    		
    		return node;
    	}
    
    	public boolean hasNext()
    	{
    		// Pops exhausted iterators until one has an element left, so the top of the stack is
    		// ready for next to peek at.
    		while(!stack.isEmpty())
    		{
    			Iterator iterator = (Iterator)stack.peek();
    			if(iterator.hasNext())
    			{
    				return true;
    			}
    			stack.pop();
    		}
    		return false;
    	}
    } 
}
