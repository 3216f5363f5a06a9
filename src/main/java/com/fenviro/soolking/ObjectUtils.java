package com.fenviro.soolking;

public final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean areEqual(Object a, Object b)
	{
		// equals is only called on a non-null a, so this never throws for null arguments.
		return (a == null) ? (b == null) : a.equals(b);
	}
}
