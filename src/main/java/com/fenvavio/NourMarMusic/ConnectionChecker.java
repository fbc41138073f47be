package com.fenvavio.NourMarMusic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection: a network interface that is up and isn't loopback.
 */
public final class ConnectionChecker
{
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces, and that
            // counts as no connection.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        // A SocketException while listing the interfaces also reports no connection.
        return false;
    }
}
