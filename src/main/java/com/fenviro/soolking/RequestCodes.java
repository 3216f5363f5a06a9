package com.fenviro.soolking;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, unique for the life of the process.
 */
public final class RequestCodes
{
	private static final AtomicInteger counter = new AtomicInteger();

	private RequestCodes()
	{
	}

	public static int next()
	{
		// Starts at 1 and wraps to negative after Integer.MAX_VALUE calls.
		return counter.incrementAndGet();
	}
}
