package com.tordarel.ecare.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

public class ConnectionHelper {

	/**
	 * CONNECTING also counts as connected, so this can be true before traffic flows. No active
	 * network yields false.
	 */
	public static boolean isConnectedToInternet(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.getDetailedState() != null
				&& (info.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED) ||
					info.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTING)));
	}

	/**
	 * Gets active network information.
	 *
	 * @param context Context of activity/application requesting the information.
	 * @return NetworkInfo object of the currently active network connection going over which may be null.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			return manager.getActiveNetworkInfo();
		}
		return null;
	}

	public static boolean isConnectedToWifiNetwork(Context context) {
		WifiManager manager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (manager.isWifiEnabled()) {
			WifiInfo wifiInfo = manager.getConnectionInfo();

			// getNetworkId() is -1 when Wi-Fi is on but not associated with any access point.
			if (wifiInfo.getNetworkId() == -1) {
				return false; // Not connected to an access point
			}
			return true; // Connected to an access point
		} else {
			return false; // Wi-Fi adapter is OFF
		}
	}

	public static boolean isConnectedToCellularData(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * This only reports whether the active network is metered. Cellular data is also metered, so
	 * it returns true there too.
	 */
	public static boolean isOnAndroidHotspot(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.isActiveNetworkMetered();
	}

	public static boolean isOnIOSHotspot(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		String ipAddress = null;
		if (wm != null) {
			ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
		}
		// This is a plain substring test on the dotted Wi-Fi address. Without a WifiManager the
		// result is false.
		if (ipAddress != null && ipAddress.contains("172.20.10.")) {
			return true;
		}
		return false;
	}

	private boolean checkWifiOnAndConnected(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

			if (wifiInfo.getNetworkId() == -1) {
				return false; // Not connected to an access point
			}
			return true; // Connected to an access point
		} else {
			return false; // Wi-Fi adapter is OFF
		}
	}

	public static String getOperatorName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			String carrierName = telephonyManager.getNetworkOperatorName();
			// Both operator names are logged, but only the network operator name is returned.
			Log.d("CONNECTION", carrierName + "   " + telephonyManager.getSimOperatorName());
			return carrierName;
		}
		return null;
	}
}
