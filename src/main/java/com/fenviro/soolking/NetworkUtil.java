/*
 * A static helper with no instances that decides network availability by scanning the device's
 * interfaces on every call.
 */
package com.fenviro.soolking;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil
{
	private NetworkUtil()
	{
	}

	/**
	 * Whether some network interface other than loopback is up.
	 */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface ni = interfaces.nextElement();
				if(ni.isUp() && !ni.isLoopback())
				{
					return true;
				}
			}
		}
		catch(SocketException ignored)
		{
		}
		// Reached when no interface qualifies, when the enumeration is null, or after a
		// SocketException was swallowed.
		return false;
	}
}
