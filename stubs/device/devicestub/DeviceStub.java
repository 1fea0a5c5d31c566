/*
 * Stand-in for the energy meter itself: the local HTTP interface of the device, which cannot be
 * had here. A device is not rebuilt; this is a plain server that answers the URLs the app calls
 * (WifiConfigurationUtilities, the install screens, the meter detail's calibration page) in the
 * formats the app parses, keeps what it is sent, and holds a little device state:
 *
 * <ul>
 * <li>The Wi-Fi meter (the "smilics" Wi-Fi configuration) on its set-up access point or on the home
 * network, app-side address Constants.ipDevice: scan.cgi (answers "Success" only while the device
 * is in set-up mode), scan.cgi?scan=1, scan.cgi?getAllBss, scanallresults.xml,
 * services/user/devices.xml, services/user/values.xml?var=ID.model / .macAddr / .phasesSequence /
 * .pact, config_value?name=..&dhcp=..&ip=..&gw=..&subnet=.., config_value?ssid=..&security=..&typekey=..,
 * config_value?pass=.., config_value?phases_sequence=123|132, config_value?reset=true,
 * configura_server?URLServidor=..&portServidor=.., and the calibration page
 * en/loginRedirect.html?user=admin&pwd=...</li>
 * <li>The clamp meter's own access point (the other Wi-Fi configuration), app-side address
 * Constants.ipDeviceAP: GET gainspan/system/prov/ap_list and POST gainspan/system/config/network
 * (a network, then client mode), answered with exactly {@code <status>ok</status>}.</li>
 * </ul>
 *
 * <p>Each instance listens on one loopback address, port 80, and answers both interfaces. It starts
 * in set-up mode. Once it is reset on a network it was given (config_value?reset=true, or the
 * client mode POST) it leaves set-up mode and, if that network is one it sees and the key matches,
 * it reports readings every few seconds to the API replacement (POST /_stub/readings of the origin
 * of the system property mirubee.api.url, by its sid: the MAC without ':' when configured as a
 * Wi-Fi meter, its printed code when configured through the access point). A three-phase reading
 * follows a plain rule: each phase gives phasePowerW when the configured phase sequence is the one
 * the clamps are wired for, and half of it otherwise.
 */
package devicestub;

