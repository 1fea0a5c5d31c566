/*
 * Part of the API replacement (ApiServer, a stand-in for the cloud API): its answers computed
 * from stored readings.
 *
 * <p>A reading's signed power is P * direction (W; negative = flow back to the grid); its energy
 * is signed power * s / 3600 Wh. Main channels measure the grid connection; a channel whose first
 * appliance has type "solar_panel" measures production (taken as |energy|); other channels count
 * under the type of their first appliance. Money: imported kWh * cost_kWh, exported kWh *
 * export_price_kWh. Only buckets holding readings are listed, each labelled with its start.
 */
package apistub;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import apistub.Store.Reading;

final class Metrics {
    private final Store st;

    Metrics(Store st) {
        this.st = st;
    }

    /** One channel of one meter of one building. */
    static final class Ch {
        Map<String, Object> channel;
        long meterId;
        long channelId;
        String type;
        boolean main;
        boolean solar;
    }

    List<Ch> channelsOf(Map<String, Object> b) {
        List<Ch> out = new ArrayList<>();
        for (Map<String, Object> m : st.metersOf(Store.asLong(b.get("id")))) {
            for (Map<String, Object> c : st.channels(m)) {
                Ch ch = new Ch();
                ch.channel = c;
                ch.meterId = Store.asLong(m.get("id"));
                ch.channelId = Store.asLong(c.get("channel_id"));
                ch.type = st.channelApplianceType(c);
                ch.solar = "solar_panel".equals(ch.type);
                ch.main = !ch.solar && Store.asBool(c.get("main_connection"));
                out.add(ch);
            }
        }
        return out;
    }

    private List<Ch> channelsOf(List<Map<String, Object>> buildings) {
        List<Ch> out = new ArrayList<>();
        for (Map<String, Object> b : buildings) out.addAll(channelsOf(b));
        return out;
    }

    private double costKwh(Map<String, Object> b) {
        Map<String, Object> t = st.tariff(b.get("base_tariff_id"));
        return t == null ? 0 : Store.asDouble(t.get("cost_kWh"), 0);
    }

    private double exportPrice(Map<String, Object> b) {
        Map<String, Object> t = st.tariff(b.get("base_tariff_id"));
        return t == null ? 0 : Store.asDouble(t.get("export_price_kWh"), 0);
    }

    private static List<Object> one(Object v) {
        List<Object> l = new ArrayList<>();
        l.add(v);
        return l;
    }

    // ------------------------------------------------------------------ last measures

    /** {P,Q,V,I,time,direction} of the channel's newest reading, or six empty arrays. */
    Map<String, Object> lastOfChannel(long meterId, long channelId) {
        Reading r = st.newestReading(meterId, channelId);
        if (r == null) return emptyLast();
        return Json.obj("P", one(r.p), "Q", one(r.q), "V", one(r.v), "I", one(r.i),
                "time", one(Store.isoOffset(r.time)), "direction", one(r.direction));
    }

    /**
     * No reading: an empty P, which the meter list reads as offline, with direction 1, so that real
     * time reads P (-999 when empty) times direction as a disconnected meter.
     */
    private static Map<String, Object> emptyLast() {
        return Json.obj("P", new ArrayList<>(), "Q", new ArrayList<>(), "V", new ArrayList<>(), "I", new ArrayList<>(),
                "time", new ArrayList<>(), "direction", one(1));
    }

    /** Sum of the newest readings of all main channels of the buildings (P as magnitude + direction). */
    Map<String, Object> lastOfBuildings(List<Map<String, Object>> buildings) {
        double p = 0, q = 0, i = 0, vSum = 0;
        long time = Long.MIN_VALUE;
        int n = 0;
        for (Ch ch : channelsOf(buildings)) {
            if (!ch.main) continue;
            Reading r = st.newestReading(ch.meterId, ch.channelId);
            if (r == null) continue;
            p += r.signedP();
            q += r.q;
            i += r.i;
            vSum += r.v;
            time = Math.max(time, r.time);
            n++;
        }
        if (n == 0) return emptyLast();
        return Json.obj("P", one(Math.abs(p)), "Q", one(q), "V", one(vSum / n), "I", one(i),
                "time", one(Store.isoOffset(time)), "direction", one(p < 0 ? -1 : 1));
    }

