/*
 * Stand-in for the energy meter itself: the local HTTP interface of the device, which cannot be
 * had here. A plain server on one loopback address, port 80, that answers the URLs the app calls
 * (WifiConfigurationUtilities, the install screens, the meter detail's calibration page) in the
 * formats the app parses: the Wi-Fi meter's pages (Constants.ipDevice) and the clamp meter's
 * access point (gainspan/..., Constants.ipDeviceAP). It starts in set-up mode; once reset on a
 * network it sees, with the right key, it reports readings every few seconds to the API
 * replacement (POST /_stub/readings) by its sid: the MAC without ':' as a Wi-Fi meter, its printed
 * code through the access point. Each phase gives phasePowerW when the configured phase sequence
 * is the one the clamps are wired for, and half of it otherwise.
 */
package devicestub;

import apistub.Keeper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
    private static final class Network {
        final String ssid;
        final int channel;
        /** Code in scanallresults.xml: 0 open, 5-7 WPA, 9-13 WPA2. */
        final int privacy;
        /** Text in ap_list. */
        final String security;
        /** Signal 0-100 in scanallresults.xml; the ap_list rssi is strength / 2 - 100 dBm. */
        final int strength;
        final String key;

        Network(String ssid, int channel, int privacy, String security, int strength, String key) {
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
    // three-phase clamps
    public volatile String phasesSequence;
    public volatile String wiredSequence;
    public volatile double phasePowerW;
    /** The networks it sees. */
    private final List<Network> networks = new ArrayList<>();

    // what it was sent
    public volatile String ssid;
    public volatile String password;
    public volatile String security;
    public volatile String serverHost;

    // state
    public volatile boolean setupMode;
    /** A path it answers with an HTTP error, as a device that fails halfway through a set-up; null for none. */
    public volatile String failingPath;
    /** The network it is on after a reset, or null. */
    public volatile String joined;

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
        serverHost = null;
        setupMode = true;
        joined = null;
        failingPath = null;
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
            Map<String, String> q = query(rawQuery);
            String[] answer;
            synchronized (this) {
                answer = answer(method, path, q, body);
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
    private String[] answer(String method, String path, Map<String, String> q, String body) {
        if (path.equals(failingPath)) return new String[]{"500", "text/plain", "Internal error"};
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
                return text("OK");
            case "/gainspan/system/prov/ap_list":
                return setupMode ? xml(apList()) : null;
            case "/gainspan/system/config/network":
                return method.equals("POST") && setupMode ? configNetwork(body) : null;
            case "/en/loginRedirect.html":
                return new String[]{"200", "text/html", "<html><body><h1>" + esc(model) + " calibration</h1></body></html>"};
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

    /** phases_sequence=, reset=true, ssid=&security=, pass=, or the local IP settings (name=&dhcp=..., not kept). */
    private String[] configValue(Map<String, String> q) {
        if (q.containsKey("phases_sequence")) {
            phasesSequence = q.get("phases_sequence");
        } else if (q.containsKey("reset")) {
            reboot(mac.replace(":", ""));
        } else if (q.containsKey("ssid")) {
            ssid = q.get("ssid");
            security = q.get("security");
        } else if (q.containsKey("pass")) {
            password = q.get("pass");
        }
        return text("OK");
    }

    private String[] configNetwork(String body) {
        if (body.contains("<mode>client</mode>")) {
            reboot(code);
        } else {
            ssid = tag(body, "ssid");
            password = tag(body, "password");
            security = tag(body, "security");
        }
        return xml("<status>ok</status>");
    }

    private String scanResults() {
        StringBuilder b = new StringBuilder("<response>");
        for (Network n : networks) {
            b.append("<bss><name>").append(esc(n.ssid)).append("</name><channel>").append(n.channel)
                    .append("</channel><privacy>").append(n.privacy).append("</privacy><strength>")
                    .append(n.strength).append("</strength></bss>");
        }
        return b.append("</response>").toString();
    }

    private String apList() {
        StringBuilder b = new StringBuilder("<ap_list>");
        for (Network n : networks) {
            b.append("<ap><ssid>").append(esc(n.ssid)).append("</ssid><channel>").append(n.channel)
                    .append("</channel><security>").append(esc(n.security)).append("</security><rssi>")
                    .append(n.strength / 2 - 100).append("</rssi></ap>");
        }
        return b.append("</ap_list>").toString();
    }

    /** Leaves set-up mode; on a network it sees, with the right key, it goes online under that sid. */
    private void reboot(String sid) {
        stopReporting();
        setupMode = false;
        joined = null;
        for (Network n : networks) {
            if (n.ssid.equals(ssid) && (n.privacy == 0 || n.key.equals(password))) joined = n.ssid;
        }
        if (joined != null) startReporting(sid);
    }

    // =================================================================== readings to the replacement

    private void startReporting(String sid) {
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
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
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
