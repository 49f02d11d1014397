// Stand-in for the app's servers (see StandInServer): the GasNow station routes. It keeps the stations
// (wire keys, as StationPushPin reads them), their price and note histories, photos, alias and price-alert
// settings, and answers searches by radius or along an itinerary with the XOR masking the clients undo.
// Each author field keeps its author's account beside it: answers write "°" where the requester is the author.
package standin;

import static standin.Json.cast;
import static standin.Json.list;
import static standin.Json.num;
import static standin.StandInServer.MINUTES;
import static standin.StandInServer.SECONDS;
import static standin.StandInServer.json;
import static standin.StandInServer.map;
import static standin.StandInServer.parseDate;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import standin.StandInServer.Bytes;
import standin.StandInServer.Request;

/**
 * Loads the stations from the server data, converts their dates with server.relative, and moves
 * each station's history and notes into per-id lists; route then hands each request path to a
 * handler that reads the binary p header and the JSON body. Saves change the shared station maps
 * in place, keeping each author's account under the author key plus "#". render removes those keys
 * and writes "°" where the requester is the author, while mine turns a client's "°" into the
 * sender. Search and history answers go out XOR-masked with the URL bytes, each xored with a seed.
 * Price changes are added to priceHistory, and notification queries add to alerts.
 */
final class Stations {
    /** The clients send coordinates as micro-degree offsets from this point (gasnow Consts). */
    static final double LAT0 = 48.8674, LNG0 = 2.3521;
    /** Speed for the times given with distances (straight lines at 50 km/h), in m/s. */
    static final double SPEED = 50 / 3.6;
    /** At most this many stations per radius search; the covered radius shrinks to the last one kept. */
    static final int MAX_STATIONS = 100;

    private final StandInServer server;
    final Map<String, Map<String, Object>> stations = new LinkedHashMap<>();
    private final Map<String, List<Object>> priceHistory = new HashMap<>();
    private final Map<String, List<Object>> noteHistory = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Map<String, Object>> notifications = new LinkedHashMap<>();
    final List<Map<String, String>> alerts = new ArrayList<>();

    Stations(StandInServer server) {
        this.server = server;
        for (Object o : list(server.data.get("stations"))) {
            Map<String, Object> station = cast(o);
            String id = (String) station.get("i");
            for (Object price : list(station.get("p"))) dates(cast(price), MINUTES, "d", "ad");
            for (String logs : new String[]{"ol", "vl"}) {
                if (station.get(logs) != null) for (Object log : cast(station.get(logs)).values()) dates(cast(log), SECONDS, "ad", "cd");
            }
            if (station.get("n") != null) dates(cast(station.get("n")), null, "d", "cd", "xd");
            List<Object> history = list(station.remove("history"));
            for (Object h : history) dates(cast(h), MINUTES, "d");
            priceHistory.put(id, history);
            List<Object> notes = list(station.remove("notes"));
            for (Object n : notes) dates(cast(n), null, "d", "cd", "xd");
            noteHistory.put(id, notes);
            stations.put(id, station);
        }
    }

    private void dates(Map<String, Object> map, DateTimeFormatter format, String... keys) {
        for (String key : keys) if (map.containsKey(key)) map.put(key, server.relative(map.get(key), format));
    }

    boolean route(String route, Request r) throws IOException {
        switch (route) {
            case "": search(r, false); break;
            case "Itinerary/": search(r, true); break;
            case "Station/": save(r); break;
            case "Station/Photo": photo(r); break;
            case "Note/": note(r); break;
            case "PriceHistory": priceHistory(r); break;
            case "NoteHistory": noteHistory(r); break;
            case "AliasExists/": alias(r, false); break;
            case "Alias/": alias(r, true); break;
            case "Notification/": saveNotification(r); break;
            case "Notification/Query": queryNotification(r); break;
            default: return false;
        }
        return true;
    }

    // ---- Search -------------------------------------------------------------------------------------

