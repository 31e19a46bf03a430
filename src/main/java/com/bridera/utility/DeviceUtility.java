/*
 * Reads device facts from system services: the IMEI through TelephonyManager, the Wi-Fi MAC from
 * the current connection info, and whether the active network is connected.
 */
package com.bridera.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class DeviceUtility {
	/**
	 * 设备IMEI
	 */
	public static String getIMEI(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	/**
	 * WIFI网卡MAC地址
	 */
	public static String getMAC(Context context)
	{
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// No connection info gives null rather than a MAC.
		return null != info ? info.getMacAddress() : null;
	}
	/**
	 * 是否已连接网络
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as not connected.
		return null != info && info.isConnected();
	}
}