    /** {main:{P,time}, solar:{P,time}, total_consumption:{P,time}}; P signed for main (export < 0). */
    Map<String, Object> lastSolar(Map<String, Object> b) {
        double main = 0, solar = 0;
        long tMain = Long.MIN_VALUE, tSolar = Long.MIN_VALUE;
        boolean hasMain = false, hasSolar = false;
        for (Ch ch : channelsOf(b)) {
            if (!ch.main && !ch.solar) continue;
            Reading r = st.newestReading(ch.meterId, ch.channelId);
            if (r == null) continue;
            if (ch.main) {
                main += r.signedP();
                tMain = Math.max(tMain, r.time);
                hasMain = true;
            } else {
                solar += Math.abs(r.signedP());
                tSolar = Math.max(tSolar, r.time);
                hasSolar = true;
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("main", hasMain ? Json.obj("P", one(main), "time", one(Store.isoOffset(tMain)))
                : Json.obj("P", new ArrayList<>(), "time", new ArrayList<>()));
        out.put("solar", hasSolar ? Json.obj("P", one(solar), "time", one(Store.isoOffset(tSolar)))
                : Json.obj("P", new ArrayList<>(), "time", new ArrayList<>()));
        if (hasMain || hasSolar) {
            long t = Math.max(tMain, tSolar);
            out.put("total_consumption", Json.obj("P", one(main + solar), "time", one(Store.isoOffset(t))));
        } else {
            out.put("total_consumption", Json.obj("P", new ArrayList<>(), "time", new ArrayList<>()));
        }
        return out;
    }

    // ------------------------------------------------------------------ tariff

    /**
     * {cost_kWh, cost_kWh_power_over_limit, power_limit_kW, power_limit_message}: the building's
     * tariff; for several buildings the mean prices and the summed power limit. Without any tariff
     * all numbers are 0 and there is no message.
     */
    Map<String, Object> tariffCost(List<Map<String, Object>> buildings) {
        double cost = 0, over = 0, limit = 0;
        int n = 0;
        String message = null;
        for (Map<String, Object> b : buildings) {
            Map<String, Object> t = st.tariff(b.get("base_tariff_id"));
            if (t == null) continue;
            cost += Store.asDouble(t.get("cost_kWh"), 0);
            over += Store.asDouble(t.get("cost_kWh_power_over_limit"), Store.asDouble(t.get("cost_kWh"), 0));
            limit += Store.asDouble(t.get("power_limit_kW"), 0);
            if (message == null && t.get("power_limit_message") != null) message = Store.asString(t.get("power_limit_message"));
            n++;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("cost_kWh", n == 0 ? 0.0 : cost / n);
        out.put("cost_kWh_power_over_limit", n == 0 ? 0.0 : over / n);
        out.put("power_limit_kW", limit);
        if (n > 0 && message != null) out.put("power_limit_message", message);
        return out;
    }

    // ------------------------------------------------------------------ buckets

    /** Start of the bucket holding t: a minute, an hour, a local day or a local month. */
    static long bucketStart(long t, String unit) {
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime z = Instant.ofEpochSecond(t).atZone(zone);
        switch (unit) {
            case "minutes":
                return z.truncatedTo(ChronoUnit.MINUTES).toEpochSecond();
            case "hours":
                return z.truncatedTo(ChronoUnit.HOURS).toEpochSecond();
            case "days":
                return z.toLocalDate().atStartOfDay(zone).toEpochSecond();
            default:
                return z.toLocalDate().withDayOfMonth(1).atStartOfDay(zone).toEpochSecond();
        }
    }

    // ------------------------------------------------------------------ distribution

    /**
     * {headers:[appliance type ids], data:[[value]...]}: "general" = net grid energy; a sub-meter
     * under its type; "solar_panel" = minus the production. Wh, or money when {@code cost}.
     */
    Map<String, Object> distribution(List<Map<String, Object>> buildings, long from, long to, boolean cost) {
        Map<String, Double> values = new LinkedHashMap<>();
        for (Map<String, Object> b : buildings) {
            double price = costKwh(b), export = exportPrice(b);
            for (Ch ch : channelsOf(b)) {
                List<Reading> rs = st.readingsBetween(ch.meterId, ch.channelId, from, to);
                if (rs.isEmpty()) continue;
                double pos = 0, neg = 0;
                for (Reading r : rs) {
                    double wh = r.wh();
                    if (wh >= 0) pos += wh;
                    else neg -= wh;
                }
                String header;
                double v;
                if (ch.main) {
                    header = "general";
                    v = cost ? pos / 1000 * price - neg / 1000 * export : pos - neg;
                } else if (ch.solar) {
                    header = "solar_panel";
                    double produced = Math.abs(pos - neg);
                    v = -(cost ? produced / 1000 * price : produced);
                } else if (ch.type != null && !ch.type.isEmpty()) {
                    header = ch.type;
                    v = cost ? (pos - neg) / 1000 * price : pos - neg;
                } else {
                    continue;
                }
                values.merge(header, v, Double::sum);
            }
        }
        List<Object> headers = new ArrayList<>();
        List<Object> data = new ArrayList<>();
        if (values.containsKey("general")) {
            headers.add("general");
            data.add(one(values.remove("general")));
        }
        Double solar = values.remove("solar_panel");
        for (Map.Entry<String, Double> e : values.entrySet()) {
            headers.add(e.getKey());
            data.add(one(e.getValue()));
        }
        if (solar != null) {
            headers.add("solar_panel");
            data.add(one(solar));
        }
        return Json.obj("headers", headers, "data", data);
    }

    /** Solar money split for [from, to]: economic_balance and generated_value. */
    Map<String, Object> distributionSolarCost(List<Map<String, Object>> buildings, long from, long to) {
        double purchased = 0, exportedValue = 0, selfValue = 0;
        for (Map<String, Object> b : buildings) {
            double price = costKwh(b), export = exportPrice(b);
            double imp = 0, exp = 0, gen = 0;
            for (Ch ch : channelsOf(b)) {
                if (!ch.main && !ch.solar) continue;
                for (Reading r : st.readingsBetween(ch.meterId, ch.channelId, from, to)) {
                    double wh = r.wh();
                    if (ch.solar) gen += Math.abs(wh);
                    else if (wh >= 0) imp += wh;
                    else exp -= wh;
                }
            }
            purchased += imp / 1000 * price;
            exportedValue += exp / 1000 * export;
            selfValue += Math.max(0, gen - exp) / 1000 * price;
        }
        return Json.obj("economic_balance", Json.obj("purchased_energy", purchased, "exported_energy", exportedValue),
                "generated_value", Json.obj("self_consumption", selfValue, "exported_energy", exportedValue));
    }

    // ------------------------------------------------------------------ time series

    /**
     * One element per channel: {meter_id, channel_id, main_connection, channel_tag, description,
     * appliances:[{appliance_type_id}], data:{time, P (Wh), cost}}. In group mode the description
     * is "building name - channel description".
     */
    List<Object> data(List<Map<String, Object>> buildings, long from, long to, String unit, boolean groupMode) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : buildings) {
            double price = costKwh(b), export = exportPrice(b);
            for (Ch ch : channelsOf(b)) {
                TreeMap<Long, double[]> buckets = new TreeMap<>();
                for (Reading r : st.readingsBetween(ch.meterId, ch.channelId, from, to)) {
                    double[] acc = buckets.computeIfAbsent(bucketStart(r.time, unit), k -> new double[2]);
                    double wh = r.wh();
                    acc[0] += wh;
                    acc[1] += wh >= 0 ? wh / 1000 * price : wh / 1000 * export;
                }
                List<Object> time = new ArrayList<>(), p = new ArrayList<>(), cost = new ArrayList<>();
                for (Map.Entry<Long, double[]> e : buckets.entrySet()) {
                    time.add(Store.isoOffset(e.getKey()));
                    p.add(e.getValue()[0]);
                    cost.add(e.getValue()[1]);
                }
                List<Object> apps = new ArrayList<>();
                List<Object> ids = Json.list(ch.channel.get("appliances"));
                if (ids != null) {
                    for (Object o : ids) {
                        Map<String, Object> a = o instanceof Number ? st.find("appliances", ((Number) o).longValue()) : null;
                        if (a != null) apps.add(Json.obj("appliance_type_id", Store.asString(a.get("appliance_type_id"))));
                    }
                }
                String desc = Store.asString(ch.channel.get("description"));
                if (groupMode) {
                    String chName = desc.isEmpty() ? Store.asString(ch.channel.get("channel_tag")) : desc;
                    desc = Store.asString(b.get("name")) + " - " + chName;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("meter_id", ch.meterId);
                item.put("channel_id", ch.channelId);
                item.put("main_connection", ch.main);
                item.put("channel_tag", Store.asString(ch.channel.get("channel_tag")));
                item.put("description", desc);
                item.put("appliances", apps);
                item.put("data", Json.obj("time", time, "P", p, "cost", cost));
                out.add(item);
            }
        }
        return out;
    }

    /**
     * {time, sum, avg:{self_production, self_consumption}, data} with the five series per bucket,
     * in Wh. self_consumption = max(0, generated - exported); total_consumption = purchased +
     * self_consumption; avg.self_consumption = self / generated; avg.self_production = self /
     * total_consumption (0 when the divisor is 0).
     */
    Map<String, Object> solarData(List<Map<String, Object>> buildings, long from, long to, String unit) {
        TreeMap<Long, double[]> buckets = new TreeMap<>(); // purchased, exported, generated
        for (Ch ch : channelsOf(buildings)) {
            if (!ch.main && !ch.solar) continue;
            for (Reading r : st.readingsBetween(ch.meterId, ch.channelId, from, to)) {
                double[] acc = buckets.computeIfAbsent(bucketStart(r.time, unit), k -> new double[3]);
                double wh = r.wh();
                if (ch.solar) acc[2] += Math.abs(wh);
                else if (wh >= 0) acc[0] += wh;
                else acc[1] -= wh;
            }
        }
        List<Object> time = new ArrayList<>(), tot = new ArrayList<>(), gen = new ArrayList<>(), pur = new ArrayList<>(),
                self = new ArrayList<>(), exp = new ArrayList<>();
        double sTot = 0, sGen = 0, sPur = 0, sSelf = 0, sExp = 0;
        for (Map.Entry<Long, double[]> e : buckets.entrySet()) {
            double[] a = e.getValue();
            double sc = Math.max(0, a[2] - a[1]);
            double tc = a[0] + sc;
            time.add(Store.isoOffset(e.getKey()));
            tot.add(tc);
            gen.add(a[2]);
            pur.add(a[0]);
            self.add(sc);
            exp.add(a[1]);
            sTot += tc;
            sGen += a[2];
            sPur += a[0];
            sSelf += sc;
            sExp += a[1];
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("time", time);
        out.put("sum", Json.obj("total_consumption", sTot, "purchased_energy", sPur, "generated_energy", sGen,
                "self_consumption", sSelf, "exported_energy", sExp));
        out.put("avg", Json.obj("self_production", sTot > 0 ? sSelf / sTot : 0.0,
                "self_consumption", sGen > 0 ? sSelf / sGen : 0.0));
        out.put("data", Json.obj("total_consumption", tot, "generated_energy", gen, "purchased_energy", pur,
                "self_consumption", self, "exported_energy", exp));
        return out;
    }
}
