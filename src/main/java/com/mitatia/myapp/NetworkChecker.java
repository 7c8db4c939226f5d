package com.mitatia.myapp;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/*
 * Tells whether the device has a network up.
 */
public final class NetworkChecker {

  private NetworkChecker() {
  }

  // True when an interface other than loopback is up.
  public static boolean isAvailable() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces!=null && interfaces.hasMoreElements())
      {
        NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isUp() && !networkInterface.isLoopback())
          return true;
      }
    } catch (SocketException sex) {
      // no interfaces to ask, so no network
    }
    return false;
  }
}
