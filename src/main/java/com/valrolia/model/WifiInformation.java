/*
 * Holds one scanned Wi-Fi network's SSID, channel, security type and signal strength, all as
 * strings. Networks are ordered by signal strength, and the direction depends on the device type
 * in the shared configuration.
 */
package com.valrolia.model;

import com.valrolia.Singleton.SingletonMirubee;

public class WifiInformation implements Comparable {
    public final static String kWifiSsidKey = "ssid";
    public final static String kWifiRssiKey = "rssi";
    public final static String kWifiChannelKey = "channel";
    public final static String kWifisecurityKey = "security";
    public final static String kWifiRssiWiBeeeKey = "strength";
    public final static String kWifiSsidWiBeeeKey = "name";
    public final static String kWifisecurityWiBeeeKey = "privacy";
    String SSID;
    String channel;
    String securityType;
    String RSSI;

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getRSSI() {
        return RSSI;
    }

    public void setRSSI(String RSSI) {
        this.RSSI = RSSI;
    }

    // Sort direction by RSSI is reversed for WiBeee devices
    @Override
    public int compareTo(Object o) {
        // Both RSSI strings are parsed as floats. For "-40" against "-70", -40 is greater, so the
        // result is 1 and -70 sorts first normally, but the result is -1 on a WiBeee device, which
        // puts -40 first. The cast throws ClassCastException when o is not a WifiInformation.
        WifiInformation otherWifi = (WifiInformation) o;
        if (Float.parseFloat(this.RSSI) > Float.parseFloat(otherWifi.RSSI))
            return SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? -1 : 1;
        else if (Float.parseFloat(this.RSSI) < Float.parseFloat(otherWifi.RSSI))
            return SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? 1 : -1;
        else return 0;
    }

    /**
     * Returns the raw RSSI text, so printing a sorted list shows the signal values in sort order.
     */
    public String toString() {
        return RSSI;
    }

}
