/*
 * Walks the interface list and returns true on the first interface that is up and not loopback;
 * this says nothing about whether that interface reaches the internet.
 */
package com.app.tonosparawhatsapp;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Answers from the machine's network interfaces, so it needs no Context.
 */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
