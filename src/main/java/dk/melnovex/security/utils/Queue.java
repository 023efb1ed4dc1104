/*
 * A synchronized FIFO of objects. enqueue and clear wake waiting threads, and dequeue(long) waits
 * up to the given time for an item before returning null.
 */
package dk.melnovex.security.utils;

import java.util.LinkedList;
import java.util.List;

public class Queue {
	protected LinkedList queue = new LinkedList();

	public synchronized void enqueue(Object obj) {
		queue.add(obj);
		notifyAll();
	}

	public synchronized void enqueue(List list) {
		queue.addAll(list);
		notifyAll();
	}

	public synchronized Object dequeue(long msecs) {
		if (queue.size() < 1) {
			try {
				// Waits once, not in a loop, so a wake-up from clear, or another thread taking the
				// item first, returns null; a timeout of 0 waits until notified.
				wait(msecs);
			} catch (InterruptedException interruptedexception) {
				// Restores the interrupt flag so callers can still see the interruption.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		if (queue.size() < 1)
			return null;
		return queue.removeFirst();
	}

	public synchronized Object dequeue() {
		if (queue.size() < 1)
			return null;
		return queue.removeFirst();
	}

	public synchronized Object peek(int i) {
		// Index 0 is the head; an index outside 0..getLength()-1 throws IndexOutOfBoundsException.
		return queue.get(i);
	}

	public synchronized void clear() {
		queue.clear();
		notifyAll();
	}

	public synchronized int getLength() {
		return queue.size();
	}
}
