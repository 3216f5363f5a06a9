package com.fenviro.soolking;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process. The reference is weak so a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * get() returns null once the service has been collected; callers must check.
	 */
	public final WeakReference<T> service;

	public ServiceBinder(T service)
	{
		this.service = new WeakReference<T>(service);
	}
}
