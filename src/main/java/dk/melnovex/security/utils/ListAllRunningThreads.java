/*
 * Walks the whole thread-group tree from the root, depth first, writing one line per group and per
 * thread and collecting a group>thread entry for every thread found. toHtml, asString,
 * getThreadCount and main each climb from the current thread's group to the root and pass the root
 * to visit. getThreadCount alone skips the text and just counts the entries.
 */
package dk.melnovex.security.utils;

import java.util.Vector;

/**
 * This class can be used to navigate through the threadgroup-tree and list all
 * running together with the running threads in each group.
 */
public class ListAllRunningThreads
{
	public static Vector visit(StringBuffer sb, ThreadGroup grp, int level, Vector v)
	{
		// Groups get one '>' per level and their threads one more, so at level 1 a group line
		// starts with '>' and its thread lines start with '>>'.
		for (int i = 0; i < level; i++)
		{
			// A null buffer skips all text output; v must not be null, since every thread is added
			// to it.
			if (sb != null)
				sb.append(">");
		}
		if (sb != null)
			sb.append(grp.toString()).append("\r\n");

		int numThreads = grp.activeCount();
		// The array is twice the active estimate because the count can grow before enumerate runs;
		// enumerate returns how many slots it actually filled.
		Thread[] threads = new Thread[numThreads * 2];
		// With recurse false, enumerate lists only this group's own threads, so the recursion
		// below reaches each thread exactly once and none is counted twice.
		numThreads = grp.enumerate(threads, false);

		for (int i = 0; i < numThreads; i++)
		{
			Thread thrd = threads[i];
			for (int j = 0; j < level; j++)
			{
				if (sb != null)
					sb.append(">");
			}
			if (sb != null)
				sb.append(">" + thrd.toString()).append("\r\n");
			v.addElement(grp.toString() + ">" + thrd.toString());
		}

		int numGrps = grp.activeGroupCount();
		ThreadGroup[] grps = new ThreadGroup[numGrps * 2];
		numGrps = grp.enumerate(grps, false);
		for (int i = 0; i < numGrps; i++)
		{
			visit(sb, grps[i], level + 1, v);
		}
		return v;
	}

	public static String toHtml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<pre>");
		// Get top-level group
		ThreadGroup topGrp = Thread.currentThread().getThreadGroup().getParent();
		while (topGrp.getParent() != null)
		{
			topGrp = topGrp.getParent();
		}
		visit(sb, topGrp, 0, new Vector());
		sb.append("</pre>");
		return sb.toString();
	}

	public static String asString()
	{
		StringBuffer sb = new StringBuffer();

		// Get top-level group
		ThreadGroup topGrp = Thread.currentThread().getThreadGroup().getParent();
		while (topGrp.getParent() != null)
		{
			topGrp = topGrp.getParent();
		}
		visit(sb, topGrp, 0, new Vector());
		return sb.toString();
	}

	public static int getThreadCount()
	{
		// Get top-level group
		ThreadGroup topGrp = Thread.currentThread().getThreadGroup().getParent();
		while (topGrp.getParent() != null)
		{
			topGrp = topGrp.getParent();
		}
		Vector v = new Vector();
		visit(null, topGrp, 0, v);
		return v.size();
	}
	
	public static void main(String[] a)
	{
		// Get top-level group
		ThreadGroup topGrp = Thread.currentThread().getThreadGroup().getParent();
		while (topGrp.getParent() != null)
		{
			topGrp = topGrp.getParent();
		}
		StringBuffer sb = new StringBuffer();
		Vector v = new Vector();
		visit(sb, topGrp, 0, v);
		System.out.println(sb.toString());
		System.out.println("thread count "+getThreadCount());
	}

}
