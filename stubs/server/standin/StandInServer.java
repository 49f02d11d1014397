// Stand-in for the app's servers: the GasNow API, Resource.ashx, the adnow ad service, the core API and
// the LorveRia SDK's consent (CMP) routes, none of which can be had here. A small JDK-only HTTPS server (com.sun.net.httpserver) that starts from
// the data set in stations.json and answers every route the app calls, computing each answer from the
// request and what earlier requests left (Stations.java holds the station routes). It ignores the Hash
// header. Routes, byte layouts and the JSON keys chosen are listed in the README ("Stand-in server").
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** Directory of stations.json and localhost.p12; the system property standin.dir overrides it. */
    public static final String DIR = System.getProperty("standin.dir", "stubs/server");
    /** Password of the keystore localhost.p12 (CN=localhost, SAN dns:localhost, ip:127.0.0.1). */
    public static final String KEYSTORE_PASSWORD = "standin";

    private final HttpsServer server;
    private final ExecutorService executor;
    final Stations stations;
    final long startTime = System.currentTimeMillis();
    final Map<String, Object> data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private final Map<String, String> assignedIds = new LinkedHashMap<>(); // temporary account/device id -> new id
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Map<String, String> purchases = new LinkedHashMap<>(); // purchase token -> account id
    private final Map<String, Map<String, Object>> cmpChoices = new LinkedHashMap<>(); // LorveRia device id -> consents posted

    private StandInServer(int port) throws IOException {
        data = Json.cast(Json.parse(new String(Files.readAllBytes(new File(DIR, "stations.json").toPath()), StandardCharsets.UTF_8)));
        stations = new Stations(this);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the given port of 127.0.0.1, or on a free one when port is 0. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The app's URL templates pointed at the stand-in on this port, by field name (gasnow Consts
     * GAS_NOW_API_URL, RESOURCE_API_URL; adnow Consts AD_SERVICE_URL, AD_RESOURCE_URL, AD_RESOURCE_API_URL;
     * core CoreConsts CORE_API_URL; LorveRia ApiPaths.apiBaseUrl as LORVERIA_API_URL, its devicesBaseUrl being
     * that + "devices/"). Each *_URLS array is the one-entry array of the same string.
     */
    public static Map<String, String> urls(int port) {
        String base = "https://localhost:" + port;
        Map<String, String> urls = new LinkedHashMap<>();
        urls.put("GAS_NOW_API_URL", base + "/GasNow/%1$s?p=%2$s");
        urls.put("RESOURCE_API_URL", base + "/Resource.ashx?t=2&p=1&a=%1$d&l=%2$s");
        urls.put("AD_SERVICE_URL", base + "/AdNow/Service?p=%s");
        urls.put("AD_RESOURCE_URL", base + "/Resource.ashx?t=%1$d&p=1&i=%2$s&f=%3$s&l=%4$s&c=%5$s");
        urls.put("AD_RESOURCE_API_URL", base + "/AdNow/Resource/%s");
        urls.put("CORE_API_URL", base + "/Core/%1$s?p=%2$s");
        urls.put("LORVERIA_API_URL", base + "/lorveria/api/");
        return urls;
    }

    /** Points the JVM's trust store at the stand-in's keystore (call before the first HTTPS connection). */
    public static void trust() {
        System.setProperty("javax.net.ssl.trustStore", new File(DIR, "localhost.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Runs the stand-in on its own: java -cp target/server standin.StandInServer [port]. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server on https://localhost:" + s.port() + " (keystore " + DIR + "/localhost.p12)");
        urls(s.port()).forEach((k, v) -> System.out.println("  " + k + " = " + v));
        new CountDownLatch(1).await();
    }

    // ---- What a test may look at -----------------------------------------------------------------

    /** "METHOD /path" of every request served, in order. */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /** The analytics sessions received, latest version of each. */
    public synchronized List<Map<String, Object>> sessions() {
        return new ArrayList<>(sessions.values());
    }

    public synchronized List<Map<String, Object>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** A station as kept now (wire keys), or null. */
    public synchronized Map<String, Object> station(String id) {
        return stations.stations.get(id);
    }

    /** The FCM data messages the price-alert queries would have sent. */
    public synchronized List<Map<String, String>> alerts() {
        return new ArrayList<>(stations.alerts);
    }

    // ---- HTTP plumbing -----------------------------------------------------------------------------

    private SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(new File(DIR, "localhost.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** One request as the routes see it. */
    static final class Request {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        final String url; // the URL string the client formatted (XOR keys are made from it)

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), percentDecode(pair.substring(eq + 1)));
                }
            }
            body = exchange.getRequestBody().readAllBytes();
            url = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                    + (raw != null ? "?" + raw : "");
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        Object json() {
            return body.length == 0 ? null : Json.parse(text());
        }

        /** The binary header the clients send Base64-encoded in p, read little-endian. */
        Bytes p() {
            String p = query.get("p");
            if (p == null) throw new IllegalArgumentException("no p");
            return new Bytes(Base64.getDecoder().decode(p));
        }
    }

    /** Little-endian reader over the p bytes. UUIDs are 16 bytes, most significant first. */
    static final class Bytes {
        final byte[] raw;
        final ByteBuffer buffer;

        Bytes(byte[] raw) {
            this.raw = raw;
            buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        }

        int u8() { return buffer.get() & 0xff; }
        int i16() { return buffer.getShort(); }
        int u16() { return buffer.getShort() & 0xffff; }
        int i32() { return buffer.getInt(); }
        long i64() { return buffer.getLong(); }
        int remaining() { return buffer.remaining(); }

        String uuid() {
            ByteBuffer big = ByteBuffer.wrap(bytes(16));
            return new UUID(big.getLong(), big.getLong()).toString();
        }

        byte[] bytes(int n) {
            byte[] b = new byte[n];
            buffer.get(b);
            return b;
        }

        String utf8(int n) {
            return new String(bytes(n), StandardCharsets.UTF_8);
        }

        /** Length byte then UTF-8 text; null when the length is 0. */
        String alias() {
            int n = u8();
            return n == 0 ? null : utf8(n);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            requests.add(exchange.getRequestMethod() + " " + request.path);
            synchronized (this) {
                route(request);
            }
        } catch (RuntimeException e) {
            System.err.println("stand-in: " + exchange.getRequestURI() + ": " + e);
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain", false);
        } finally {
            exchange.close();
        }
    }

    private void route(Request r) throws IOException {
        String path = r.path;
        if (path.startsWith("/GasNow/")) {
            String route = path.substring("/GasNow/".length());
            if (route.equals("Configuration/")) configuration(r);
            else if (route.startsWith("ConsentConfiguration/")) consent(r, route.substring("ConsentConfiguration/".length()));
            else if (!stations.route(route, r)) send(r.exchange, 404, new byte[0], "text/plain", false);
        } else if (path.equals("/Resource.ashx")) {
            resource(r);
        } else if (path.equals("/AdNow/Service")) {
            adService(r);
        } else if (path.startsWith("/AdNow/Resource/name/")) {
            document(r, path.substring("/AdNow/Resource/name/".length()));
        } else if (path.equals("/Core/Autocomplete/")) {
            autocomplete(r);
        } else if (path.equals("/Core/PurchaseInfo")) {
            purchaseInfo(r);
        } else if (path.startsWith("/lorveria/api/devices/")) {
            cmp(r, path.substring("/lorveria/api/devices/".length()).split("/"));
        } else if (path.startsWith("/lorveria/consent/")) {
            send(r.exchange, 200, consentPage().getBytes(StandardCharsets.UTF_8), "text/html", false);
        } else {
            send(r.exchange, 404, new byte[0], "text/plain", false);
        }
    }

    static void send(HttpExchange exchange, int code, byte[] body, String type, boolean gzip) throws IOException {
        if (code == 304) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (gzip && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(body);
            }
            body = out.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void json(Request r, Object value) throws IOException {
        send(r.exchange, 200, Json.write(value).getBytes(StandardCharsets.UTF_8), "application/json", true);
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c); // '+' stays '+': Base64 text never holds a space
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- Dates: "now-20h" in the data set; wire forms yy-MM-dd HH:mm[:ss] (UTC) or epoch ms ----------

    static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yy-MM-dd HH:mm").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Turns a data-set date ("now-3d", "now+28h", "now-30m") into epoch ms; other values pass through. */
    Object relative(Object value, DateTimeFormatter format) {
        if (!(value instanceof String) || !((String) value).startsWith("now")) return value;
        String s = (String) value;
        long ms = startTime;
        if (s.length() > 3) {
            long n = Long.parseLong(s.substring(3, s.length() - 1));
            char unit = s.charAt(s.length() - 1);
            ms += n * (unit == 'd' ? 86_400_000L : unit == 'h' ? 3_600_000L : 60_000L);
        }
        return format == null ? (Object) ms : format.format(Instant.ofEpochMilli(ms));
    }

    static long parseDate(Object value, DateTimeFormatter format) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null) return 0;
        return LocalDateTime.parse((String) value, format).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    // ---- Configuration, consent ------------------------------------------------------------------

    /** p: short 14, short platform, int application/settings/faqs versions, int last message id. */
    private void configuration(Request r) throws IOException {
        Bytes p = r.p();
        p.i16();
        p.i16();
        int[] versions = {p.i32(), p.i32(), p.i32()};
        int lastMessage = p.i32();
        Map<String, Object> answer = new LinkedHashMap<>();
        String[] sections = {"application_info", "settings_info", "faqs_info"};
        for (int i = 0; i < sections.length; i++) {
            Map<String, Object> section = Json.cast(data.get(sections[i]));
            if (Json.num(section.get("version")).intValue() != versions[i]) answer.put(sections[i], section);
        }
        List<Object> messages = new ArrayList<>();
        for (Object m : Json.list(data.get("messages"))) {
            if (Json.num(Json.cast(m).get("id")).intValue() > lastMessage) messages.add(m);
        }
        if (!messages.isEmpty()) answer.put("messages", messages);
        if (answer.isEmpty()) {
            send(r.exchange, 304, null, null, false);
            return;
        }
        answer.put("frequency", data.get("frequency"));
        answer.put("date", System.currentTimeMillis());
        json(r, answer);
    }

    private void consent(Request r, String version) throws IOException {
        Map<String, Object> consent = Json.cast(data.get("consent"));
        if (version.equals(consent.get("version"))) send(r.exchange, 304, null, null, false);
        else json(r, map("vendors", consent.get("vendors"), "version", consent.get("version")));
    }

    /**
     * LorveRia's CMP. POST {device}/consent: its config as CmpConfig.fromJSON reads it (the consent page of the
     * consent data's version; asked again while the device's kept choice is for another page) with the kept
     * consents list and consent string. POST {device}/consents[/{page}]: keeps the posted choice, answered back.
     */
    private void cmp(Request r, String[] route) throws IOException {
        String page = (String) Json.cast(data.get("consent")).get("version");
        Map<String, Object> kept = cmpChoices.getOrDefault(route[0], Map.of());
        if (route.length == 2 && route[1].equals("consent")) {
            json(r, map("consent_page_id", page, "consent_page_url", "https://localhost:" + port() + "/lorveria/consent/" + page,
                    "consent_page_content", consentPage(), "should_ask_for_consent", !page.equals(kept.get("page")),
                    "min_days", 30, "min_launches", 5, "consents_list", kept.get("consents_list"),
                    "iab_consent_string", kept.get("iab_consent_string")));
        } else if (route.length >= 2 && route[1].equals("consents")) {
            Map<String, Object> body = Json.cast(r.json());
            kept = map("page", route.length > 2 ? route[2] : page, "consents_list", Json.parse((String) body.get("consents")),
                    "iab_consent_string", body.get("iabConsentString"), "final_action", body.get("finalAction"));
            cmpChoices.put(route[0], kept);
            json(r, kept);
        } else {
            send(r.exchange, 404, new byte[0], "text/plain", false);
        }
    }

    /**
     * consent.html with the arguments of its Accept and Refuse buttons (mobileInterface.onAccept / onRefuse):
     * no consent string, the consents list (each enabled vendor of the consent data by storage key, vendor
     * 435 being the SDK itself under its SDK consent key SPT_CONSENT), the page id.
     */
    private String consentPage() throws IOException {
        Map<String, Object> consent = Json.cast(data.get("consent"));
        String page = new String(Files.readAllBytes(new File(DIR, "consent.html").toPath()), StandardCharsets.UTF_8);
        for (boolean given : new boolean[]{true, false}) {
            List<Object> vendors = new ArrayList<>();
            for (Object v : Json.list(consent.get("vendors"))) {
                Map<String, Object> vendor = Json.cast(v);
                String key = Json.num(vendor.get("id")).intValue() == 435 ? "SPT_CONSENT" : ((String) vendor.get("name")).toLowerCase(Locale.ROOT);
                if (!Boolean.TRUE.equals(vendor.get("isDisabled"))) vendors.add(map("storage_key", key, "consent", given));
            }
            page = page.replace(given ? "%ACCEPT%" : "%REFUSE%", Json.write("") + ", "
                    + Json.write(Json.write(map("vendors", vendors, "purposes", List.of()))) + ", " + Json.write(consent.get("version")));
        }
        return page;
    }

    // ---- Resource.ashx: application images (t=2) and ad files (t=1) -------------------------------

    private static final Map<String, int[]> AD_SIZES = Map.of("SMALL", new int[]{320, 50}, "BIG", new int[]{300, 250},
            "BAND", new int[]{320, 100}, "SPLASH", new int[]{360, 640});

    private void resource(Request r) throws IOException {
        String t = r.query.getOrDefault("t", "");
        if (t.equals("2")) {
            int type = Integer.parseInt(r.query.get("a"));
            send(r.exchange, 200, png(96, 96, 0x3060c0 + type * 0x402810), "image/png", false);
            return;
        }
        String id = r.query.getOrDefault("i", "");
        String format = r.query.getOrDefault("f", "");
        int[] size = AD_SIZES.get(format);
        if (!t.equals("1") || size == null) {
            send(r.exchange, 404, new byte[0], "text/plain", false);
            return;
        }
        Map<String, Object> ad = null;
        for (Object o : Json.list(data.get("ads"))) {
            Map<String, Object> a = Json.cast(o);
            if (id.isEmpty() ? format.equals("SPLASH") && a.get("f").equals("SPLASH") : a.get("i").equals(id)) ad = a;
        }
        if (ad == null) {
            if (format.equals("SPLASH")) {
                // No splash (any more): an empty answer, with "remove" when the client named one.
                if (!id.isEmpty()) r.exchange.getResponseHeaders().set("remove", "1");
                send(r.exchange, 200, new byte[0], "image/png", false);
            } else {
                send(r.exchange, 404, new byte[0], "text/plain", false);
            }
            return;
        }
        if (id.isEmpty()) {
            r.exchange.getResponseHeaders().set("ad", Json.write(map("i", ad.get("i"), "l", r.query.get("l"))));
        }
        send(r.exchange, 200, png(size[0], size[1], ad.get("i").hashCode() & 0xffffff), "image/png", false);
    }

    /** A solid-colour PNG of the given size, with a darker band across the middle. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            boolean band = y > height / 3 && y < height * 2 / 3;
            for (int x = 0; x < width; x++) {
                int c = band ? (rgb >> 1) & 0x7f7f7f : rgb;
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) zipped.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(content.length).array());
        out.write(typeBytes);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** name/&lt;file&gt;/ or name/&lt;file&gt;/timestamp/&lt;yyMMddHHmmss UTC of the client's copy&gt;. */
    private void document(Request r, String rest) throws IOException {
        String[] parts = rest.split("/");
        Map<String, Object> document = Json.cast(Json.cast(data.get("documents")).get(percentDecode(parts[0])));
        if (document == null) {
            send(r.exchange, 404, new byte[0], "text/plain", false);
            return;
        }
        long date = parseDate(relative(document.get("d"), null), null);
        if (parts.length > 2 && parts[1].equals("timestamp")) {
            long copy = LocalDateTime.parse(parts[2], DateTimeFormatter.ofPattern("yyMMddHHmmss")).toInstant(ZoneOffset.UTC).toEpochMilli();
            if (copy >= date) {
                send(r.exchange, 304, null, null, false);
                return;
            }
        }
        send(r.exchange, 200, ((String) document.get("text")).getBytes(StandardCharsets.UTF_8), "text/html", true);
    }

    // ---- adnow service: sessions (p kind 100) and feedback (p kind 101) ----------------------------

    private void adService(Request r) throws IOException {
        Bytes p = r.p();
        int kind = p.i16();
        if (kind == 100) sessions(r, p);
        else if (kind == 101) feedback(r, p);
        else send(r.exchange, 400, new byte[0], "text/plain", false);
    }

    /**
     * p: short 100, short 3, long ticks, identifier(16), byte n + version text, then optionally short
     * platform, byte small ads, byte big ads, language and a 2-letter country. Body: the sessions.
     * Status bits: 1 sessions stored, 2 account (new id for a temporary one), 4 device (idem), 8 info.
     */
    private void sessions(Request r, Bytes p) throws IOException {
        p.i16();
        p.i64();
        p.uuid();
        p.utf8(p.u8());
        boolean small = false, big = false;
        String language = null;
        if (p.remaining() >= 4) {
            p.i16();
            small = p.u8() != 0;
            big = p.u8() != 0;
            int rest = p.remaining();
            language = p.utf8(rest >= 4 ? rest - 2 : rest);
        }
        int status = 0x01 | 0x08;
        String accountId = null, deviceId = null;
        Map<String, Object> account = null;
        for (Object o : Json.list(r.json())) {
            Map<String, Object> session = Json.cast(o);
            sessions.put(String.valueOf(session.get("i")), session);
            Map<String, Object> a = Json.cast(session.get("a"));
            if (a != null && a.get("i") != null) {
                String id = (String) a.get("i");
                if (Boolean.TRUE.equals(a.get("t"))) {
                    // The temporary account becomes permanent under a new id, keeping what it already had (alias).
                    Map<String, Object> held = accounts.remove(id);
                    id = assignedIds.computeIfAbsent(id, k -> UUID.randomUUID().toString());
                    if (held != null) accounts.putIfAbsent(id, held);
                    status |= 0x02;
                    accountId = id;
                }
                account = account(id);
                if (a.get("e") != null) account.put("email", a.get("e"));
            }
            Map<String, Object> d = Json.cast(session.get("d"));
            if (d != null && Boolean.TRUE.equals(d.get("t")) && d.get("i") != null) {
                deviceId = assignedIds.computeIfAbsent((String) d.get("i"), k -> UUID.randomUUID().toString());
                status |= 0x04;
            }
            Map<String, Object> logInfo = Json.cast(session.get("li"));
            Map<String, Object> purchase = logInfo == null ? null : Json.cast(logInfo.get("da"));
            if (purchase != null) {
                Object token = purchase.containsKey("token") ? purchase.get("token") : purchase.get("t");
                Object owner = purchase.containsKey("obfuscatedAccountId") ? purchase.get("obfuscatedAccountId") : purchase.get("oa");
                if (token != null && owner != null) purchases.put(token.toString(), owner.toString());
            }
        }
        Map<String, Object> answer = map("s", status, "a", accountId, "d", deviceId,
                "i", map("d", System.currentTimeMillis()));
        if (accountId != null) answer.putAll(map("al", account.get("alias"), "e", account.get("email")));
        if (small) answer.put("sa", ads("SMALL", language));
        if (big) {
            answer.put("ba", ads("BIG", language));
            answer.put("bd", ads("BAND", language));
        }
        json(r, answer);
    }

    private List<Object> ads(String format, String language) {
        List<Object> ads = new ArrayList<>();
        for (Object o : Json.list(data.get("ads"))) {
            Map<String, Object> ad = Json.cast(o);
            if (ad.get("f").equals(format)) ads.add(map("i", ad.get("i"), "l", language));
        }
        return ads;
    }

    /** p: short 101, short 2, identifier(16), version text. Body: e, m, a{i}, d{i}, la, lo, cc. */
    private void feedback(Request r, Bytes p) throws IOException {
        p.i16();
        String identifier = p.uuid();
        Map<String, Object> body = Json.cast(r.json());
        Object message = body == null ? null : body.get("m");
        if (message == null || message.toString().isBlank()) {
            json(r, map("s", "Empty message"));
            return;
        }
        body.put("identifier", identifier);
        body.put("version", p.utf8(p.remaining()));
        feedback.add(body);
        json(r, map("s", "OK"));
    }

    // ---- Core API: place search, purchase info -----------------------------------------------------

    /** p: long ts, byte 11, platform, application type, account(16), language. Body: "text". */
    private void autocomplete(Request r) throws IOException {
        String text = fold(String.valueOf(r.json()));
        List<Object> found = new ArrayList<>();
        List<Object> places = Json.list(data.get("places"));
        for (int i = 0; i < places.size() && found.size() < 5; i++) {
            Map<String, Object> place = Json.cast(places.get(i));
            boolean all = true;
            for (String word : text.split("\\s+")) all &= fold((String) place.get("p")).contains(word);
            if (all) found.add(map("p", place.get("p"), "l", place.get("l"), "i", "place-" + (i + 1)));
        }
        json(r, found);
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /** PurchaseInfo?p=&lt;product id&gt;&amp;t=&lt;purchase token&gt;: the account a session reported for that token. */
    private void purchaseInfo(Request r) throws IOException {
        String owner = purchases.get(r.query.get("t"));
        if (owner != null) json(r, map("status", "OK", "obfuscatedAccountId", owner));
        else json(r, map("status", "NotFound", "description", "No purchase is known for this token."));
    }

    // ---- Accounts (aliases are kept here, the alias routes are in Stations) ----------------------

    Map<String, Object> account(String id) {
        return accounts.computeIfAbsent(id, k -> new LinkedHashMap<>());
    }

    /** The account other than this one that holds the alias (case and accents ignored), or null. */
    String aliasOwner(String alias, String except) {
        for (Map.Entry<String, Map<String, Object>> e : accounts.entrySet()) {
            Object held = e.getValue().get("alias");
            if (held != null && !e.getKey().equals(except) && fold(held.toString()).equals(fold(alias))) return e.getKey();
        }
        return null;
    }
}
