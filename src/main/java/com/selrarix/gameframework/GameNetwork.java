/*
 * Keeps a cached flag saying whether any Wi-Fi network is connected, and refreshes it each time
 * the system broadcasts a Wi-Fi network state change. It also offers a static lookup of the
 * device's Wi-Fi IPv4 address as a dotted string. The constructor stores the activity in a static
 * field and registers the instance as the receiver, and onReceive then reruns the connectivity
 * scan. The static address lookup reads that static field, so a GameNetwork must be constructed
 * before it is called.
 */
package com.selrarix.gameframework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

public class GameNetwork extends BroadcastReceiver
{
	/**
	 * Static so that staticGetHostNetworkAddress can reach a Context without an instance; each new
	 * GameNetwork overwrites it.
	 */
	private static Activity	s_activity;
	/**
	 * Stays false until the first broadcast arrives, because the constructor does not run a scan.
	 */
	private boolean				m_connectedToWifi	= false;

	/***************************************************************************************************************************************/

	// constructor
	public GameNetwork(Activity activity)
	{
		s_activity = activity;

		IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Only NETWORK_STATE_CHANGED_ACTION is registered, so other connectivity changes do not
		// refresh the flag.
		activity.registerReceiver(this, theFilter);
	}

	/***************************************************************************************************************************************/

	private void checkWifiConnectivity(Context context)
	{
		boolean connectedToWifi = false;
		// Uses the static activity rather than the context argument passed in by onReceive.
		ConnectivityManager connectivityManager = (ConnectivityManager)(s_activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		for(Network network : connectivityManager.getAllNetworks())
		{
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
			// Every network is scanned. A connected Wi-Fi entry stops the loop, but a disconnected
			// one only sets false and the scan goes on, so one connected Wi-Fi network among
			// several is enough to report true.
			if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				connectedToWifi = networkInfo.isConnected();
				if(connectedToWifi)
				{ break; }
			}
		}

		// Assigned once after the scan, so isConnectedToWifi never sees a value from partway
		// through the loop.
		m_connectedToWifi = connectedToWifi;
	}

	/***************************************************************************************************************************************/

	public static String staticGetHostNetworkAddress()
	{
		Context context = s_activity.getApplicationContext();
		String ipAddressStr = null;
		ConnectivityManager connectivityManager = (ConnectivityManager)(s_activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		for(Network network : connectivityManager.getAllNetworks())
		{
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
			if(networkInfo != null)
			{
				// The first connected Wi-Fi network wins; if none is connected the method returns
				// null.
				if(networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					// connected, get the ip address
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int ipAddress = wifiInfo.getIpAddress();
					ipAddressStr = Formatter.formatIpAddress(ipAddress);
					break;
				}
			}
		}
		return ipAddressStr;
	}

	/***************************************************************************************************************************************/

	public boolean isConnectedToWifi()
	{
		return m_connectedToWifi;
	}

	/***************************************************************************************************************************************/

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			checkWifiConnectivity(context);
		}
		catch(Exception e)
		{
			// Any exception from the scan is logged and swallowed, so the previous flag value
			// stays in place.
			Log.e("keen", "checkWifiConnectivity failed: " + e.getMessage());
		}
	}
}