import apistub.Keeper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceStub {

    /** A Wi-Fi network the device sees, with the key that joins it ("" for an open one). */
    public static final class Network {
        public final String ssid;
        public final int channel;
        /** Code in scanallresults.xml: 0 open, 5-7 WPA, 9-13 WPA2, other WEP. */
        public final int privacy;
        /** Text in ap_list: "none" for an open network. */
        public final String security;
        /** Signal 0-100 in scanallresults.xml; the ap_list rssi is strength / 2 - 100 dBm. */
        public final int strength;
        public final String key;

        public Network(String ssid, int channel, int privacy, String security, int strength, String key) {
            this.ssid = ssid;
            this.channel = channel;
            this.privacy = privacy;
            this.security = security;
            this.strength = strength;
            this.key = key;
        }
    }

    public static final int PORT = 80;
    private static final Map<String, DeviceStub> RUNNING = new HashMap<>();
    private static final String KEEPER_PREFIX = "devicestub-keeper-";
    private static final Pattern QUERY_VAR = Pattern.compile("(.*)\\.([A-Za-z]+)");

    private final HttpServer http;
    private final ExecutorService pool;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private ScheduledExecutorService reporter;

    // identity
    public volatile String id;
    public volatile String model;
    public volatile String mac;
    /** The code printed on the clamp meter; its access point is "PT_" + code. */
    public volatile String code;
    public volatile String adminPassword;
    // three-phase clamps
    public volatile String phasesSequence;
    public volatile String wiredSequence;
    public volatile double phasePowerW;
    /** The networks it sees. */
    public final List<Network> networks = Collections.synchronizedList(new ArrayList<Network>());

    // what it was sent
    public volatile String ssid;
    public volatile String password;
    public volatile String security;
    public volatile String channel;
    public volatile String serverHost;
    public volatile String serverPort;
    /** The name, dhcp, ip, gw and subnet of the local IP settings. */
    public final Map<String, String> ipSettings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Every request, "METHOD /path?query", oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    // state
    public volatile boolean setupMode;
    /** The network it is on after a reset, or null. */
    public volatile String joined;
    /** The sid it reports readings under while on a network, or null. */
    public volatile String reportingAs;

    /** The device on that address, port 80; started once per address in this JVM, in factory state. */
    public static synchronized DeviceStub start(String ip) {
        DeviceStub running = RUNNING.get(ip);
        if (running != null) return running;
        try {
            DeviceStub d;
            try {
                d = new DeviceStub(ip);
            } catch (BindException busy) {
                // Another class loader of this JVM (another Robolectric sandbox) may hold the
                // address with its own copy of this class: stop that one and start ours.
                if (!Keeper.stopForeignCopy(KEEPER_PREFIX + ip)) throw busy;
                d = new DeviceStub(ip);
            }
            RUNNING.put(ip, d);
            return d;
        } catch (IOException e) {
            throw new IllegalStateException("device stub: cannot listen on " + ip + ":" + PORT + ": " + e, e);
        }
    }

    private DeviceStub(String ip) throws IOException {
        factoryReset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), PORT), 16);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "devicestub-" + ip);
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        new Keeper(KEEPER_PREFIX + ip, this, stopped);
    }

    public void stop() {
        synchronized (DeviceStub.class) {
            RUNNING.values().removeIf(d -> d == this);
        }
        stopReporting();
        http.stop(0);
        pool.shutdownNow();
        stopped.countDown();
    }

    /** Back to the state it left the factory in: set-up mode, nothing configured, not reporting. */
    public synchronized void factoryReset() {
        stopReporting();
        id = "WIBEEE";
        model = "WBM";
        mac = "00:1E:C0:D4:E5:F6";
        code = "CM2A7F31";
        adminPassword = "DEVICE_PASSWORD";
        phasesSequence = "123";
        wiredSequence = "123";
        phasePowerW = 400;
        networks.clear();
        networks.add(new Network("HomeNet", 6, 9, "wpa2-personal", 80, "home-key-123"));
        networks.add(new Network("Neighbour", 11, 5, "wpa-personal", 35, "not-yours"));
        networks.add(new Network("CafeOpen", 1, 0, "none", 20, ""));
        ssid = null;
        password = null;
        security = null;
        channel = null;
        serverHost = null;
        serverPort = null;
        ipSettings.clear();
        requests.clear();
        setupMode = true;
        joined = null;
    }

    /** The name of the clamp meter's access point. */
    public String apSsid() {
        return "PT_" + code;
    }

    /** Active power of one phase, W: full when the sequence is the wired one, half otherwise. */
    public double phasePower() {
        return wiredSequence.equals(phasesSequence) ? phasePowerW : phasePowerW / 2;
    }

    // =================================================================== HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            Map<String, String> q = query(rawQuery);
            String[] answer;
            synchronized (this) {
                answer = answer(method, path, rawQuery, q, body);
            }
            int status = answer == null ? 404 : Integer.parseInt(answer[0]);
            byte[] b = (answer == null ? "Not found" : answer[2]).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : answer[1]);
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } finally {
            ex.close();
        }
    }

    /** {status, content type, body}, or null for 404. */
    private String[] answer(String method, String path, String rawQuery, Map<String, String> q, String body) {
        switch (path) {
            case "/scan.cgi":
                // The set-up pages answer only on the device's access point.
                return setupMode ? text("Success") : null;
            case "/scanallresults.xml":
                return setupMode ? xml(scanResults()) : null;
            case "/services/user/devices.xml":
                return xml("<devices><id>" + esc(id) + "</id></devices>");
            case "/services/user/values.xml":
                return values(q.get("var"));
            case "/config_value":
                return configValue(q);
            case "/configura_server":
                serverHost = q.get("URLServidor");
                serverPort = q.get("portServidor");
                return text("OK");
            case "/gainspan/system/prov/ap_list":
                return setupMode ? xml(apList()) : null;
            case "/gainspan/system/config/network":
                return method.equals("POST") && setupMode ? configNetwork(body) : null;
            case "/en/loginRedirect.html":
                if ("admin".equals(q.get("user")) && adminPassword.equals(q.get("pwd"))) {
                    return new String[]{"200", "text/html", "<html><body><h1>" + esc(model) + " calibration</h1></body></html>"};
                }
                return new String[]{"401", "text/html", "<html><body>Wrong user or password</body></html>"};
            default:
                return null;
        }
    }

    private String[] values(String var) {
        if (var == null) return null;
        Matcher m = QUERY_VAR.matcher(var);
        if (!m.matches() || !m.group(1).equals(id)) return xml("<values></values>");
        String value;
        switch (m.group(2)) {
            case "model":
                value = model;
                break;
            case "macAddr":
                value = mac;
                break;
            case "phasesSequence":
                value = phasesSequence;
                break;
            case "pact":
                value = String.valueOf(3 * phasePower());
                break;
            default:
                return xml("<values></values>");
        }
        return xml("<values><variable><id>" + esc(var) + "</id><value>" + esc(value) + "</value></variable></values>");
    }

    private String[] configValue(Map<String, String> q) {
        if (q.containsKey("phases_sequence")) {
            String s = q.get("phases_sequence");
            if (!s.equals("123") && !s.equals("132")) return text("Error");
            phasesSequence = s;
        } else if (q.containsKey("reset")) {
            if ("true".equals(q.get("reset"))) reboot(mac.replace(":", ""));
        } else if (q.containsKey("ssid")) {
            ssid = q.get("ssid");
            security = q.get("security");
        } else if (q.containsKey("pass")) {
            password = q.get("pass");
        } else if (q.containsKey("name")) {
            ipSettings.clear();
            ipSettings.putAll(q);
        } else {
            return text("Error");
        }
        return text("OK");
    }

    private String[] configNetwork(String body) {
        if (body.contains("<mode>client</mode>")) {
            reboot(code);
        } else {
            ssid = tag(body, "ssid");
            password = tag(body, "password");
            channel = tag(body, "channel");
            security = tag(body, "security");
        }
        return xml("<status>ok</status>");
    }

    private String scanResults() {
        StringBuilder b = new StringBuilder("<response>");
        for (Network n : snapshot()) {
            b.append("<bss><name>").append(esc(n.ssid)).append("</name><channel>").append(n.channel)
                    .append("</channel><privacy>").append(n.privacy).append("</privacy><strength>")
                    .append(n.strength).append("</strength></bss>");
        }
        return b.append("</response>").toString();
    }

    private String apList() {
        StringBuilder b = new StringBuilder("<ap_list>");
        for (Network n : snapshot()) {
            b.append("<ap><ssid>").append(esc(n.ssid)).append("</ssid><channel>").append(n.channel)
                    .append("</channel><security>").append(esc(n.security)).append("</security><rssi>")
                    .append(n.strength / 2 - 100).append("</rssi></ap>");
        }
        return b.append("</ap_list>").toString();
    }

    private List<Network> snapshot() {
        synchronized (networks) {
            return new ArrayList<>(networks);
        }
    }

    /** Leaves set-up mode; on a network it sees, with the right key, it goes online under that sid. */
    private void reboot(String sid) {
        stopReporting();
        setupMode = false;
        joined = null;
        for (Network n : snapshot()) {
            if (n.ssid.equals(ssid) && (n.privacy == 0 || n.key.equals(password))) joined = n.ssid;
        }
        if (joined != null) startReporting(sid);
    }

    // =================================================================== readings to the replacement

    private void startReporting(String sid) {
        reportingAs = sid;
        final String url = reportUrl();
        reporter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "devicestub-report-" + sid);
            t.setDaemon(true);
            return t;
        });
        reporter.scheduleWithFixedDelay(() -> report(url, sid), 0, 3, TimeUnit.SECONDS);
    }

    private synchronized void stopReporting() {
        if (reporter != null) reporter.shutdownNow();
        reporter = null;
        reportingAs = null;
    }

    private static String reportUrl() {
        URI api = URI.create(System.getProperty("mirubee.api.url", "https://127.0.0.1:18443/api/v2"));
        return api.getScheme() + "://" + api.getHost() + ":" + api.getPort() + "/_stub/readings";
    }

    /** One reading of each phase channel (1 to 3); failures are dropped, as a device would. */
    private void report(String url, String sid) {
        double p = phasePower();
        StringBuilder b = new StringBuilder("[");
        for (int ch = 1; ch <= 3; ch++) {
            if (ch > 1) b.append(',');
            b.append("{\"sid\":\"").append(sid).append("\",\"channel_id\":").append(ch)
                    .append(",\"P\":").append(p).append(",\"V\":230.0}");
        }
        b.append(']');
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(b.toString().getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
            c.disconnect();
        } catch (IOException | RuntimeException ignored) {
            // not reachable: the next round tries again
        }
    }

    // =================================================================== helpers

    private static String[] text(String s) {
        return new String[]{"200", "text/plain", s};
    }

    private static String[] xml(String s) {
        return new String[]{"200", "text/xml", s};
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        // '?' parts a pair like '&': the calibration link ends its password with one
        for (String pair : raw.split("[&?]")) {
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) return null;
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
