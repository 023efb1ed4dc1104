/*
 * Computes an IPv4 broadcast address from a dotted netmask and a host address.
 */
package dk.melnovex.security.utils;

import java.util.StringTokenizer;

/**
 * Internet utilities
 */
public class InetUtils
{

	public static String getBroadcastAddress(String subnet, String localhostAddress)
	{

		int iplen = 4;
		int[] subnetValues = new int[iplen];
		int[] ipValues = new int[iplen];

		StringTokenizer st = new StringTokenizer(subnet, ".");
		int i = 0;
		while (st.hasMoreElements())
		{
			subnetValues[i] = Integer.parseInt((String) st.nextElement());
			if (i++ > iplen)
				break; // eject in case of parse error
		}

		st = new StringTokenizer(localhostAddress, ".");
		i = 0;
		while (st.hasMoreElements())
		{
			ipValues[i] = Integer.parseInt((String) st.nextElement());
			if (i++ > iplen)
				break; // eject in case of parse error
		}

		StringBuffer sb = new StringBuffer();

		for (i = 0; i < iplen; i++)
		{
			sb.append(ipValues[i] | (~subnetValues[i] & 255));
			if (i != 3)
				sb.append(".");
		}
		return sb.toString();
	}

	public static void main(String[] args)
	{
		System.out.println(getBroadcastAddress("255.255.0.0", "192.168.1.34"));
		System.out.println(getBroadcastAddress("255.255.255.128", "192.168.1.34"));
	}
}
