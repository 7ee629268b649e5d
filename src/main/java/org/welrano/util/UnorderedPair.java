package org.welrano.util;

/** Mutable holder for two values. */
public class UnorderedPair<L, R>
	{
	public L left;
	public R right;
	
	public UnorderedPair(L left, R right)
		{
		this.left=left;
		this.right=right;
		}
	}
