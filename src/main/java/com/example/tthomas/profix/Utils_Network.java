package com.example.tthomas.profix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state of the device.
 */
public final class Utils_Network
{
    private Utils_Network()
    {
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            return false;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The first address of the device that isn't a loopback one: IPv4 when useIPv4 is true,
     * otherwise IPv6 (upper case, without the zone suffix). "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4)
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (address.isLoopbackAddress())
                    {
                        continue;
                    }

                    String hostAddress = address.getHostAddress();
                    boolean isIPv4 = hostAddress.indexOf(':') < 0;

                    if (useIPv4 && isIPv4)
                    {
                        return hostAddress;
                    }
                    if (!useIPv4 && !isIPv4)
                    {
                        int zone = hostAddress.indexOf('%');
                        return (zone < 0 ? hostAddress : hostAddress.substring(0, zone)).toUpperCase();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
