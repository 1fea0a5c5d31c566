/*
 * Part of the API replacement (ApiServer, a stand-in for the cloud API): its in-memory data,
 * seeded from stubs/data/seed.json. Everything the server answers is computed from here.
 *
 * <p>Entities are JSON-like maps in named collections ({@link #coll}); readings live apart, per
 * (meter id, channel id), in time order. Ids continue after the largest seeded id. All public
 * methods are synchronized on the store; code that walks a collection should hold the same lock.
 */
package apistub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public final class Store {

    /** An error answer: HTTP status plus the text that goes in {"message": ...}. */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One stored measure of a channel. */
    public static final class Reading {
        /** Epoch seconds. */
        public final long time;
        /** Active power magnitude as reported (W); the signed flow is p * direction. */
        public final double p;
        public final double q;
        public final double v;
        public final double i;
        /** 1 or -1. */
        public final int direction;
        /** Seconds of average power this reading stands for (its energy is signedP * seconds / 3600 Wh). */
        public final int seconds;

        public Reading(long time, double p, double q, double v, double i, int direction, int seconds) {
            this.time = time;
            this.p = p;
            this.q = q;
            this.v = v;
            this.i = i;
            this.direction = direction < 0 ? -1 : 1;
            this.seconds = seconds;
        }

        public double signedP() {
            return p * direction;
        }

        public double wh() {
            return signedP() * seconds / 3600.0;
        }
    }

    public static final String[] COLLECTIONS = {"users", "countries", "meter_types", "appliance_types",
            "tariffs", "buildings", "building_groups", "meters", "appliances", "questions", "firmware"};

    private static final Path SEED = Paths.get("stubs", "data", "seed.json");

    private Map<String, Object> root = new LinkedHashMap<>();
    private final Map<String, Long> nextIds = new HashMap<>();
    private final Map<String, TreeMap<Long, Reading>> readings = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, byte[]> firmwareBytes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Seconds a reported reading stands for (settings.reading_interval_s). */
    private int interval;

    public Store() {
        reset();
    }

    // =================================================================== generic access

    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> coll(String name) {
        return (List<Map<String, Object>>) root.get(name);
    }

    public synchronized Map<String, Object> find(String collection, long id) {
        for (Map<String, Object> m : coll(collection)) {
            if (m.get("id") instanceof Number && ((Number) m.get("id")).longValue() == id) return m;
        }
        return null;
    }

    public synchronized long newId(String collection) {
        long next = nextIds.getOrDefault(collection, 1L);
        nextIds.put(collection, next + 1);
        return next;
    }

    // =================================================================== seed

    /** Drops everything (tokens included) and loads the seed file again. */
    public synchronized void reset() {
        root = new LinkedHashMap<>();
        nextIds.clear();
        readings.clear();
        tokens.clear();
        firmwareBytes.clear();
        String text;
        try {
            text = new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("API stub: cannot read seed file " + SEED.toAbsolutePath(), e);
        }
        Map<String, Object> seed = Json.parseObject(text);
        for (String c : COLLECTIONS) {
            root.put(c, seed.get(c));
            long max = 0;
            for (Map<String, Object> m : coll(c)) {
                if (m.get("id") instanceof Number) max = Math.max(max, ((Number) m.get("id")).longValue());
            }
            nextIds.put(c, max + 1);
        }
        interval = (int) asLong(Json.map(seed.get("settings")).get("reading_interval_s"));
        for (Map<String, Object> m : coll("meters")) {
            m.put("ip", seedAddress(asString(m.get("ip"))));
        }
        long now = Instant.now().getEpochSecond();
        for (Map<String, Object> q : coll("questions")) {
            q.put("created", now - Math.round(asDouble(q.remove("created_hours_ago"), 0) * 3600));
        }
        for (Map<String, Object> fw : coll("firmware")) {
            String name = asString(fw.get("name"));
            byte[] bytes = new byte[(int) asLong(fw.get("size"))];
            // The image bytes are pseudo-random, seeded from the file name and as long as the
            // seed's size field, so a name always gives the same bytes and the md5 stored below
            // matches what firmwareBytes serves; a real firmware service serves built images
            // instead.
            new Random(name.hashCode()).nextBytes(bytes);
            firmwareBytes.put(name, bytes);
            fw.put("md5", md5Hex(bytes));
        }
        Map<String, Map<String, Object>> byChannel = new HashMap<>();
        for (Object o : Json.list(seed.get("synthetic_readings"))) {
            Map<String, Object> s = Json.map(o);
            byChannel.put(key(asLong(s.get("meter_id")), asLong(s.get("channel_id"))), s);
        }
        // Readings here come from the seed's synthetic profiles, laid out backwards from the
        // current time on each reset, rather than from meters reporting to a real server.
        for (Map<String, Object> s : byChannel.values()) generate(s, byChannel, now);
    }

    /** A seed address "${property:default}" is the system property's value, else the default (the device stand-in's address). */
    static String seedAddress(String ip) {
        if (!ip.startsWith("${") || !ip.endsWith("}")) return ip;
        String[] p = ip.substring(2, ip.length() - 1).split(":", 2);
        return System.getProperty(p[0], p.length > 1 ? p[1] : "");
    }

    private static String md5Hex(byte[] bytes) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // =================================================================== time

    private static final DateTimeFormatter ISO_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx", Locale.ROOT);

    /** A time as answers write it, in the JVM's zone (the app's, as the stub runs in the test JVM). */
    public static String isoOffset(long epochSec) {
        return ISO_OFFSET.format(Instant.ofEpochSecond(epochSec).atZone(ZoneId.systemDefault()));
    }

    /** A date from a path as the app writes it (Utils.Cal_toString_iso8601): yyyy-MM-dd'T'HH:mm:ss, in the JVM's zone. */
    public static long parseInstant(String s) {
        return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    // =================================================================== conversions

    public static long asLong(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : (long) Double.parseDouble((String) o);
    }

    public static long asLong(Object o, long dflt) {
        return o == null ? dflt : asLong(o);
    }

    public static double asDouble(Object o, double dflt) {
        return o instanceof Number ? ((Number) o).doubleValue() : dflt;
    }

    public static String asString(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static boolean asBool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        if (o instanceof String) return ((String) o).equalsIgnoreCase("true") || o.equals("1");
        return false;
    }

    private static long idOf(Map<String, Object> m) {
        return asLong(m.get("id"));
    }

    // =================================================================== users & sessions

    public synchronized Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : coll("users")) {
            if (asString(u.get("email")).equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /** Checks email and password; gives a new session token or throws 401. */
    public synchronized String login(Map<String, Object> body) {
        Map<String, Object> u = userByEmail(asString(body.get("email")));
        if (u == null || !asString(body.get("password")).equals(u.get("password"))) {
            throw new ApiError(401, "Incorrect email or password");
        }
        String token = newToken();
        tokens.put(token, idOf(u));
        if (body.get("client_id") != null) u.put("client_id", body.get("client_id"));
        return token;
    }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** The user of a token, or throws 401. */
    public synchronized Map<String, Object> userForToken(String token) {
        Long uid = token == null ? null : tokens.get(token);
        if (uid == null) throw new ApiError(401, "Authorization required");
        return find("users", uid);
    }

    public Map<String, Object> userView(Map<String, Object> u) {
        return Json.obj("id", u.get("id"), "email", asString(u.get("email")), "language", asString(u.get("language")),
                "country", asString(u.get("country")), "timezone", asString(u.get("timezone")),
                "name", asString(u.get("name")), "account_id", asLong(u.get("account_id"), 0));
    }

    /** A new user from the fields sent (email, password, name, language, country, timezone, account_id). */
    public synchronized Map<String, Object> register(Map<String, Object> b) {
        if (userByEmail(asString(b.get("email"))) != null) throw new ApiError(409, "A user with this email already exists");
        Map<String, Object> u = new LinkedHashMap<>(b);
        u.put("id", newId("users"));
        coll("users").add(u);
        return userView(u);
    }

    public synchronized Map<String, Object> updateMe(Map<String, Object> u, Map<String, Object> b) {
        u.putAll(b);
        return userView(u);
    }

    // =================================================================== catalogues

    public synchronized Map<String, Object> meterType(String id) {
        for (Map<String, Object> t : coll("meter_types")) {
            if (asString(t.get("id")).equals(id)) return t;
        }
        return null;
    }

    public synchronized List<Object> meterTypesView() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : coll("meter_types")) {
            out.add(Json.obj("model", asString(t.get("model")), "id", asString(t.get("id")),
                    "num_channels", asLong(t.get("num_channels"), 1), "brand", asString(t.get("brand")),
                    "calibration", asBool(t.get("calibration")), "legacy", asBool(t.get("legacy")),
                    "icon_char", asString(t.get("icon_char")), "ac_type", asString(t.get("ac_type")),
                    "phase_order", asBool(t.get("phase_order")), "wifi_configuration", asString(t.get("wifi_configuration"))));
        }
        return out;
    }

    public Map<String, Object> applianceTypeView(Map<String, Object> t) {
        return Json.obj("svg", asString(t.get("svg")), "name", asString(t.get("name")), "icon_char", asString(t.get("icon_char")),
                "id", asString(t.get("id")), "description", asString(t.get("description")),
                "order", asLong(t.get("order"), 0), "color", asString(t.get("color")));
    }

    /** The appliance types in their order; with a group, only the types listed in it. */
    public synchronized List<Object> applianceTypesView(String group) {
        List<Map<String, Object>> types = new ArrayList<>(coll("appliance_types"));
        types.sort(Comparator.comparingLong(t -> asLong(t.get("order"), 0)));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : types) {
            if (group == null || Json.list(t.get("groups")).contains(group)) out.add(applianceTypeView(t));
        }
        return out;
    }

    public synchronized Map<String, Object> tariff(Object id) {
        for (Map<String, Object> t : coll("tariffs")) {
            if (asString(t.get("id")).equals(asString(id))) return t;
        }
        return null;
    }

    // =================================================================== buildings

    public synchronized Map<String, Object> building(Map<String, Object> u, String idSegment) {
        return owned(u, "buildings", idSegment, "Building");
    }

    /** The id in a path segment; a segment that is no number is a 404 with that message. */
    private static long segmentId(String idSegment, String notFound) {
        try {
            return Long.parseLong(idSegment);
        } catch (NumberFormatException e) {
            throw new ApiError(404, notFound);
        }
    }

    /** The object of that collection with the id in the path segment, which must belong to u. */
    private Map<String, Object> owned(Map<String, Object> u, String collection, String idSegment, String what) {
        long id = segmentId(idSegment, what + " not found");
        Map<String, Object> o = find(collection, id);
        if (o == null) throw new ApiError(404, what + " not found");
        if (asLong(o.get("user_id"), -1) != idOf(u)) throw new ApiError(403, what + " of another user");
        return o;
    }

    public synchronized List<Map<String, Object>> buildingsOf(long userId) {
        return ownedBy("buildings", userId);
    }

    private List<Map<String, Object>> ownedBy(String collection, long userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : coll(collection)) {
            if (asLong(o.get("user_id"), -1) == userId) out.add(o);
        }
        return out;
    }

    public Map<String, Object> buildingView(Map<String, Object> b) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", b.get("id"));
        v.put("name", asString(b.get("name")));
        v.put("ac_type", asString(b.get("ac_type")));
        v.put("address", asString(b.get("address")));
        v.put("postal_code", asString(b.get("postal_code")));
        v.put("area", numOrNull(b.get("area")));
        v.put("building_type_id", asString(b.get("building_type_id")));
        v.put("country", asString(b.get("country")));
        v.put("lat", numOrNull(b.get("lat")));
        v.put("lon", numOrNull(b.get("lon")));
        v.put("num_people", asLong(b.get("num_people"), 0));
        v.put("timezone", asString(b.get("timezone")));
        v.put("is_solar", asBool(b.get("is_solar")) ? "true" : "false");
        String tariff = asString(b.get("base_tariff_id"));
        v.put("base_tariff_id", tariff.isEmpty() || tariff.equals("null") ? "false" : tariff);
        return v;
    }

    private static Object numOrNull(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : null;
    }

    private static final String[] BUILDING_FIELDS = {"name", "ac_type", "address", "postal_code", "area",
            "building_type_id", "country", "lat", "lon", "num_people", "timezone", "is_solar", "base_tariff_id"};

    private void applyBuildingFields(Map<String, Object> b, Map<String, Object> body) {
        for (String k : BUILDING_FIELDS) {
            if (!body.containsKey(k)) continue;
            Object v = body.get(k);
            switch (k) {
                case "area":
                case "lat":
                case "lon":
                    b.put(k, numOrNull(v));
                    break;
                case "num_people":
                    b.put(k, asLong(v, 0));
                    break;
                case "is_solar":
                    b.put(k, asBool(v) ? "true" : "false");
                    break;
                default:
                    b.put(k, v == null ? "" : asString(v));
            }
        }
    }

    public synchronized Map<String, Object> createBuilding(Map<String, Object> u, Map<String, Object> body) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("id", newId("buildings"));
        b.put("user_id", u.get("id"));
        b.put("name", "");
        b.put("ac_type", "1_phase");
        b.put("address", "-");
        b.put("postal_code", "");
        b.put("area", null);
        b.put("building_type_id", "residential");
        b.put("country", asString(u.get("country")));
        b.put("lat", null);
        b.put("lon", null);
        b.put("num_people", 0L);
        b.put("timezone", asString(u.get("timezone")));
        b.put("is_solar", "false");
        b.put("base_tariff_id", "false");
        applyBuildingFields(b, body);
        if (!body.containsKey("base_tariff_id")) {
            for (Map<String, Object> t : coll("tariffs")) {
                if (asString(t.get("country")).equalsIgnoreCase(asString(b.get("country"))) && asBool(t.get("default"))) {
                    b.put("base_tariff_id", asString(t.get("id")));
                    break;
                }
            }
        }
        coll("buildings").add(b);
        return buildingView(b);
    }

    public synchronized Map<String, Object> updateBuilding(Map<String, Object> b, Map<String, Object> body) {
        applyBuildingFields(b, body);
        return buildingView(b);
    }

    public synchronized void deleteBuilding(Map<String, Object> b) {
        long id = idOf(b);
        for (Map<String, Object> m : metersOf(id)) deleteMeter(m);
        coll("appliances").removeIf(a -> asLong(a.get("building_id"), -1) == id);
        coll("questions").removeIf(q -> asLong(q.get("building_id"), -1) == id);
        for (Map<String, Object> g : coll("building_groups")) {
            List<Object> ids = Json.list(g.get("buildings_id"));
            if (ids != null) ids.removeIf(x -> x instanceof Number && ((Number) x).longValue() == id);
        }
        coll("buildings").remove(b);
    }

    // =================================================================== groups

    public synchronized Map<String, Object> group(Map<String, Object> u, String idSegment) {
        return owned(u, "building_groups", idSegment, "Building group");
    }

    public synchronized List<Map<String, Object>> groupsOf(long userId) {
        return ownedBy("building_groups", userId);
    }

    public synchronized List<Map<String, Object>> groupBuildings(Map<String, Object> g) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.list(g.get("buildings_id"))) {
            Map<String, Object> b = find("buildings", asLong(o));
            if (b != null) out.add(b);
        }
        return out;
    }

    public Map<String, Object> groupView(Map<String, Object> g) {
        return Json.obj("id", g.get("id"), "name", asString(g.get("name")), "buildings_id", g.get("buildings_id"));
    }

    private static List<Object> buildingIds(Object raw) {
        List<Object> out = new ArrayList<>();
        if (raw == null) return out;
        for (Object o : Json.list(raw)) {
            long id = asLong(o);
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    public synchronized Map<String, Object> createGroup(Map<String, Object> u, Map<String, Object> body) {
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("id", newId("building_groups"));
        g.put("user_id", u.get("id"));
        g.put("name", asString(body.get("name")));
        g.put("buildings_id", buildingIds(body.get("buildings_id")));
        coll("building_groups").add(g);
        return groupView(g);
    }

    public synchronized Map<String, Object> updateGroup(Map<String, Object> g, Map<String, Object> body) {
        if (body.containsKey("buildings_id")) g.put("buildings_id", buildingIds(body.get("buildings_id")));
        if (body.containsKey("name")) g.put("name", asString(body.get("name")));
        return groupView(g);
    }

    public synchronized void deleteGroup(Map<String, Object> g) {
        coll("building_groups").remove(g);
    }

    // =================================================================== meters & channels

    public synchronized List<Map<String, Object>> metersOf(long buildingId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : coll("meters")) {
            if (asLong(m.get("building_id"), -1) == buildingId) out.add(m);
        }
        return out;
    }

    /** The meter registered with that sid (any building), or null. */
    public synchronized Map<String, Object> meterBySid(String sid) {
        for (Map<String, Object> m : coll("meters")) {
            if (asString(m.get("sid")).equalsIgnoreCase(sid)) return m;
        }
        return null;
    }

    public synchronized Map<String, Object> meter(Map<String, Object> b, String idSegment) {
        long id = segmentId(idSegment, "Meter not found");
        Map<String, Object> m = find("meters", id);
        if (m == null || asLong(m.get("building_id"), -1) != idOf(b)) throw new ApiError(404, "Meter not found in this building");
        return m;
    }

    public synchronized List<Map<String, Object>> channels(Map<String, Object> m) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.list(m.get("channels"))) out.add(Json.map(o));
        return out;
    }

    public synchronized Map<String, Object> channel(Map<String, Object> m, String idSegment) {
        long id = segmentId(idSegment, "Channel not found");
        for (Map<String, Object> c : channels(m)) {
            if (asLong(c.get("channel_id"), 0) == id) return c;
        }
        throw new ApiError(404, "Channel not found in this meter");
    }

    /** The firmware image of a meter type (the seed has one per type), or null. */
    public synchronized Map<String, Object> latestFirmware(String meterTypeId) {
        for (Map<String, Object> fw : coll("firmware")) {
            if (asString(fw.get("meter_type_id")).equals(meterTypeId)) return fw;
        }
        return null;
    }

    public synchronized byte[] firmwareBytes(String name) {
        return firmwareBytes.get(name);
    }

    /**
     * The meter object the app parses (Device.setDeviceJSON). {@code origin} ("https://host:port")
     * prefixes last_fw_url. An update is offered when the firmware of the meter type has another
     * version than the meter's fw.
     */
    public synchronized Map<String, Object> deviceView(Map<String, Object> m, String origin) {
        long id = idOf(m);
        String fwVersion = asString(m.get("fw"));
        Map<String, Object> latest = latestFirmware(asString(m.get("meter_type_id")));
        boolean update = latest != null && !asString(latest.get("version")).equals(fwVersion);
        Map<String, Object> meter = Json.obj("id", id, "sid", asString(m.get("sid")),
                "meter_type_id", asString(m.get("meter_type_id")), "ip", asString(m.get("ip")), "fw", fwVersion,
                "last_fw_url", update ? origin + "/firmware/" + asString(latest.get("name")) : "",
                "last_fw_md5", update ? asString(latest.get("md5")) : "");
        List<Object> chs = new ArrayList<>();
        for (Map<String, Object> c : channels(m)) chs.add(channelView(m, c));
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("meter", meter);
        v.put("building_id", asLong(m.get("building_id")));
        v.put("meter_id", id);
        v.put("description", asString(m.get("description")));
        v.put("is_mandatory", update && asBool(latest.get("mandatory")));
        v.put("phase_system", asString(m.get("phase_system")));
        v.put("channels", chs);
        return v;
    }

    public Map<String, Object> channelView(Map<String, Object> m, Map<String, Object> c) {
        List<Object> apps = new ArrayList<>();
        List<Object> l = Json.list(c.get("appliances"));
        if (l != null) for (Object o : l) apps.add(asLong(o));
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("channel_id", asLong(c.get("channel_id")));
        v.put("parent_channel_id", c.get("parent_channel_id") == null ? null : asLong(c.get("parent_channel_id"), 0));
        v.put("main_connection", asBool(c.get("main_connection")));
        v.put("parent_meter_id", c.get("parent_meter_id") == null ? null : asLong(c.get("parent_meter_id"), 0));
        v.put("meter_id", idOf(m));
        v.put("description", asString(c.get("description")));
        v.put("appliances", apps);
        v.put("direction", asBool(c.get("direction")));
        v.put("channel_tag", asString(c.get("channel_tag")));
        return v;
    }

    private Map<String, Object> meterOwner(Map<String, Object> m) {
        Map<String, Object> b = find("buildings", asLong(m.get("building_id"), -1));
        return b == null ? null : find("users", asLong(b.get("user_id"), -1));
    }

    /**
     * POST buildings/{b}/meters: registers a meter by sid. A sid already registered in this
     * building gives that meter again (the app re-posts while it waits for the device); in another
     * building, or by another user, 409.
     */
    public synchronized Map<String, Object> createMeter(Map<String, Object> u, Map<String, Object> b, Map<String, Object> body, String origin) {
        String sid = asString(body.get("sid")).trim();
        String typeId = asString(body.get("meter_type_id")).trim();
        if (sid.isEmpty()) throw new ApiError(400, "sid is required");
        for (Map<String, Object> m : coll("meters")) {
            if (!asString(m.get("sid")).equalsIgnoreCase(sid)) continue;
            Map<String, Object> owner = meterOwner(m);
            if (owner != null && idOf(owner) != idOf(u)) {
                throw new ApiError(409, "This meter is already registered by another user");
            }
            if (asLong(m.get("building_id"), -1) != idOf(b)) {
                throw new ApiError(409, "This meter is already registered in another building");
            }
            if (body.containsKey("description")) m.put("description", asString(body.get("description")));
            if (body.containsKey("phase_system")) m.put("phase_system", asString(body.get("phase_system")));
            return deviceView(m, origin);
        }
        Map<String, Object> type = meterType(typeId);
        long id = newId("meters");
        int n = (int) asLong(type.get("num_channels"));
        boolean three = asString(type.get("ac_type")).startsWith("3");
        List<Object> chs = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            boolean main = three ? i <= 3 : i == 1;
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("channel_id", (long) i);
            c.put("parent_channel_id", null);
            c.put("main_connection", main);
            c.put("parent_meter_id", null);
            c.put("description", main ? (three ? "Phase L" + i : "Main") : "Channel " + i);
            c.put("appliances", new ArrayList<>());
            c.put("direction", false);
            c.put("channel_tag", main ? "L" + i : "C" + i);
            chs.add(c);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("building_id", b.get("id"));
        m.put("sid", sid);
        m.put("meter_type_id", typeId);
        m.put("ip", asString(body.get("ip")));
        m.put("fw", asString(type.get("default_fw")));
        m.put("description", asString(body.get("description")));
        m.put("phase_system", body.containsKey("phase_system") ? asString(body.get("phase_system")) : asString(type.get("ac_type")));
        m.put("channels", chs);
        coll("meters").add(m);
        return deviceView(m, origin);
    }

    public synchronized Map<String, Object> updateMeter(Map<String, Object> m, Map<String, Object> body, String origin) {
        for (String k : new String[]{"sid", "meter_type_id", "description", "phase_system"}) {
            if (body.containsKey(k)) m.put(k, asString(body.get(k)));
        }
        return deviceView(m, origin);
    }

    public synchronized void deleteMeter(Map<String, Object> m) {
        long id = idOf(m);
        readings.keySet().removeIf(k -> k.startsWith(id + "/"));
        coll("meters").remove(m);
    }

    public synchronized Map<String, Object> updateChannel(Map<String, Object> m, Map<String, Object> c, Map<String, Object> body) {
        if (body.containsKey("appliances")) {
            List<Object> ids = new ArrayList<>();
            for (Object o : Json.list(body.get("appliances"))) {
                long aid = asLong(o);
                if (!ids.contains(aid)) ids.add(aid);
            }
            c.put("appliances", ids);
        }
        if (body.containsKey("description")) c.put("description", asString(body.get("description")));
        if (body.containsKey("channel_tag")) c.put("channel_tag", body.get("channel_tag") == null ? "" : asString(body.get("channel_tag")));
        if (body.containsKey("main_connection")) c.put("main_connection", asBool(body.get("main_connection")));
        if (body.containsKey("direction")) c.put("direction", asBool(body.get("direction")));
        for (String k : new String[]{"parent_channel_id", "parent_meter_id"}) {
            if (!body.containsKey(k)) continue;
            long v = asLong(body.get(k), 0);
            c.put(k, v == 0 ? null : v);
        }
        return channelView(m, c);
    }

    // =================================================================== appliances

    public synchronized List<Map<String, Object>> appliancesOf(long buildingId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : coll("appliances")) {
            if (asLong(a.get("building_id"), -1) == buildingId) out.add(a);
        }
        return out;
    }

    public synchronized Map<String, Object> appliance(Map<String, Object> u, String idSegment) {
        long id = segmentId(idSegment, "Appliance not found");
        Map<String, Object> a = find("appliances", id);
        if (a == null) throw new ApiError(404, "Appliance not found");
        Map<String, Object> b = find("buildings", asLong(a.get("building_id"), -1));
        if (b == null || asLong(b.get("user_id"), -1) != idOf(u)) throw new ApiError(403, "Appliance of another user");
        return a;
    }

    public Map<String, Object> applianceView(Map<String, Object> a) {
        return Json.obj("building_id", asLong(a.get("building_id")), "name", asString(a.get("name")),
                "appliance_type_id", asString(a.get("appliance_type_id")), "id", asLong(a.get("id")),
                "year", asLong(a.get("year"), 0), "model", asString(a.get("model")), "phase_system", asString(a.get("phase_system")));
    }

    private void applyApplianceFields(Map<String, Object> a, Map<String, Object> body) {
        for (String k : new String[]{"appliance_type_id", "name", "model", "phase_system"}) {
            if (body.containsKey(k)) a.put(k, asString(body.get(k)));
        }
        if (body.containsKey("year")) a.put("year", asLong(body.get("year"), 0));
    }

    public synchronized Map<String, Object> createAppliance(Map<String, Object> b, Map<String, Object> body) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", newId("appliances"));
        a.put("building_id", b.get("id"));
        a.put("name", "");
        a.put("appliance_type_id", "");
        a.put("year", 0L);
        a.put("model", "");
        a.put("phase_system", "");
        applyApplianceFields(a, body);
        coll("appliances").add(a);
        return applianceView(a);
    }

    public synchronized Map<String, Object> updateAppliance(Map<String, Object> a, Map<String, Object> body) {
        applyApplianceFields(a, body);
        return applianceView(a);
    }

    public synchronized void deleteAppliance(Map<String, Object> a) {
        long id = idOf(a);
        for (Map<String, Object> m : coll("meters")) {
            for (Map<String, Object> c : channels(m)) {
                List<Object> l = Json.list(c.get("appliances"));
                if (l != null) l.removeIf(x -> x instanceof Number && ((Number) x).longValue() == id);
            }
        }
        coll("appliances").remove(a);
    }

    /** The appliance type of a channel: that of its first existing appliance, or null. */
    public synchronized String channelApplianceType(Map<String, Object> c) {
        List<Object> l = Json.list(c.get("appliances"));
        if (l == null) return null;
        for (Object o : l) {
            Map<String, Object> a = o instanceof Number ? find("appliances", ((Number) o).longValue()) : null;
            if (a != null) return asString(a.get("appliance_type_id"));
        }
        return null;
    }

    // =================================================================== questions

    public synchronized List<Map<String, Object>> questionsOf(long buildingId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> q : coll("questions")) {
            if (asLong(q.get("building_id"), -1) == buildingId) out.add(q);
        }
        // newest first
        out.sort((x, y) -> {
            int c = Long.compare(asLong(y.get("created"), 0), asLong(x.get("created"), 0));
            return c != 0 ? c : Long.compare(idOf(y), idOf(x));
        });
        return out;
    }

    public synchronized Map<String, Object> question(Map<String, Object> b, String idSegment) {
        long id = segmentId(idSegment, "Question not found");
        Map<String, Object> q = find("questions", id);
        if (q == null || asLong(q.get("building_id"), -1) != idOf(b)) throw new ApiError(404, "Question not found in this building");
        return q;
    }

    public Map<String, Object> questionView(Map<String, Object> q) {
        List<Object> opts = new ArrayList<>();
        for (Object o : Json.list(q.get("options"))) {
            Map<String, Object> op = Json.map(o);
            opts.add(Json.obj("answer", asString(op.get("answer")), "text", asString(op.get("text"))));
        }
        Object ans = q.get("answer_id");
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", idOf(q));
        v.put("building_id", asLong(q.get("building_id")));
        v.put("answer", ans == null || asString(ans).isEmpty() ? null : Json.obj("answer_id", asString(ans)));
        v.put("text", Json.obj("question", asString(q.get("question")), "options", opts));
        v.put("created", isoOffset(asLong(q.get("created"), 0)));
        return v;
    }

    /** PUT {"answer": one of the question's option answers}. */
    public synchronized Map<String, Object> answerQuestion(Map<String, Object> q, Map<String, Object> body) {
        q.put("answer_id", asString(body.get("answer")));
        return questionView(q);
    }

    /** Adds a question to a building (for tests); options are {answer, text} pairs. */
    public synchronized Map<String, Object> addQuestion(long buildingId, String text, long createdEpochSec, String... answerTextPairs) {
        List<Object> opts = new ArrayList<>();
        for (int i = 0; i + 1 < answerTextPairs.length; i += 2) {
            opts.add(Json.obj("answer", answerTextPairs[i], "text", answerTextPairs[i + 1]));
        }
        Map<String, Object> q = Json.obj("id", newId("questions"), "building_id", buildingId, "question", text,
                "options", opts, "answer_id", null, "created", createdEpochSec);
        coll("questions").add(q);
        return q;
    }

    // =================================================================== readings

    private static String key(long meterId, long channelId) {
        return meterId + "/" + channelId;
    }

    /** Adds (or replaces, same second) a reading of a channel. */
    public synchronized Reading addReading(long meterId, long channelId, Reading r) {
        readings.computeIfAbsent(key(meterId, channelId), k -> new TreeMap<>()).put(r.time, r);
        return r;
    }

    /** A reading the device stand-in reports ({channel_id, P, V}), taken now, one interval long. */
    public synchronized void addReported(long meterId, Map<String, Object> r, long now) {
        double p = asDouble(r.get("P"), 0), v = asDouble(r.get("V"), 230.0);
        addReading(meterId, asLong(r.get("channel_id")), new Reading(now, p, 0, v, p / v, 1, interval));
    }

    public synchronized List<Reading> readingsBetween(long meterId, long channelId, long from, long to) {
        TreeMap<Long, Reading> m = readings.get(key(meterId, channelId));
        if (m == null || from > to) return new ArrayList<>();
        return new ArrayList<>(m.subMap(from, true, to, true).values());
    }

    public synchronized Reading newestReading(long meterId, long channelId) {
        TreeMap<Long, Reading> m = readings.get(key(meterId, channelId));
        return m == null || m.isEmpty() ? null : m.lastEntry().getValue();
    }

    public synchronized void clearReadings(long meterId, long channelId) {
        readings.remove(key(meterId, channelId));
    }

    // ------------------------------------------------------------------- synthetic readings

    /**
     * Generates readings for one channel from a seed spec: hourly (step_s) for {@code days}, then
     * every recent_step_s for the last recent_hours, up to now. A channel's power is its profile
     * plus those of the channels it includes. Values are pure functions of time, so the same seed
     * gives the same data relative to now.
     */
    private void generate(Map<String, Object> spec, Map<String, Map<String, Object>> all, long now) {
        long meterId = asLong(spec.get("meter_id"));
        long channelId = asLong(spec.get("channel_id"));
        long step = asLong(spec.get("step_s"));
        long recentStep = asLong(spec.get("recent_step_s"));
        long recentStart = ((now - asLong(spec.get("recent_hours")) * 3600) / step) * step;
        long t = ((now - asLong(spec.get("days")) * 86400) / step) * step;
        ZoneId zone = ZoneId.systemDefault();
        for (; t < recentStart; t += step) put(meterId, channelId, spec, all, t, (int) step, zone);
        for (t = recentStart + recentStep; t <= now; t += recentStep) put(meterId, channelId, spec, all, t, (int) recentStep, zone);
    }

    private void put(long meterId, long channelId, Map<String, Object> spec, Map<String, Map<String, Object>> all,
                     long t, int seconds, ZoneId zone) {
        double p = profile(spec, t, zone);
        List<Object> inc = Json.list(spec.get("include"));
        if (inc != null) {
            for (Object o : inc) {
                Map<String, Object> other = all.get(key(meterId, asLong(o)));
                if (other != null && other != spec) p += profile(other, t, zone);
            }
        }
        double v = 230.0 + 3 * noise(t, channelId * 7 + 1);
        double pf = 0.95;
        double q = p * Math.tan(Math.acos(pf));
        addReading(meterId, channelId, new Reading(t, round2(p), round2(q), round2(v), round2(p / (v * pf)), 1, seconds));
    }

    private static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** Deterministic noise in [-1, 1] from a time and a salt. */
    private static double noise(long t, long salt) {
        long x = t * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        x ^= (x >>> 33);
        x *= 0xff51afd7ed558ccdL;
        x ^= (x >>> 33);
        return ((x >>> 11) / (double) (1L << 53)) * 2 - 1;
    }

    /** Power (W) of a profile at a time: house, fridge or washer. */
    private static double profile(Map<String, Object> spec, long t, ZoneId zone) {
        String kind = asString(spec.get("profile"));
        double base = asDouble(spec.get("base_w"), 100);
        double peak = asDouble(spec.get("peak_w"), base);
        long salt = asLong(spec.get("seed"), 1);
        ZonedDateTime z = Instant.ofEpochSecond(t).atZone(zone);
        double h = z.getHour() + z.getMinute() / 60.0;
        double n = noise(t, salt);
        switch (kind) {
            case "house": {
                double shape = 0.05;
                if (h >= 7 && h < 9) shape = 0.45;
                else if (h >= 9 && h < 13) shape = 0.25;
                else if (h >= 13 && h < 15) shape = 0.5;
                else if (h >= 15 && h < 19) shape = 0.3;
                else if (h >= 19 && h < 23) shape = 0.9;
                else if (h >= 23) shape = 0.2;
                return Math.max(0, base + (peak - base) * shape * (1 + 0.15 * n));
            }
            case "fridge": {
                double cycle = 0.5 + 0.5 * Math.sin(2 * Math.PI * (t % 2400) / 2400.0);
                return Math.max(0, base + (peak - base) * cycle * (1 + 0.05 * n));
            }
            default: { // washer
                long day = Math.floorDiv(t + zone.getRules().getOffset(Instant.ofEpochSecond(t)).getTotalSeconds(), 86400L);
                boolean running = Math.floorMod(day, 2L) == 0 && h >= 10 && h < 11;
                return running ? peak * (1 + 0.05 * n) : base;
            }
        }
    }

}