    /**
     * p: long ts, byte 17, platform, int lat, int lng, account(16), alias (byte n + text), then for a
     * radius search byte radius (km) [+ int lat, int lng of the position], body the favourite ids or
     * none; for an itinerary short radius (m) and three avoid bytes, body the encoded polyline as a
     * JSON string. Answer: [stations, per-station routes, covered radius | itinerary, invalid favourite
     * indexes], XOR-masked with the URL xored with the two coordinates as little-endian doubles.
     */
    private void search(Request r, boolean itinerary) throws IOException {
        Bytes p = r.p();
        p.i64();
        p.u8();
        p.u8();
        double lat = coord(LAT0, p.i32()), lng = coord(LNG0, p.i32());
        String account = p.uuid();
        p.alias();
        List<Object> answer = itinerary ? itinerary(r, p) : radius(r, p, lat, lng);
        byte[] seed = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putDouble(lat).putDouble(lng).array();
        sendMasked(r, render(answer, account), seed);
    }

    private List<Object> radius(Request r, Bytes p, double lat, double lng) {
        int radius = p.u8() * 1000;
        double[] origin = {lat, lng};
        if (p.remaining() >= 8) origin = new double[]{LAT0 + p.i32() / 1e6, LNG0 + p.i32() / 1e6};
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> station : stations.values()) {
            if (distance(lat, lng, location(station)) <= radius) found.add(station);
        }
        found.sort(Comparator.comparingDouble(s -> distance(lat, lng, location(s))));
        int covered = radius;
        if (found.size() > MAX_STATIONS) {
            found = new ArrayList<>(found.subList(0, MAX_STATIONS));
            covered = (int) Math.round(distance(lat, lng, location(found.get(MAX_STATIONS - 1))));
        }
        List<Object> favorites = list(r.json());
        List<Object> invalid = new ArrayList<>();
        for (int i = 0; i < favorites.size(); i++) {
            Map<String, Object> station = stations.get(String.valueOf(favorites.get(i)));
            if (station == null) invalid.add(i);
            else if (!found.contains(station)) found.add(station);
        }
        double[] from = origin;
        found.sort(Comparator.comparingDouble(s -> distance(from[0], from[1], location(s))));
        List<Object> routes = new ArrayList<>();
        for (Map<String, Object> station : found) {
            double[] to = location(station);
            double d = distance(from[0], from[1], to);
            routes.add(Arrays.asList(Math.round(d), Math.round(d / SPEED), encode(Arrays.asList(from, to))));
        }
        return Arrays.asList(found, routes, covered, invalid);
    }

    /** Stations within the radius of the polyline's legs, in the order met along it, each with the route through it. */
    private List<Object> itinerary(Request r, Bytes p) {
        int radius = p.u16();
        p.bytes(3); // avoid highways, toll roads, ferries: the stand-in's straight legs have none of them
        List<double[]> points = decode((String) r.json());
        if (points.size() < 2) throw new IllegalArgumentException("an itinerary needs two points");
        double[] along = new double[points.size()];
        for (int i = 1; i < points.size(); i++) along[i] = along[i - 1] + distance(points.get(i - 1), points.get(i));
        double total = along[points.size() - 1];
        List<Object[]> hits = new ArrayList<>(); // station, distance along, distance off, leg, projection
        for (Map<String, Object> station : stations.values()) {
            double[] s = location(station);
            Object[] best = null;
            for (int i = 0; i + 1 < points.size(); i++) {
                double[] projection = project(points.get(i), points.get(i + 1), s);
                double off = distance(s, projection);
                if (best == null || off < (double) best[2]) {
                    best = new Object[]{station, along[i] + distance(points.get(i), projection), off, i, projection};
                }
            }
            if ((double) best[2] <= radius) hits.add(best);
        }
        hits.sort(Comparator.comparingDouble(h -> (double) h[1]));
        List<Object> found = new ArrayList<>(), routes = new ArrayList<>();
        for (Object[] hit : hits) {
            double[] s = location(cast(hit[0]));
            double off = (double) hit[2];
            int leg = (int) hit[3];
            double d1 = (double) hit[1] + off, d2 = total - (double) hit[1] + off;
            List<double[]> before = new ArrayList<>(points.subList(0, leg + 1));
            before.add((double[]) hit[4]);
            before.add(s);
            List<double[]> after = new ArrayList<>(Arrays.asList(s, (double[]) hit[4]));
            after.addAll(points.subList(leg + 1, points.size()));
            found.add(hit[0]);
            routes.add(Arrays.asList(Math.round(d1), Math.round(d1 / SPEED),
                    Arrays.asList(Arrays.asList(encode(before), encode(after)), Arrays.asList(Math.round(d1), Math.round(d2)),
                            Arrays.asList(Math.round(d1 / SPEED), Math.round(d2 / SPEED))),
                    Math.round(2 * off), Math.round(2 * off / SPEED)));
        }
        List<Object> route = Arrays.asList(Arrays.asList(encode(points)), Arrays.asList(Math.round(total)),
                Arrays.asList(Math.round(total / SPEED)));
        return Arrays.asList(found, routes, route, new ArrayList<>());
    }

    /** The JSON, masked with the request URL's bytes each xored with seed[i % seed length], gzipped. */
    private static void sendMasked(Request r, Object answer, byte[] seed) throws IOException {
        byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        byte[] key = r.url.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < key.length; i++) key[i] ^= seed[i % seed.length];
        for (int i = 0; i < body.length; i++) body[i] ^= key[i % key.length];
        StandInServer.send(r.exchange, 200, body, "application/octet-stream", true);
    }

    // ---- Saves: station object, properties, confirmations, photo, note --------------------------------

    /** p: long ts, byte 11, platform, int lat, int lng, account(16), alias. Body: item 1 object, 2 property, 3 confirmation. */
    private void save(Request r) throws IOException {
        Bytes p = r.p();
        p.bytes(18);
        String account = p.uuid(), alias = p.alias();
        Map<String, Object> body = cast(r.json());
        int item = num(body.get("item")).intValue();
        if (item == 1) {
            Map<String, Object> object = cast(body.get("object"));
            object.remove("as");
            object.remove("uc");
            mine(object, alias, account);
            String id = (String) object.get("i");
            Map<String, Object> old = stations.get(id);
            if (old == null) stations.put(id, object);
            else old.putAll(object);
            for (Object price : list(object.get("p"))) recordPrice(id, cast(price), price(cast(price)), date(cast(price)));
            json(r, map("status", "OK"));
            return;
        }
        Map<String, Object> station = stations.get(String.valueOf(body.get("id")));
        if (station == null || (item != 2 && item != 3)) {
            json(r, map("status", station == null ? "NotFound" : "Invalid"));
            return;
        }
        int property = num(body.get("property")).intValue();
        if (item == 2) {
            edit(station, property, body, alias, account);
            json(r, map("status", "OK"));
        } else {
            json(r, map("status", confirm(station, property, body.get("date"), alias, account) ? "OK" : "Conflict"));
        }
    }

    /** PropertyType: 2 payment, 3 service, 4 information, 5 fuel prices, 6 opening hours. */
    private void edit(Map<String, Object> station, int property, Map<String, Object> body, String alias, String account) {
        String id = (String) station.get("i");
        switch (property) {
            case 2:
                station.put("sp", (int) num(body.get("payment")).longValue());
                log(station, "vl", "p", alias, account);
                break;
            case 3:
                station.put("s", (int) num(body.get("service")).longValue());
                log(station, "vl", "s", alias, account);
                break;
            case 4:
                String[][] keys = {{"a", "address"}, {"z", "postcode"}, {"c", "city"}, {"tel", "phone"}};
                for (String[] k : keys) put(station, k[0], body.get(k[1]));
                log(station, "vl", "i", alias, account);
                break;
            case 5:
                List<Object> prices = list(body.get("fuel_prices"));
                for (Object o : prices) {
                    Map<String, Object> price = cast(o);
                    Map<String, Object> old = fuel(station, num(price.get("t")).intValue());
                    if (num(price.get("ap")).doubleValue() > 0 && (old == null || price(old) != price(price))) {
                        price.put("ad", MINUTES.format(Instant.now()));
                        author(price, "a", alias, account);
                        recordPrice(id, price, price(price), System.currentTimeMillis());
                    } else if (old != null && Objects.equals(old.get("a"), price.get("a"))) {
                        put(price, "a#", old.get("a#")); // another's entry, sent back as it was answered
                    } else {
                        mine(price, alias, account);
                    }
                }
                station.put("p", prices);
                break;
            case 6:
                Map<String, Object> hours = cast(body.get("opening_hours"));
                Map<String, Object> old = cast(station.get("oh"));
                Map<String, Object> logs = cast(station.computeIfAbsent("ol", k -> new LinkedHashMap<>()));
                logs.keySet().removeIf(k -> hours == null || !hours.containsKey(k));
                if (hours != null) {
                    for (String k : hours.keySet()) {
                        if (old == null || !Objects.equals(old.get(k), hours.get(k))) log(station, "ol", k, alias, account);
                    }
                }
                put(station, "oh", hours);
                break;
            default:
                break;
        }
    }

    /** False (a conflict) when the station's data for that property changed after the date the client confirms. */
    private boolean confirm(Map<String, Object> station, int property, Object date, String alias, String account) {
        Long latest = latest(station, property);
        long sent = date instanceof Number ? ((Number) date).longValue() : date != null ? Instant.parse(date.toString()).toEpochMilli() : 0;
        if (latest != null && (date == null || latest > sent + 60_000)) return false;
        String id = (String) station.get("i");
        String logKey = property == 2 ? "p" : property == 3 ? "s" : property == 4 ? "i" : null;
        if (logKey != null) {
            confirmLog(station, "vl", logKey, alias, account);
        } else if (property == 5) {
            for (Object o : list(station.get("p"))) {
                Map<String, Object> price = cast(o);
                double value = price(price);
                price.put("ap", value);
                price.put("ad", MINUTES.format(Instant.now()));
                author(price, "a", alias, account);
                recordPrice(id, price, value, System.currentTimeMillis());
            }
        } else if (property == 6) {
            Map<String, Object> hours = cast(station.get("oh"));
            if (hours != null) for (String k : hours.keySet()) confirmLog(station, "ol", k, alias, account);
        } else if (property == 1) {
            Map<String, Object> note = cast(station.get("n"));
            if (note == null) {
                confirmLog(station, "vl", "r", alias, account);
            } else {
                author(note, "ca", alias, account);
                note.put("cd", System.currentTimeMillis());
                note.put("cc", num(note.get("cc")).intValue() + 1);
            }
        }
        return true;
    }

    private Long latest(Map<String, Object> station, int property) {
        Long latest = null;
        switch (property) {
            case 1:
                Map<String, Object> note = cast(station.get("n"));
                return note == null ? null : num(note.get("d")).longValue();
            case 2: return logDate(station, "vl", "p");
            case 3: return logDate(station, "vl", "s");
            case 4: return logDate(station, "vl", "i");
            case 5:
                for (Object o : list(station.get("p"))) {
                    Long d = date(cast(o));
                    if (d != null && (latest == null || d > latest)) latest = d;
                }
                return latest;
            case 6:
                Map<String, Object> hours = cast(station.get("oh"));
                if (hours != null) {
                    for (String k : hours.keySet()) {
                        Long d = logDate(station, "ol", k);
                        if (d != null && (latest == null || d > latest)) latest = d;
                    }
                }
                return latest;
            default:
                return null;
        }
    }

    private static Long logDate(Map<String, Object> station, String group, String key) {
        Map<String, Object> logs = cast(station.get(group));
        Map<String, Object> log = logs == null ? null : cast(logs.get(key));
        return log == null || log.get("ad") == null ? null : parseDate(log.get("ad"), SECONDS);
    }

    /** A new value: ValueLog {a author, ad date, cc 0}. */
    private static void log(Map<String, Object> station, String group, String key, String alias, String account) {
        Map<String, Object> logs = cast(station.computeIfAbsent(group, k -> new LinkedHashMap<>()));
        logs.put(key, map("a", alias, "a#", account, "ad", SECONDS.format(Instant.now()), "cc", 0));
    }

    private static void confirmLog(Map<String, Object> station, String group, String key, String alias, String account) {
        Map<String, Object> logs = cast(station.computeIfAbsent(group, k -> new LinkedHashMap<>()));
        Map<String, Object> log = cast(logs.computeIfAbsent(key, k -> new LinkedHashMap<>()));
        author(log, "ca", alias, account);
        log.put("cd", SECONDS.format(Instant.now()));
        log.put("cc", num(log.get("cc")).intValue() + 1);
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    /** An author field: the alias (absent for anonymous) and, beside it under key + "#", the author's account. */
    private static void author(Map<String, Object> map, String key, String alias, String account) {
        put(map, key, alias);
        map.put(key + "#", account);
    }

    /** The clients write "°" for "the current user": the sender becomes the author. */
    private static void mine(Object value, String alias, String account) {
        if (value instanceof Map) {
            Map<String, Object> map = cast(value);
            for (String k : new ArrayList<>(map.keySet())) {
                if ("°".equals(map.get(k))) author(map, k, alias, account);
                else mine(map.get(k), alias, account);
            }
        } else if (value instanceof List) {
            for (Object o : list(value)) mine(o, alias, account);
        }
    }

    /** A copy for the requesting account: "°" where it is the author, the others' aliases, no hidden account. */
    private static Object render(Object value, String account) {
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : list(value)) copy.add(render(o, account));
            return copy;
        }
        if (!(value instanceof Map)) return value;
        Map<String, Object> map = cast(value), copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) if (!e.getKey().endsWith("#")) copy.put(e.getKey(), render(e.getValue(), account));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getKey().endsWith("#") && account.equals(e.getValue())) copy.put(e.getKey().substring(0, e.getKey().length() - 1), "°");
        }
        return copy;
    }

    /** The price shown: the account price when there is one, else the synced price. */
    private static double price(Map<String, Object> fuelPrice) {
        double account = num(fuelPrice.get("ap")).doubleValue();
        return account > 0 ? account : num(fuelPrice.get("p")).doubleValue();
    }

    private static Long date(Map<String, Object> fuelPrice) {
        Object d = num(fuelPrice.get("ap")).doubleValue() > 0 ? fuelPrice.get("ad") : fuelPrice.get("d");
        return d == null ? null : parseDate(d, MINUTES);
    }

    private static Map<String, Object> fuel(Map<String, Object> station, int fuelType) {
        for (Object o : list(station.get("p"))) if (num(cast(o).get("t")).intValue() == fuelType) return cast(o);
        return null;
    }

    private void recordPrice(String id, Map<String, Object> fuelPrice, double value, Long when) {
        if (value <= 0) return;
        priceHistory.computeIfAbsent(id, k -> new ArrayList<>()).add(map("t", fuelPrice.get("t"), "p", value,
                "d", MINUTES.format(Instant.ofEpochMilli(when == null ? System.currentTimeMillis() : when)),
                "o", num(fuelPrice.get("ap")).doubleValue() > 0));
    }

    /** POST Station/Photo, header Id: the station's photo (JPEG bytes). */
    private void photo(Request r) throws IOException {
        String id = r.exchange.getRequestHeaders().getFirst("Id");
        if (id == null || !stations.containsKey(id)) {
            json(r, map("status", "NotFound"));
        } else if (r.body.length == 0) {
            json(r, map("status", "Invalid"));
        } else {
            photos.put(id, r.body);
            json(r, map("status", "OK"));
        }
    }

    /**
     * p: long ts, byte 10, platform, int lat, int lng, account(16), alias. Body: the note (keys t u pc dt
     * ed r ...), id, email, accuracy. The kept note gets the server's date, the author and its expiry.
     */
    private void note(Request r) throws IOException {
        Bytes p = r.p();
        p.bytes(18);
        String account = p.uuid(), alias = p.alias();
        Map<String, Object> body = cast(r.json());
        String id = String.valueOf(body.get("id"));
        Map<String, Object> station = stations.get(id);
        if (station == null) {
            json(r, map("status", "NotFound"));
            return;
        }
        long now = System.currentTimeMillis();
        int durationType = num(body.get("dt")).intValue(), duration = num(body.get("ed")).intValue();
        Map<String, Object> note = map("t", body.get("t"), "d", now,
                "a", alias != null ? alias : emailCode((String) body.get("email")), "a#", account, "cc", 0, "pc", body.get("pc"),
                "dt", body.get("dt"), "ed", body.get("ed"), "r", body.get("r"), "u", body.get("u"));
        if (durationType > 0 && duration > 0) {
            note.put("xd", durationType == 1 ? now + duration * 3_600_000L : durationType == 2 ? now + duration * 86_400_000L
                    : Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).plusMonths(duration).toInstant().toEpochMilli());
        }
        noteHistory.computeIfAbsent(id, k -> new ArrayList<>()).add(0, new LinkedHashMap<>(note));
        if (num(body.get("t")).intValue() == 7) station.remove("n"); // BACK_TO_NORMAL ends the current note
        else station.put("n", note);
        Map<String, Object> logs = cast(station.get("vl"));
        if (logs != null) logs.remove("r");
        json(r, map("status", "OK"));
    }

    /** As the app's Note.getAccountCodeFromEmail: "ab...@gm...". */
    private static String emailCode(String email) {
        if (email == null || email.isEmpty()) return null;
        String[] parts = email.split("@");
        StringBuilder code = new StringBuilder(parts[0].length() > 2 ? parts[0].substring(0, 2) + "..." : parts[0]).append('@');
        if (parts.length > 1) code.append(parts[1].length() > 2 ? parts[1].substring(0, 2) + "..." : parts[1]);
        return code.toString();
    }

    // ---- Histories (XOR-masked with the URL xored with ts(8) + account(16)) ----------------------------

    /** p: long ts, byte 1, platform, account(16), station(16), byte preview (the last 14 days only). */
    private void priceHistory(Request r) throws IOException {
        Bytes p = r.p();
        p.bytes(10);
        byte[] account = p.bytes(16);
        String id = p.uuid();
        boolean preview = p.u8() != 0;
        long since = preview ? System.currentTimeMillis() - 14 * 86_400_000L : Long.MIN_VALUE;
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Object o : priceHistory.getOrDefault(id, new ArrayList<>())) {
            if (parseDate(cast(o).get("d"), MINUTES) >= since) entries.add(cast(o));
        }
        entries.sort(Comparator.comparingLong(e -> parseDate(e.get("d"), MINUTES)));
        sendMasked(r, entries, seed(p.raw, account));
    }

    /** p: long ts, byte 2, platform, account(16), alias, station(16), byte preview (the last 3 only). Newest first. */
    private void noteHistory(Request r) throws IOException {
        Bytes p = r.p();
        p.bytes(10);
        byte[] account = p.bytes(16);
        p.alias();
        String id = p.uuid();
        boolean preview = p.u8() != 0;
        List<Object> notes = noteHistory.getOrDefault(id, new ArrayList<>());
        sendMasked(r, render(preview && notes.size() > 3 ? notes.subList(0, 3) : notes, new Bytes(account).uuid()), seed(p.raw, account));
    }

    private static byte[] seed(byte[] p, byte[] account) {
        return ByteBuffer.allocate(24).put(p, 0, 8).put(account).array();
    }

    // ---- Alias, price alerts ---------------------------------------------------------------------------

    /**
     * p: long ts, byte 10, platform, account(16). Body: the alias as a JSON string. Status OK, Exists
     * (held by another account), Invalid (blank) or TooLong (over 20 UTF-8 bytes: the apps' request
     * headers carry at most that).
     */
    private void alias(Request r, boolean save) throws IOException {
        Bytes p = r.p();
        p.bytes(10);
        String account = p.uuid();
        String alias = String.valueOf(r.json()).trim();
        String status = alias.isEmpty() ? "Invalid" : alias.getBytes(StandardCharsets.UTF_8).length > 20 ? "TooLong"
                : server.aliasOwner(alias, account) != null ? "Exists" : "OK";
        if (save && status.equals("OK")) server.account(account).put("alias", alias);
        json(r, map("status", status, "alias", status.equals("OK") ? alias : null));
    }

    /** p: long ts, byte 10, platform, account(16), device(16). Body: Notification {i, t, v [{t, p}], f, d}; v and f may be left out. */
    private void saveNotification(Request r) throws IOException {
        Bytes p = r.p();
        p.bytes(10);
        String account = p.uuid(), device = p.uuid();
        Map<String, Object> notification = cast(r.json());
        if (notification == null || notification.get("i") == null) {
            json(r, map("status", "Invalid"));
            return;
        }
        notification.put("account", account);
        notification.put("device", device);
        // A save without values (a token refresh) keeps the held thresholds and favourites choice.
        Map<String, Object> held = notifications.get(notification.get("i"));
        if (held != null && !notification.containsKey("v")) {
            notification.put("v", held.get("v"));
            notification.put("f", held.get("f"));
        }
        notifications.put((String) notification.get("i"), notification);
        json(r, map("status", "OK"));
    }

    /**
     * p: long ts, byte 10, platform, int lat, int lng, notification id(16), byte alert radius (km).
     * Body: favourite ids. For each fuel threshold, the cheapest station at or under it (among the
     * favourites, or within the radius) becomes an FCM data message, kept in alerts.
     */
    private void queryNotification(Request r) throws IOException {
        Bytes p = r.p();
        p.bytes(10);
        double lat = coord(LAT0, p.i32()), lng = coord(LNG0, p.i32());
        Map<String, Object> notification = notifications.get(p.uuid());
        int radius = p.u8() * 1000;
        if (notification == null) {
            StandInServer.send(r.exchange, 404, new byte[0], "text/plain", false);
            return;
        }
        List<Map<String, Object>> candidates = new ArrayList<>();
        if (Boolean.TRUE.equals(notification.get("f"))) {
            for (Object id : list(r.json())) if (stations.containsKey(String.valueOf(id))) candidates.add(stations.get(String.valueOf(id)));
        } else {
            for (Map<String, Object> s : stations.values()) if (distance(lat, lng, location(s)) <= radius) candidates.add(s);
        }
        int sent = 0;
        if (!Boolean.TRUE.equals(notification.get("d"))) {
            for (Object o : list(notification.get("v"))) {
                int fuelType = num(cast(o).get("t")).intValue();
                double threshold = num(cast(o).get("p")).doubleValue();
                Map<String, Object> best = null;
                double bestPrice = 0;
                for (Map<String, Object> s : candidates) {
                    Map<String, Object> fuel = fuel(s, fuelType);
                    double price = fuel == null ? 0 : price(fuel);
                    if (price > 0 && price <= threshold && (best == null || price < bestPrice)) {
                        best = s;
                        bestPrice = price;
                    }
                }
                if (best != null) {
                    Map<String, String> message = new LinkedHashMap<>();
                    message.put("type", "PriceAlert");
                    message.put("brand", String.valueOf(best.get("b")));
                    message.put("name", String.valueOf(best.get("sn")));
                    message.put("fuel_type", String.valueOf(fuelType));
                    message.put("fuel_price", String.format(Locale.US, "%.3f", bestPrice));
                    message.put("id", String.valueOf(best.get("i")));
                    alerts.add(message);
                    sent++;
                }
            }
        }
        json(r, map("status", "OK", "alerts", sent));
    }

    // ---- Geometry ---------------------------------------------------------------------------------------

    /** origin + micro/1e6 exactly as the client's six-decimal value (the XOR seed needs the same double). */
    static double coord(double origin, int micro) {
        return new BigDecimal(Double.toString(origin)).add(BigDecimal.valueOf(micro, 6)).doubleValue();
    }

    /** "lat,lng" as the app writes locations. */
    static double[] location(Map<String, Object> station) {
        String[] parts = ((String) station.get("l")).split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    static double distance(double[] a, double[] b) {
        return distance(a[0], a[1], b);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat, double lng, double[] b) {
        double dLat = Math.toRadians(b[0] - lat), dLng = Math.toRadians(b[1] - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The point of segment a-b nearest to s (flat projection, fine at these distances). */
    static double[] project(double[] a, double[] b, double[] s) {
        double k = Math.cos(Math.toRadians(a[0]));
        double bx = (b[1] - a[1]) * k, by = b[0] - a[0], sx = (s[1] - a[1]) * k, sy = s[0] - a[0];
        double len = bx * bx + by * by;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, (sx * bx + sy * by) / len));
        return new double[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
    }

    /** Google's encoded polyline format, 1e-5 degrees. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            encode(sb, lat - lastLat);
            encode(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(StringBuilder sb, long value) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            sb.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        sb.append((char) (value + 63));
    }

    static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0;
        long lat = 0, lng = 0;
        while (index < encoded.length()) {
            long[] value = new long[2];
            for (int part = 0; part < 2; part++) {
                long result = 0;
                int shift = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[part] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += value[0];
            lng += value[1];
            points.add(new double[]{lat / 1e5, lng / 1e5});
        }
        return points;
    }
}
