package com.valrolia.mirubee;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * State of the phone's network connection and of its current Wi-Fi. Every method takes null or
 * a missing system service as "not connected".
 */
public class Connectivity {

    // Number of signal levels for CalidadSeñalWifi: 0 (none) to 5 (best).
    private static final int NIVELES_SEÑAL = 6;

    private static NetworkInfo getNetworkInfo(Context context) {
        if (context == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return null;
        return cm.getActiveNetworkInfo();
    }

    private static WifiInfo getWifiInfo(Context context) {
        if (context == null)
            return null;
        // The application context avoids leaking the activity through the Wi-Fi service.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null)
            return null;
        return wm.getConnectionInfo();
    }

    /**
     * True when the active network, of any type, is connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is connected and is Wi-Fi.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * SSID of the current Wi-Fi as Android reports it, usually between double quotes. Null when
     * the phone is not on Wi-Fi.
     */
    public static String getSSID(Context context) {
        if (!isConnectedWifi(context))
            return null;
        WifiInfo info = getWifiInfo(context);
        if (info == null)
            return null;
        return info.getSSID();
    }

    /**
     * Signal quality of the current Wi-Fi from 0 to 5; 1 or less is bad, 2 is tight and 3 or more
     * is good. Off Wi-Fi it is 0.
     */
    public static int CalidadSeñalWifi(Context context) {
        if (!isConnectedWifi(context))
            return 0;
        WifiInfo info = getWifiInfo(context);
        if (info == null)
            return 0;
        return WifiManager.calculateSignalLevel(info.getRssi(), NIVELES_SEÑAL);
    }
}
