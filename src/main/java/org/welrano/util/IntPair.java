/*
 * Mutable pair of ints compared by value.
 */
package org.welrano.util;

public class IntPair {

	/**
	 * Public and mutable; changing them while the pair is a hash key loses the entry.
	 */
	public int i1, i2;

	public IntPair(final int i1, final int i2) {
		this.i1 = i1;
		this.i2 = i2;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof IntPair) {
			final IntPair p = (IntPair) obj;
			return i1 == p.i1 && i2 == p.i2;
		}
		return false;
	}

	/**
	 * XOR makes swapped pairs collide: (1,2) and (2,1) both hash to 3, and any (n,n) hashes to 0.
	 */
	@Override
	public int hashCode() {
		return i1 ^ i2;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("IntP( ").append(i1).append(", ").append(i2).append(" )").toString();
	}

}
