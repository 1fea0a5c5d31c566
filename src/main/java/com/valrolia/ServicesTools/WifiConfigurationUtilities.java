/*
 * Talks to a device's local HTTP interface to list the Wi-Fi networks it can see, to give it a
 * network to join, and to read or set a few of its values. Each call builds a URL from
 * Constants.ipDeviceAP, Constants.ipDevice or a passed IP. It runs request_GET or request_POST on
 * a new thread, joins that thread, and then reads the reply the thread left in the static field
 * chaine. On every call, isWiBeeeDevice() on the SingletonMirubee configuration picks one of two
 * sets of URLs and XML tag names. Replies are parsed either by an XmlPullParser into
 * WifiInformation objects or by org.json's XML.toJSONObject, and failures are mostly turned into
 * false, null or an empty value rather than thrown.
 */
package com.valrolia.ServicesTools;

import android.util.Xml;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.Constants;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.WifiInformation;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WifiConfigurationUtilities {

    /**
     * Passed as the namespace to every parser.require call. A null namespace makes require check
     * only the event type and the tag name, and namespace processing is turned off on each parser
     * anyway.
     */
    private static final String ns = null;
    /**
     * Reply buffer shared by all methods. A worker thread writes it and the calling thread reads
     * it right after join, so a value holds only until the next request overwrites it. Null marks
     * a failed GET.
     */
    private static StringBuffer chaine;

    /**
     * Sends a GET and appends every reply line to one buffer with no line breaks, because readLine
     * strips them. A timeout above zero sets only the connect timeout, in milliseconds; zero or
     * less keeps the default. Any IOException gives null, which is the signal every caller tests.
     * That includes the one HttpURLConnection raises when the body of an error status is read.
     */
    private static StringBuffer request_GET(String url, int timeout) {

        StringBuffer chaine = new StringBuffer("");

        try {

            URL url_ = new URL(url);
            HttpURLConnection conection = (HttpURLConnection) url_.openConnection();

            // Replaces the default User-Agent header with an empty value.
            conection.setRequestProperty("User-Agent", "");
            conection.setRequestMethod("GET");
            conection.setDoInput(true);

            // Only the connect phase is limited; no read timeout is set here.
            if (timeout > 0) {
                conection.setConnectTimeout(timeout);
            }

            conection.connect();
            InputStream inputStream = conection.getInputStream();
            BufferedReader buffer = new BufferedReader(
                    new InputStreamReader(inputStream));

            String line = "";

            while ((line = buffer.readLine()) != null) {
                chaine.append(line);

            }

        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            chaine = null;
        }
        return chaine;
    }

    /**
     * Writes data as the request body in the platform default charset and reads the reply the same
     * way request_GET does. It never returns null: on an IOException it returns whatever was read
     * so far, which may be empty. Callers therefore see a failed POST only because the text is not
     * the status they expect.
     */
    private static StringBuffer request_POST(String url, String data) {

        StringBuffer chaine = new StringBuffer("");

        try {

            URL url_ = new URL(url);
            HttpURLConnection conection = (HttpURLConnection) url_.openConnection();

            conection.setRequestProperty("User-Agent", "");
            conection.setRequestMethod("POST");
            conection.setDoInput(true);
            conection.setDoOutput(true);

            // The body is written and flushed before connect(). getOutputStream already opens the
            // connection, so the later connect() call has no further effect.
            OutputStream os = new BufferedOutputStream(conection.getOutputStream());
            os.write(data.getBytes());
            os.flush();

            conection.connect();

            InputStream inputStream = conection.getInputStream();
            BufferedReader buffer = new BufferedReader(
                    new InputStreamReader(inputStream));

            String line = "";

            while ((line = buffer.readLine()) != null) {
                chaine.append(line);

            }

        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
        }
        return chaine;
    }

    /**
     * Returns the networks the device reports, sorted, or null on any failure. When
     * isWiBeeeDevice() is false it fetches the ap_list XML from ipDeviceAP. Otherwise it needs
     * three GETs in order: start a scan, check getAllBss, then fetch the results. A null return
     * means failure, while an empty list means a reply that held no network entries.
     */
    public ArrayList<WifiInformation> getWifisConfigurationInformation() {

        if (!SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
            Runnable request = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the worker thread. The outer method reads chaine only after join
                        // returns.
                        chaine = request_GET("http://" + Constants.ipDeviceAP + "/gainspan/system/prov/ap_list", 0);
                    } catch (Exception e) {
                        chaine = null;
                    }
                }
            };

            Thread thread = new Thread(request);
            thread.start();

            try {
                // join blocks the caller until the request ends, and it also makes the worker's
                // write to chaine visible to this thread.
                thread.join();
                if (chaine != null) {
                    String xmlString = chaine.toString();
                    ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlString.getBytes());
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(xmlStream, null);
                    // nextTag skips the XML declaration and whitespace and stops on the root start
                    // tag, which readAPList's require needs. A non-XML reply makes it throw, and
                    // the catch turns that into null.
                    parser.nextTag();
                    return sortListByRSSI(readAPList(parser));
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            //Fer el scan
            if (getFirtsScan()) {
                // Both scan steps must report Success. If either does not, the method falls
                // through to return null without fetching results.
                if (getAllBss()) {
                    //Obtenir les xarxes wifis
                    try {
                        // getAllWifis returns an empty string on failure. Parsing that makes
                        // nextTag throw, and the catch below returns null.
                        String xmlString = getAllWifis();

                        ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlString.getBytes());
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(xmlStream, null);
                        parser.nextTag();
                        return sortListByRSSI(readAPList(parser));
                    } catch (Exception e) {
                        return null;
                    }
                }
            }

            return null;
        }

    }

    /**
     * Expects the parser on the root start tag, response or ap_list depending on the device type.
     * It collects one WifiInformation for each bss or ap child and skips the subtree of any other
     * child. The loop stops at the first END_TAG that next() returns at this level, which is the
     * root's closing tag, because readAP and skip each consume a child up to its own end tag.
     */
    private ArrayList<WifiInformation> readAPList(XmlPullParser parser) throws IOException, XmlPullParserException {

        ArrayList<WifiInformation> listAps = new ArrayList<WifiInformation>();
        String nameStartTag = "response";
        if (!SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice())
            nameStartTag = "ap_list";

        // require throws XmlPullParserException when the root tag name differs, and the public
        // caller turns that into null.
        parser.require(XmlPullParser.START_TAG, ns, nameStartTag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "bss" : "ap";
            if (parser.getName().equals(name))
                listAps.add(readAP(parser));

            else
                skip(parser);
        }
        return listAps;
    }

    /**
     * Reads one network element, taking four child values by tag name, in any order, and skipping
     * every other child. A value whose tag is absent stays null in the WifiInformation, an empty
     * tag gives an empty string, and a repeated tag keeps its last value. Example: a bss holding
     * name Home and strength -60 gives SSID Home, RSSI -60, and null channel and security.
     */
    private WifiInformation readAP(XmlPullParser parser) throws IOException, XmlPullParserException {

        String nameTag = SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "bss" : "ap";
        parser.require(XmlPullParser.START_TAG, ns, nameTag);
        String ssid = null;
        String channel = null;
        String security = null;
        String rssi = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            // isWiBeeeDevice() replies use name, privacy and strength where the other replies use
            // ssid, security and rssi. channel is the same in both.
            String nameSSID = SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "name" : "ssid";
            if (name.equals(nameSSID))
                ssid = readSSID(parser);

            else if (name.equals("channel"))
                channel = readChannel(parser);

            else if (name.equals(SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "privacy" : "security"))
                security = readSecurity(parser);

            else if (name.equals(SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "strength" : "rssi"))
                rssi = readRSSI(parser);

            else
                skip(parser);
        }
        WifiInformation wifiInfo = new WifiInformation();
        wifiInfo.setSSID(ssid);
        wifiInfo.setChannel(channel);
        wifiInfo.setSecurityType(security);
        wifiInfo.setRSSI(rssi);
        return wifiInfo;
    }

    /**
     * Checks that the parser stands on the start tag, reads its text, then checks that it ends on
     * the matching end tag. A child with nested elements therefore makes the second require throw.
     * The channel, security and RSSI readers below follow the same pattern.
     */
    private String readSSID(XmlPullParser parser) throws IOException, XmlPullParserException {
        String nameTag = SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "name" : "ssid";
        parser.require(XmlPullParser.START_TAG, ns, nameTag);
        String ssid = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, nameTag);
        return ssid;
    }

    /**
     * channel has the same tag name in both reply formats, so no device check is needed.
     */
    private String readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "channel");
        String channel = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "channel");
        return channel;
    }

    private String readSecurity(XmlPullParser parser) throws IOException, XmlPullParserException {
        String nameTag = SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "privacy" : "security";
        parser.require(XmlPullParser.START_TAG, ns, nameTag);
        String security = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, nameTag);
        return security;
    }

    /**
     * Returns the raw text, with no numeric parsing here.
     */
    private String readRSSI(XmlPullParser parser) throws IOException, XmlPullParserException {
        String nameTag = SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "strength" : "rssi";
        parser.require(XmlPullParser.START_TAG, ns, nameTag);
        String rssi = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, nameTag);
        return rssi;
    }

    /**
     * Advances one event. If that event is text, it takes the text and moves on to the next tag,
     * which for a plain element is the end tag the callers then require. For an empty element such
     * as <ssid></ssid> the next event is already the end tag, so it returns an empty string and
     * leaves the parser there, which still satisfies the caller's require.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes the whole subtree of the current start tag by counting depth and leaves the parser
     * on its matching end tag, so the caller's loop goes on with the next sibling. Trace for
     * <a><b/><c>x</c></a>: a starts at 1, b start 2, b end 1, c start 2, the text is ignored, c
     * end 1, a end 0. Throws if not called on a start tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new IllegalStateException();
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Sorts the list in place by WifiInformation's own natural ordering and returns the same list.
     * The order is whatever that class's compareTo defines.
     */
    private ArrayList<WifiInformation> sortListByRSSI(ArrayList<WifiInformation> listAps) {
        Collections.sort(listAps);
        return listAps;
    }

    /**
     * Gives the device a network to join and returns true only when every step succeeds. When
     * isWiBeeeDevice() is false it posts one XML document with the network settings and DHCP, then
     * switches the device to client mode. Otherwise it reads the device id, model and MAC first,
     * then runs setIPLocal, setRedWifi, setPassword, setHost and setResetDevice in that order,
     * stopping at the first false. encryption is used only on that second path.
     */
    public static boolean setWifiConfiguration(String ssid, String password, String channel, String security, boolean encryption) {
        // Trace messages go through Utils.Escriure; the differing suffixes tell the branches apart
        // in the log.
        Utils.Escriure("WIFI_install " + "WifiConfigurationUtilities.setWifiConfiguration." + "22");
        if (!SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
            Utils.Escriure("WIFI_install " + "WifiConfigurationUtilities.setWifiConfiguration." + "33");
            // Each value is XML-escaped, so a character such as & or < in an SSID or password
            // becomes an entity reference. wepauth is sent empty and ip_type is fixed to dhcp.
            String data = "<network>" +
                    "<client>" +
                    "<wireless>" +
                    "<ssid>" + escapeXml(ssid) + "</ssid>" +
                    "<password>" + escapeXml(password) + "</password>" +
                    "<channel>" + escapeXml(channel) + "</channel>" +
                    "<security>" + escapeXml(security) + "</security>" +
                    "<wepauth></wepauth>" +
                    "</wireless>" +
                    "<ip>" +
                    "<ip_type>dhcp</ip_type>" +
                    "</ip>" +
                    "</client>" +
                    "</network>";

            Runnable request = new Runnable() {
                @Override
                public void run() {
                    try {
                        chaine = request_POST("http://" + Constants.ipDeviceAP + "/gainspan/system/config/network", data);
                    } catch (Exception e) {
                        Utils.Escriure("WIFI_install " + "WifiConfigurationUtilities.setWifiConfiguration." + "tot error.1: " + e.toString());
                        chaine = null;
                    }
                }
            };

            Thread thread = new Thread(request);
            thread.start();

            try {
                thread.join();
                if (chaine != null) {
                    String xmlString = chaine.toString();
                    Utils.Escriure("WIFI_install " + "WifiConfigurationUtilities.setWifiConfiguration." + "tot ok ??");
                    // The reply must be exactly this text once line breaks are removed. Extra
                    // spaces, or the empty text a failed POST returns, give false.
                    if (xmlString.equals("<status>ok</status>")) {
                        return setWifiClientMode();
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                Utils.Escriure("WIFI_install " + "WifiConfigurationUtilities.setWifiConfiguration." + "tot error.2: " + e.toString());
                return false;
            }
        } else {
            Utils.Escriure("WIFI_install " + "WifiConfigurationUtilities.setWifiConfiguration." + "33_B");
            // Stores the device id that setIPLocal puts into its URL, so it must run before the
            // setters below.
            boolean result = getWiBeeeParamenters();
            if (result) {
                if (!setIPLocal()) {
                    return false;
                }

                if (!setRedWifi(ssid, security, password, encryption)) {
                    return false;
                }

                if (!setPassword(password)) {
                    return false;
                }

                if (!setHost()) {
                    return false;
                }

                if (!setResetDevice()) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces the five XML special characters with entity references and copies every other
     * character unchanged. Null in gives null out. Example: a&b"c becomes a&amp;b&quot;c.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Posts the mode change to the same config endpoint the network settings went to. It succeeds
     * only on the exact ok status reply, and setWifiConfiguration calls it only after that
     * settings post returned ok.
     */
    public static boolean setWifiClientMode() {

        String data = "<network><mode>client</mode></network>";

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_POST("http://" + Constants.ipDeviceAP + "/gainspan/system/config/network", data);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                if (xmlString.equals("<status>ok</status>")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }



    //Mètodes de WiBeee
    public static boolean getWiBeeeParamenters() {

        // Reads the device list and takes the id of its devices element, then asks the device for
        // that id's model and MAC. All three are stored on SingletonMirubee only if none is empty.
        // If the reply has no devices element, jsonObjectDevices is null; the NullPointerException
        // passes the JSONException catch and reaches the outer catch, giving false.
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET("http://" + Constants.ipDevice + "/services/user/devices.xml", 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                try {
                    JSONObject jsonObject = XML.toJSONObject(xmlString);
                    JSONObject jsonObjectDevices = jsonObject.optJSONObject("devices");
                    // optString returns an empty string, never null, when id is missing, and the
                    // check below rejects it.
                    String idDevice = jsonObjectDevices.optString("id");

                    // Each of these helpers sends its own request and overwrites chaine. This does
                    // not affect this method, because xmlString was already taken from it above.
                    String modelDevice = getModelDevice(idDevice);
                    String macDevice = getMacDevice(idDevice);
                    if (modelDevice != null && !modelDevice.equals("") && idDevice != null && !idDevice.equals("") &&
                            macDevice != null && !macDevice.equals("")) {
                        SingletonMirubee.getInstance().setDeviceIDWiBeee(idDevice);
                        SingletonMirubee.getInstance().setDeviceModelWiBeee(modelDevice);
                        //Guardamos la mac sin los ":"
                        SingletonMirubee.getInstance().setDeviceMacWiBeee(macDevice.replace(":", ""));
                        return true;
                    } else {
                        return false;
                    }
                } catch (JSONException ex) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads values.variable.value from the values.xml reply for the variable <id>.model. If the
     * reply repeats variable, XML.toJSONObject makes an array, optJSONObject returns null, and the
     * result is empty. Every failure gives an empty string rather than null, so the caller's
     * emptiness check covers both cases.
     */
    private static String getModelDevice(String idDevice) {

        final String url = "http://" + Constants.ipDevice + "/services/user/values.xml?var=" + idDevice + ".model";

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET(url, 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                try {
                    String modelDevice = "";
                    JSONObject jsonObject = XML.toJSONObject(xmlString);
                    JSONObject jsonObjectValues = jsonObject.optJSONObject("values");
                    if (jsonObjectValues != null) {
                        JSONObject jsonObjectVariable = jsonObjectValues.optJSONObject("variable");
                        if (jsonObjectVariable != null) {
                            modelDevice = jsonObjectVariable.optString("value");
                            return modelDevice;
                        }
                    }
                    return "";
                } catch (JSONException ex) {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same lookup as getModelDevice, for the variable <id>.macAddr. It returns the MAC text as the
     * device sends it, or an empty string on any failure.
     */
    private static String getMacDevice(String idDevice) {

        final String url = "http://" + Constants.ipDevice + "/services/user/values.xml?var=" + idDevice + ".macAddr";

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET(url, 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                try {
                    String macDevice = "";
                    JSONObject jsonObject = XML.toJSONObject(xmlString);
                    JSONObject jsonObjectValues = jsonObject.optJSONObject("values");
                    if (jsonObjectValues != null) {
                        JSONObject jsonObjectVariable = jsonObjectValues.optJSONObject("variable");
                        if (jsonObjectVariable != null) {
                            macDevice = jsonObjectVariable.optString("value");
                            return macDevice;
                        }
                    }
                    return "";
                } catch (JSONException ex) {
                    return "";
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Queries the scan endpoint with a 2000 ms connect timeout and returns true when the reply
     * contains Success anywhere. No response, an error status or any other text gives false.
     */
    public static boolean getisConnectedWibee() {

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET("http://" + Constants.ipDevice + "/scan.cgi", 2000);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                if (xmlString.contains("Success")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the device to start a scan, judged by Success appearing in the reply. In the
     * network-listing flow it runs before getAllBss and getAllWifis.
     */
    private static boolean getFirtsScan() {

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET("http://" + Constants.ipDevice + "/scan.cgi?scan=1", 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                if (xmlString.contains("Success")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Second scan step. True when this reply contains Success, and only then does the caller fetch
     * the result list.
     */
    private static boolean getAllBss() {

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET("http://" + Constants.ipDevice + "/scan.cgi?getAllBss", 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                if (xmlString.contains("Success")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches the scan results as one XML string, or an empty string on failure. The caller passes
     * it straight to the pull parser, whose root tag must then be response.
     */
    private static String getAllWifis() {

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET("http://" + Constants.ipDevice + "/scanallresults.xml", 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                return xmlString;
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sends the device id stored by getWiBeeeParamenters, along with fixed dhcp, ip, gw and subnet
     * values, in the query. Like the other config_value setters it returns true for any readable
     * reply without inspecting its content; only a failed request gives false.
     */
    public static boolean setIPLocal() {

        final String url = "http://" + Constants.ipDevice + "/config_value?name=" + SingletonMirubee.getInstance().getDeviceIDWiBeee() +
                "&dhcp=true&ip=c0a80196&gw=c0a80101&subnet=ffff0000";
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET(url, 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the SSID and a security code to the device. When encrypted is true the security value
     * is first mapped by getSecurityParameter; otherwise it is sent as passed in. Both values are
     * URL-encoded as UTF-8, so an SSID of My Net is sent as My+Net. typekey is always 2, and the
     * password goes out separately through setPassword.
     */
    public static boolean setRedWifi(String ssid, String security, String password, boolean encrypted) {

        String securitywibee = security;

        if (encrypted) {
            securitywibee = getSecurityParameter(security, password);
        }

        String ssidParam = ssid;
        String securityParam = securitywibee;
        // UTF-8 is a charset every Java platform must support, so the encoded values always
        // replace the raw ones set above.
        try {
            if (ssid != null) {
                ssidParam = URLEncoder.encode(ssid, "UTF-8");
            }
            if (securitywibee != null) {
                securityParam = URLEncoder.encode(securitywibee, "UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
        }

        final String url = "http://" + Constants.ipDevice + "/config_value?ssid=" + ssidParam + "&security=" + securityParam + "&typekey=2";

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET(url, 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the password URL-encoded as UTF-8 in its own request. A null or empty password sends
     * nothing and returns true, so it does not stop the setWifiConfiguration chain.
     */
    public static boolean setPassword(String password) {
        if (password != null && !password.equals("")) {
            // This unencoded form is overwritten on the next line and would remain only if UTF-8
            // encoding threw.
            String urlPass = "http://" + Constants.ipDevice + "/config_value?pass=" + password;
            try {
                urlPass = "http://" + Constants.ipDevice + "/config_value?pass=" + URLEncoder.encode(password, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
            }
            final String url = urlPass;
            Runnable request = new Runnable() {
                @Override
                public void run() {
                    try {
                        chaine = request_GET(url, 0);
                    } catch (Exception e) {
                        chaine = null;
                    }
                }
            };

            Thread thread = new Thread(request);
            thread.start();

            try {
                thread.join();
                if (chaine != null) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Sends a fixed server name and port value to configura_server. Returns true for any readable
     * reply.
     */
    public static boolean setHost() {

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET("http://" + Constants.ipDevice + "/configura_server?URLServidor=energy-server.example&portServidor=1f90", 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks the device to reset. setWifiConfiguration calls it last, after every setting has been
     * sent. Returns true for any readable reply.
     */
    public static boolean setResetDevice() {

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET("http://" + Constants.ipDevice + "/config_value?reset=true", 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps the numeric security value of a network to the code sent as security: 0 gives 0, 5 to 7
     * give 3, 9 to 13 give 5, and any other value gives 1 or 2 by password length. Examples: 6
     * gives 3; 2 with an 8-character password gives 1; 2 with a 12-character password gives 2.
     * security must be a decimal integer string, or parseInt throws NumberFormatException, which
     * propagates out of setRedWifi and setWifiConfiguration. password must be non-null when the
     * last branch is reached.
     */
    private static String getSecurityParameter(String security, String password) {
        if (Integer.parseInt(security) == 0) {
            return "0";
        } else if (Integer.parseInt(security) >= 5 && Integer.parseInt(security) <= 7) {
            return "3";
        } else if (Integer.parseInt(security) >= 9 && Integer.parseInt(security) <= 13) {
            return "5";
        } else {
            if (password.length() <= 10) {
                return "1";
            } else {
                return "2";
            }
        }
    }

    /**
     * Reads the id of the devices element from the given IP with a 1000 ms connect timeout.
     * Returns null when the request fails, the reply has no devices element, or parsing fails. A
     * devices element without an id gives an empty string, because optString never returns null,
     * so the null check below always passes.
     */
    public static String getMiruboxTriIdDevice(String ip) {

        final String url = "http://" + ip + "/services/user/devices.xml";

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET(url, 1000);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                try {
                    JSONObject jsonObject = XML.toJSONObject(xmlString);
                    JSONObject jsonObjectValues = jsonObject.optJSONObject("devices");
                    if (jsonObjectValues != null) {
                        String id = jsonObjectValues.optString("id");
                        if (id != null) {
                            return id;
                        }
                    }
                    return null;
                } catch (JSONException ex) {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Writes the phase order, 123 when forward and 132 otherwise, then reads it back and returns
     * the result of that check. True therefore means the device reports the new order, not only
     * that the write was answered.
     */
    public static boolean setMiruboxTriPhaseSequence(String ip, boolean forward, final String idDevice) {

        String sequence = "123";
        if (!forward) {
            sequence = "132";
        }

        final String url = "http://" + ip + "/config_value?phases_sequence=" + sequence;

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET(url, 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                return validateMiruboxTriPhaseSequence(ip, forward, idDevice);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads <id>.phasesSequence and compares it, ignoring case, with the order the setter chose
     * for the same forward flag. A missing values or variable element gives false. Example:
     * forward false expects 132, so a reply value of 123 gives false.
     */
    public static boolean validateMiruboxTriPhaseSequence(String ip, boolean forward, String idDevice) {

        final String url = "http://" + ip + "/services/user/values.xml?var=" + idDevice + ".phasesSequence";
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET(url, 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                try {
                    String sequence = "";
                    JSONObject jsonObject = XML.toJSONObject(xmlString);
                    JSONObject jsonObjectValues = jsonObject.optJSONObject("values");
                    if (jsonObjectValues != null) {
                        JSONObject jsonObjectVariables = jsonObjectValues.optJSONObject("variable");
                        if (jsonObjectVariables != null) {
                            sequence = jsonObjectVariables.optString("value");
                            String sequenceToCompare = "123";
                            if (!forward) {
                                sequenceToCompare = "132";
                            }
                            if (sequence != null && sequence.equalsIgnoreCase(sequenceToCompare)) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                    return false;
                } catch (JSONException ex) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the <id>.pact variable and returns its value text, with no conversion to a number.
     * Returns null on a failed request, a missing element or a parse error, and an empty string if
     * variable has no value.
     */
    public static String getMiruboxTriRealTime(String ip, String idDevice) {

        final String url = "http://" + ip + "/services/user/values.xml?var=" + idDevice + ".pact";
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET(url, 0);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                try {
                    String value = "";
                    JSONObject jsonObject = XML.toJSONObject(xmlString);
                    JSONObject jsonObjectValues = jsonObject.optJSONObject("values");
                    if (jsonObjectValues != null) {
                        JSONObject jsonObjectVariables = jsonObjectValues.optJSONObject("variable");
                        if (jsonObjectVariables != null) {
                            value = jsonObjectVariables.optString("value");
                            return value;
                        }
                    }
                    return null;
                } catch (JSONException ex) {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads every variable of the WIBEEE id with a 5000 ms connect timeout. It collects the ssid,
     * securKey and keyEnc values, matched by id text ignoring case, in the order the reply lists
     * them. keyEnc 4 is reported as 5, and other codes are left unchanged.
     */
    public static ArrayList<String> getCurrentWifiConfiguration(String ip) {

        final ArrayList<String> response = new ArrayList<String>();
        final String url = "http://" + ip + "/services/user/values.xml?id=WIBEEE";
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    chaine = request_GET(url, 5000);
                } catch (Exception e) {
                    chaine = null;
                }
            }
        };

        Thread thread = new Thread(request);
        thread.start();

        try {
            thread.join();
            if (chaine != null) {
                String xmlString = chaine.toString();
                try {
                    JSONObject jsonObject = XML.toJSONObject(xmlString);
                    JSONObject jsonObjectValues = jsonObject.optJSONObject("values");
                    if (jsonObjectValues != null) {
                        // variable must be an array here, which XML.toJSONObject produces only
                        // when the element repeats. A single variable yields no values and so an
                        // empty list.
                        JSONArray jsonObjectVariables = jsonObjectValues.optJSONArray("variable");
                        if (jsonObjectVariables != null) {
                            for (int i = 0; i < jsonObjectVariables.length(); i++) {
                                JSONObject jsonObjectDeviceVariable = jsonObjectVariables.optJSONObject(i);
                                if (jsonObjectDeviceVariable != null) {
                                    // Each entry needs id and value objects with a text key. If id
                                    // is missing, optJSONObject returns null, and the
                                    // NullPointerException reaches the outer catch. That catch
                                    // returns the partly filled list without the size check.
                                    if (jsonObjectDeviceVariable.optJSONObject("id").optString("text").equalsIgnoreCase("ssid")) {
                                        response.add(jsonObjectDeviceVariable.optJSONObject("value").optString("text"));
                                    } else if (jsonObjectDeviceVariable.optJSONObject("id").optString("text").equalsIgnoreCase("securKey")) {
                                        response.add(jsonObjectDeviceVariable.optJSONObject("value").optString("text"));
                                    } else if (jsonObjectDeviceVariable.optJSONObject("id").optString("text").equalsIgnoreCase("keyEnc")) {
                                        String securityType = jsonObjectDeviceVariable.optJSONObject("value").optString("text");
                                        if (securityType.equalsIgnoreCase("4")) {
                                            securityType = "5";
                                        }
                                        response.add(securityType);
                                    }
                                }
                            }
                        }
                    }
                    // Exactly three values are required. Example: ssid, securKey and keyEnc each
                    // once gives three items and the list; a reply that also repeats ssid gives
                    // four and so an empty list.
                    if (response.size() == 3) {
                        return response;
                    } else {
                        return new ArrayList<String>();
                    }
                } catch (JSONException ex) {
                    // Only toJSONObject can throw here, before any value is added, so the list
                    // returned is still empty.
                    return response;
                }
            } else {
                return response;
            }
        } catch (Exception e) {
            return response;
        }
    }
}
