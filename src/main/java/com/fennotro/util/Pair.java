/*
 * Keeps two objects of any type together; both references are fixed at construction and returned
 * unchanged.
 */
package com.fennotro.util;

/**
 * Two objects held together.
 */
public class Pair {
	private final Object first;
	private final Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public Object first() {
		return first;
	}

	public Object second() {
		return second;
	}
}
