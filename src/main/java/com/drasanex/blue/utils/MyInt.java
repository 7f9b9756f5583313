/*
 * Immutable int wrapper whose equals and hashCode both use the value.
 */
package com.drasanex.blue.utils;

/**
 * An int usable as a map key: equal by value, printed as its decimal value.
 */
public class MyInt {
	private final int i;

	public MyInt(int i) {
		this.i = i;
	}

	public int getI() {
		return i;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MyInt && ((MyInt) o).i == i;
	}

	@Override
	public int hashCode() {
		// The value itself is the hash, consistent with equals.
		return i;
	}

	@Override
	public String toString() {
		return String.valueOf(i);
	}
}
