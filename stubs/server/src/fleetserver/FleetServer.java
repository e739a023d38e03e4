// Replacement server (stubs/server): serves every outside API the app calls, from in-memory state
// seeded by data.json. JDK only (com.sun.net.httpserver). HTTP on 80, HTTPS on 443 (keystore
// target/server/keystore.jks, password changeit), and the TCP position receiver of the tracking
// service. Requests are routed by path (the hosts' paths do not collide), so every host name of
// stubs/hosts points at the same listeners.
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in, in memory, for every outside service the app calls. start() parses the data file into
 * the shared state map and seed() turns relative days and minutes into real times. Each HTTP or
 * HTTPS exchange then goes to handle(), which parses it into a Req and lets route() pick the first
 * matching entry of ROUTES. Handlers read and change the state records in place, so a created job
 * or a moved vehicle shows in later answers. Routing, every handler and the test accessors share
 * the class lock, so requests run one at a time against the state.
 */
@SuppressWarnings("unchecked")
public final class FleetServer {

    /**
     * These four are replaced on each start() and nulled by stop(); https stays null when no
     * keystore file is found.
     */
    private static HttpServer http;
    private static HttpsServer https;
    private static ServerSocket tcp;
    private static ExecutorService pool;
    /**
     * The parsed data file: each top-level key holds a list of records (or groups), and handlers
     * add, change and remove records here directly.
     */
    private static Map<String, Object> state;
    /**
     * Session id to the user record itself, the same object that sits in state, so logout can drop
     * sessions by identity.
     */
    private static final Map<String, Map<String, Object>> sessions = new HashMap<>();
    /**
     * Every non-blank line read on the TCP port, valid or not, in arrival order.
     */
    private static final List<String> received = new ArrayList<>();
    private static final List<String> requests = new ArrayList<>();
    /**
     * The day that the "_Day" offsets of the data file count from; seed() sets it.
     */
    private static LocalDate today;

    /**
     * Has no zone field; utc() feeds it UTC times, so the text carries no offset and the reader
     * must take it as UTC.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Day-month-year, the form of the job list's filter dates and of the APSG feed's date.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

    private FleetServer() {}

    /** Args: [dataFile] [keystore]. Ports: -Dfleet.httpPort (80), -Dfleet.httpsPort (443), -Dfleet.tcpPort (30175). */
    public static void main(String[] args) throws Exception {
        // A command-line argument wins over the system property, which wins over the default path.
        String data = args.length > 0 ? args[0] : System.getProperty("fleet.data", "stubs/server/data.json");
        String ks = args.length > 1 ? args[1] : System.getProperty("fleet.keystore", "target/server/keystore.jks");
        start(data, ks);
        System.out.println("fleet server: http " + http.getAddress().getPort()
                + (https != null ? ", https " + https.getAddress().getPort() : "") + ", tcp " + tcp.getLocalPort());
    }

    /** Loads the data file and starts all listeners; returns when they accept connections. */
    public static synchronized void start(String dataFile, String keystore) throws Exception {
        // A second start first stops the running listeners, so their ports are free before they
        // are bound again.
        if (http != null) stop();
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        synchronized (FleetServer.class) {
            // The whole state is replaced; sessions are cleared too, since they point at user
            // records of the old state.
            state = (Map<String, Object>) Json.parse(text);
            sessions.clear();
            received.clear();
            requests.clear();
            // Must run after the parse and before any listener starts, so no request sees raw
            // relative times.
            seed();
        }
        // One pool serves HTTP, HTTPS, the TCP accept loop and each TCP client; its threads are
        // daemons, so they do not by themselves keep the JVM alive.
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "fleet-server"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress(Integer.getInteger("fleet.httpPort", 80)), 50);
        // A single context for "/" takes every path; the real dispatch happens in route().
        http.createContext("/", FleetServer::handle);
        http.setExecutor(pool);
        http.start();
        // HTTPS runs only when the keystore file exists; otherwise the server carries on over HTTP
        // and TCP alone.
        if (keystore != null && new File(keystore).isFile()) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null trust managers and random source mean the JDK defaults; no client certificate
            // is asked for.
            ssl.init(kmf.getKeyManagers(), null, null);
            // Robolectric puts Conscrypt first among the JVM's providers, on which the JDK's TLS classes fail to
            // initialise (binary EC curves): initialise them once on the JDK's own providers.
            java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
            if (conscrypt != null) java.security.Security.removeProvider("Conscrypt");
            // The provider goes back to the first position in the finally block, so it is restored
            // even when the engine fails to build.
            try { ssl.createSSLEngine(); } finally { if (conscrypt != null) java.security.Security.insertProviderAt(conscrypt, 1); }
            https = HttpsServer.create(new InetSocketAddress(Integer.getInteger("fleet.httpsPort", 443)), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", FleetServer::handle);
            https.setExecutor(pool);
            https.start();
        } else {
            System.err.println("fleet server: no keystore at " + keystore + ", https is off");
        }
        // Created unbound so that address reuse is set before bind, which lets a quick restart
        // rebind a port still held by closing connections.
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(Integer.getInteger("fleet.tcpPort", 30175)));
        // The loop watches the socket it was started with, not the field, which a later start()
        // replaces.
        final ServerSocket listener = tcp;
        pool.execute(() -> {
            while (!listener.isClosed()) {
                try {
                    // Each accepted client gets its own pool thread, so one slow client does not
                    // hold up the next accept.
                    Socket s = listener.accept();
                    pool.execute(() -> tcpClient(s));
                } catch (IOException e) {
                    // accept() throws once stop() closes the socket, and that ends the loop.
                    return;
                }
            }
        });
    }

    public static synchronized void stop() {
        // A delay of zero closes open exchanges without waiting for them to finish.
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        try { if (tcp != null) tcp.close(); } catch (IOException ignored) { }
        // shutdownNow interrupts running tasks; the fields are then nulled so start() sees that
        // nothing is running.
        if (pool != null) pool.shutdownNow();
        http = null; https = null; tcp = null; pool = null;
    }

    // ---- state access for tests (copies, taken under the lock) ----

    /** Position lines received on the TCP port, in order. */
    public static synchronized List<String> receivedLines() { return new ArrayList<>(received); }

    /** Every HTTP request seen: "METHOD path?query". */
    public static synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** A deep copy of a top-level collection of the state, e.g. "jobs", "pois", "vehicles". */
    public static synchronized Object state(String key) { return Json.parse(writeAll(state.get(key))); }

    // ---- seeding: relative days and times become real dates ----

    private static void seed() {
        // today and now are read once, so every record is offset from the same instant.
        today = LocalDate.now();
        long now = System.currentTimeMillis();
        // Each job's "_Day" offset and local "HH:mm" "_Time" become "_When" (epoch ms) and the UTC
        // text JobScheduledTime; "_Day" -1 with "08:30" gives yesterday 08:30 local time.
        for (Map<String, Object> j : list("jobs")) setJobTime(j, today.plusDays(lng(j, "_Day")), str(j, "_Time"));
        for (Map<String, Object> v : list("vehicles")) {
            // "_MinutesAgo" 5 puts the last fix 300000 ms before now; "_Pos" 0 starts each vehicle
            // at the first point of its route.
            v.put("_Fix", now - lng(v, "_MinutesAgo") * 60000L);
            v.put("_Pos", 0L);
            // A vehicle with no "Events" gets a throwaway empty list, so nothing is written back
            // for it.
            for (Map<String, Object> e : (List<Map<String, Object>>) v.getOrDefault("Events", new ArrayList<>()))
                e.put("_At", now - lng(e, "_MinutesAgo") * 60000L);
        }
        // Start and end of a trip fall on the same offset day, each at its own local time.
        for (Map<String, Object> t : list("trips")) {
            LocalDate d = today.plusDays(lng(t, "_Day"));
            t.put("_StartMs", millis(d, str(t, "_Start")));
            t.put("_EndMs", millis(d, str(t, "_End")));
        }
        // Incidents and cameras are lists of groups, and every group must hold an "Items" list or
        // seeding fails.
        for (String k : new String[]{"incidents", "cameras"})
            for (Map<String, Object> g : list(k))
                for (Map<String, Object> it : (List<Map<String, Object>>) g.get("Items"))
                    it.put("_At", now - lng(it, "_MinutesAgo") * 60000L);
    }

    private static long millis(LocalDate d, String hhmm) {
        // LocalTime.parse takes "HH:mm" as well as "HH:mm:ss"; the time is read in the server's
        // default zone.
        return d.atTime(LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static void setJobTime(Map<String, Object> j, LocalDate d, String hhmm) {
        long ms = millis(d, hhmm);
        j.put("_When", ms);
        j.put("JobScheduledTime", utc(ms));
    }

    /**
     * In a +02:00 zone a local 08:30 comes out as "…T06:30:00".
     */
    private static String utc(long ms) { return ISO.format(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC)); }

    private static String local(long ms, DateTimeFormatter f) { return f.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())); }

    // ---- HTTP plumbing ----

    private static final class Req {
        /**
         * host is the Host header without its port and lowercased; q holds query and form fields
         * with lowercased keys.
         */
        String method, path, host, body;
        Map<String, String> q = new HashMap<>();
        Map<String, Object> user;

        /**
         * Keys are lowercased on both sides, so "appId" and "appid" find the same field; a missing
         * field reads as "".
         */
        String s(String k) { String v = q.get(k.toLowerCase()); return v == null ? "" : v; }
        /**
         * Parsed as a double and truncated, so "3.0" gives 3 and "2.9" gives 2; a missing or
         * malformed value gives 0, which handlers treat as "no id".
         */
        int i(String k) { try { return (int) Double.parseDouble(s(k).trim()); } catch (NumberFormatException e) { return 0; } }
        double d(String k) { try { return Double.parseDouble(s(k).trim()); } catch (NumberFormatException e) { return 0; } }
        /** The geofence search text, which the app encodes before the client encodes it again: decode once more. */
        String twice(String k) {
            String v = s(k);
            // Decodes again only while the text still looks encoded: "a%20b" becomes "a b"; a
            // literal '+' in the text also turns into a space, and a failed decode keeps the
            // once-decoded value.
            if (v.contains("+") || v.matches(".*%[0-9a-fA-F]{2}.*")) {
                try { v = URLDecoder.decode(v, "UTF-8"); } catch (Exception ignored) { }
            }
            return v;
        }
    }

    private static final class Resp {
        /**
         * An empty body is sent with length -1 by handle(), which the JDK server takes as no
         * response body.
         */
        final int code; final String type; final byte[] body;
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    private static Resp json(int code, Object o) { return new Resp(code, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8)); }
    private static Resp json(Object o) { return json(200, o); }
    private static Resp text(int code, String s) { return new Resp(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    /**
     * The envelope most fleet routes answer with: Status plus Data.
     */
    private static Resp ok(Object data) { return json(200, obj("Status", "OK", "Data", data)); }

    private static void handle(HttpExchange ex) throws IOException {
        Resp res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            // The raw path keeps its percent escapes, and the route patterns are matched against
            // that raw form.
            r.path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The query is read first and a form body after it, so a body field overwrites a query
            // field of the same name.
            params(r.q, ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) params(r.q, r.body);
            String sid = ex.getRequestHeaders().getFirst("sessionid");
            synchronized (FleetServer.class) {
                // Logged before routing, so refused and unknown requests are listed too.
                requests.add(r.method + " " + r.host + r.path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
                // No header or an unknown id both leave user null, which session routes then
                // refuse.
                r.user = sid == null ? null : sessions.get(sid);
                res = route(r);
            }
        } catch (Exception e) {
            // Any exception from parsing or a handler becomes a 500 whose plain-text body is the
            // exception text.
            e.printStackTrace();
            res = text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
    }

    /**
     * "a=1&b" gives a="1" and b=""; URLDecoder turns '+' into a space, a later duplicate key
     * overwrites an earlier one, and a bad escape throws up to handle(), which answers 500.
     */
    private static void params(Map<String, String> into, String raw) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8").toLowerCase(), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static final class Route {
        /**
         * method may list several verbs separated by commas, as in "GET,POST".
         */
        final String method; final Pattern path; final boolean session; final Function<Object[], Resp> fn;
        Route(String method, String regex, boolean session, Function<Object[], Resp> fn) {
            // Case-insensitive and tied only to the end of the path, with an optional trailing
            // slash; route() uses find(), so any prefix is allowed: "/api/Vehicle/GetVehicles/"
            // matches "/Vehicle/GetVehicles".
            this.method = method; this.path = Pattern.compile("(?i)" + regex + "/?$"); this.session = session; this.fn = fn;
        }
    }

    /**
     * Order matters: route() takes the first entry whose path and method both fit.
     */
    private static final List<Route> ROUTES = new ArrayList<>();

    private static void on(String method, String regex, boolean session, Function<Object[], Resp> fn) {
        ROUTES.add(new Route(method, regex, session, fn));
    }

    /** a[0] = Req, a[1] = Matcher. */
    private static Req rq(Object[] a) { return (Req) a[0]; }
    /**
     * Capture group n of the path pattern, such as the numeric id in "/dispatch/(\\d+)".
     */
    private static String g(Object[] a, int n) { return ((Matcher) a[1]).group(n); }

    static {
        // sign-in (Oauth, root Constants.SIGN_IN_SERVER)
        on("GET", "/signin/servers", false, a -> ok(list("servers")));
        // Sign-in and sign-out need no session; they read UserName, ServerId and Password from the
        // query or form.
        on("POST", "/signin/login", false, a -> login(rq(a)));
        on("POST", "/signin/logout", false, a -> logout(rq(a)));
        // fleet API (Constants.GPS_GATE_SERVER)
        on("GET", "/Vehicle/GetVehicles", true, a -> getVehicles(rq(a)));
        on("GET", "/Vehicle/GetUpdates", true, a -> getUpdates(rq(a)));
        on("POST", "/Vehicle/CloseEvent", true, a -> closeEvent(rq(a)));
        on("GET", "/vehiclesummary/getsummary", true, a -> summary(rq(a)));
        on("GET", "/dispatch", true, a -> jobList(rq(a)));
        on("POST", "/dispatch/createjob", true, a -> createJob(rq(a)));
        // The id group is parsed as an int, so a number too big for int throws and comes back as a
        // 500.
        on("PUT", "/dispatch/(\\d+)", true, a -> updateJob(rq(a), Integer.parseInt(g(a, 1))));
        on("GET", "/PointOfInterest/All", true, a -> poiList(rq(a)));
        // Categories carry "ApplicationID" with capital ID, unlike jobs and vehicles, and are
        // matched against the appId parameter.
        on("GET", "/PoiCategory/All", true, a -> ok(filter(list("poiCategories"), c -> lng(c, "ApplicationID") == rq(a).i("appId"))));
        on("POST", "/pointofinterest", true, a -> savePoi(rq(a), null));
        on("PUT", "/pointofinterest/(\\d+)", true, a -> savePoi(rq(a), Integer.parseInt(g(a, 1))));
        on("DELETE", "/pointofinterest/(\\d+)", true, a -> deletePoi(rq(a), Integer.parseInt(g(a, 1))));
        on("GET", "/Geofence/all", true, a -> geofences(rq(a)));
        // GetTrips comes through APIRetrieval_ (RestTemplate), which sends its GET with a request entity: POST is accepted too.
        on("GET,POST", "/track/GetTrips", true, a -> trips(rq(a)));
        on("POST", "/track/GetTrackDataBatch", true, a -> trackData(rq(a)));
        on("GET", "/camera/GetForUser", true, a -> videos(rq(a)));
        on("POST", "/camera/ToggleStreaming", true, a -> toggleStreaming(rq(a)));
        // traffic API (APPS_BUS_SERVER, maps.traffic-service.example, maps.fleet.example): bare arrays
        on("GET", "/traffic/incidents", false, a -> json(groups("incidents")));
        on("GET", "/traffic/trafficcameras", false, a -> json(groups("cameras")));
        on("GET", "/traffic/tollgates", false, a -> json(list("tolls")));
        on("GET", "/rates/(\\d+)", false, a -> rates(Integer.parseInt(g(a, 1))));
        // Any name matching the pattern gets a generated picture; no image files are read.
        on("GET", "/images/([\\w-]+)\\.(png|jpg)", false, a -> image(g(a, 1)));
        // The playlist names a single ten-second segment "<name>-0.ts".
        on("GET", "/stream/([\\w-]+)\\.m3u8", false, a -> new Resp(200, "application/vnd.apple.mpegurl",
                ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + g(a, 1) + "-0.ts\n").getBytes(StandardCharsets.UTF_8)));
        // APSG feed (api.fleetfeed.example)
        on("GET,POST", "/ApsgFeed/GetCurrent", false, a -> apsgCurrent());
        on("GET,POST", "/ApsgFeed/GetHourly", false, a -> apsgHourly(rq(a)));
        // upload website of the GPS tracking settings (R.string.default_upload_website)
        on("GET,POST", "/gpstracker/update", false, a -> trackerUpdate(rq(a)));
        // geocoding (https maps.geoservice.example)
        on("GET", "/Places/SearchPlace", false, a -> searchPlace(rq(a)));
        on("GET", "/Places/ReverseGeocode", false, a -> reverseGeocode(rq(a)));
        // for tests and people: what the server holds and received
        on("GET", "/_server/received", false, a -> json(received));
        on("GET", "/_server/requests", false, a -> json(requests));
        on("GET", "/_server/state/(\\w+)", false, a -> json(state.get(g(a, 1))));
    }

    private static Resp route(Req r) {
        // pathKnown tells a wrong verb from an unknown path: DELETE "/Vehicle/GetVehicles" gives
        // 405, while "/nothing" gives 404.
        boolean pathKnown = false;
        for (Route rt : ROUTES) {
            Matcher m = rt.path.matcher(r.path);
            if (!m.find()) continue;
            pathKnown = true;
            if (!Arrays.asList(rt.method.split(",")).contains(r.method)) continue;
            // 200 with a bad Status: the client hands back null, which the POI list turns into its login prompt.
            if (rt.session && r.user == null) return json(obj("Status", "UNAUTHORIZED", "Data", null));
            // Handlers receive the Req and the Matcher packed in one array, which rq() and g()
            // unpack.
            return rt.fn.apply(new Object[]{r, m});
        }
        return pathKnown ? text(405, "method not allowed") : text(404, "not found: " + r.path);
    }

    // ---- sign-in ----

    private static Map<String, Object> user(Req r) {
        // The user name matches in any case, the password only exactly, and ServerId must equal
        // the record's "_ServerId"; the first fitting record wins.
        for (Map<String, Object> u : list("users"))
            if (str(u, "UserName").equalsIgnoreCase(r.s("UserName")) && lng(u, "_ServerId") == r.i("ServerId")
                    && str(u, "_Password").equals(r.s("Password"))) return u;
        return null;
    }

    private static Resp login(Req r) {
        Map<String, Object> u = user(r);
        // Data with an empty SessionId: the main screen reads Data before Status.
        if (u == null) return json(obj("Status", "UNAUTHORIZED", "Data", obj("SessionId", "")));
        // A 32-character hex id from a random UUID; each login makes a new session, so one user
        // may hold several at once.
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u);
        // The latest login's registration and device ids overwrite the earlier ones on the shared
        // user record.
        u.put("_RegistrationId", r.s("RegistrationId"));
        u.put("_DeviceId", r.s("DeviceId"));
        List<Map<String, Object>> apps = (List<Map<String, Object>>) u.get("UserApps");
        long asked = r.i("ApplicationId");
        // The asked application when the user has it, else the user's first one, else 0: asking
        // for 7 with apps 3 and 5 gives 3.
        final long appId = apps.stream().anyMatch(x -> lng(x, "ApplicationId") == asked) ? asked
                : apps.isEmpty() ? 0 : lng(apps.get(0), "ApplicationId");
        // Only the views of the chosen application go back with the session.
        List<Map<String, Object>> views = filter((List<Map<String, Object>>) u.get("UserViews"), v -> lng(v, "_AppId") == appId);
        return ok(obj("SessionId", sid, "UserId", u.get("UserId"), "UserName", u.get("UserName"), "IsAdmin", u.get("IsAdmin"),
                "IsImmobilizerAllowed", u.get("IsImmobilizerAllowed"), "UserApps", apps, "UserViews", views));
    }

    private static Resp logout(Req r) {
        // Signing out needs no password (the app signs out after a refused re-login): a known user suffices.
        Map<String, Object> u = list("users").stream().filter(x -> str(x, "UserName").equalsIgnoreCase(r.s("UserName"))
                && lng(x, "_ServerId") == r.i("ServerId")).findFirst().orElse(null);
        if (u == null) return json(obj("Status", "UNAUTHORIZED"));
        // Compared by identity, so every session pointing at this user record goes, and no other
        // user's.
        sessions.values().removeIf(x -> x == u);
        return json(obj("Status", "OK"));
    }

    // ---- vehicles ----

    private static List<Map<String, Object>> appVehicles(int appId) {
        // A missing appId reads as 0, so only vehicles whose "_AppId" is 0 or absent match.
        return filter(list("vehicles"), v -> lng(v, "_AppId") == appId);
    }

    private static Map<String, Object> vehicleOut(Map<String, Object> v, double lat, double lon) {
        // Output goes into a copy so the added fields never land in state; Messages and Events are
        // replaced with fresh copies as well.
        Map<String, Object> o = new LinkedHashMap<>(v);
        long fix = lng(v, "_Fix");
        double speed = num(v, "GroundSpeed");
        // GroundSpeed is taken as metres per second: 10 gives "36 km/h".
        o.put("GroundSpeedText", Math.round(speed * 3.6) + " km/h");
        // Metres from the caller's latitude and longitude; a vehicle without a position gets 0.0.
        o.put("Distance", v.get("Latitude") == null ? 0.0 : dist(lat, lon, num(v, "Latitude"), num(v, "Longitude")));
        // All three timestamps are the last fix time, which getUpdates refreshes whenever the
        // vehicle moves.
        o.put("Timestamp", utc(fix));
        o.put("ConnectionTimestamp", utc(fix));
        o.put("TrackPointTimestamp", utc(fix));
        o.put("TimeAgo", ago(fix));
        List<Map<String, Object>> msgs = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) v.getOrDefault("Messages", new ArrayList<>())) {
            Map<String, Object> mo = new LinkedHashMap<>(m);
            // A "Speed" message shows the same rounded km/h as GroundSpeedText rather than its
            // stored value.
            if (str(m, "MessageName").equalsIgnoreCase("Speed")) mo.put("Value", String.valueOf(Math.round(speed * 3.6)));
            // Value 36 with "_Unit" "km/h" gives "36 km/h"; without "_Unit" the bare value is
            // shown.
            mo.put("MessageWithUnit", mo.get("Value") + (m.containsKey("_Unit") ? " " + m.get("_Unit") : ""));
            mo.put("TimeStamp", utc(fix));
            msgs.add(mo);
        }
        o.put("Messages", msgs);
        List<Map<String, Object>> evs = new ArrayList<>();
        for (Map<String, Object> e : (List<Map<String, Object>>) v.getOrDefault("Events", new ArrayList<>())) {
            Map<String, Object> eo = new LinkedHashMap<>(e);
            eo.put("Timestamp", utc(lng(e, "_At")));
            evs.add(eo);
        }
        o.put("Events", evs);
        return o;
    }

    private static String ago(long ms) {
        // Whole minutes, rounded down: 59 gives "59 min ago", 60 gives "1 hours ago", 1440 gives
        // "1 days ago"; a time in the future gives "just now".
        long min = (System.currentTimeMillis() - ms) / 60000;
        if (min < 1) return "just now";
        if (min < 60) return min + " min ago";
        if (min < 1440) return (min / 60) + " hours ago";
        return (min / 1440) + " days ago";
    }

    /**
     * Filters by app, by view (when viewId > 0), by listed vehicle ids and by a search in name and
     * user name, then sorts and pages the result.
     */
    private static Resp getVehicles(Req r) {
        String query = r.s("query").toLowerCase();
        Set<String> ids = idSet(r.s("vehicleIds"));
        int view = r.i("viewId");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : appVehicles(r.i("appId"))) {
            if (view > 0 && !((List<Object>) v.getOrDefault("_Views", new ArrayList<>())).contains((long) view)) continue;
            if (!ids.isEmpty() && !ids.contains(String.valueOf(v.get("UserId")))) continue;
            if (!query.isEmpty() && !(str(v, "Name") + " " + str(v, "UserName")).toLowerCase().contains(query)) continue;
            out.add(vehicleOut(v, r.d("latitude"), r.d("longitude")));
        }
        int col = r.i("sortcol");
        // sortcol 2 sorts by Distance, 3 by OnlineStatus and anything else by Name; sOrder 1
        // reverses the order.
        sort(out, col == 2 ? "Distance" : col == 3 ? "OnlineStatus" : "Name", r.i("sOrder"));
        return ok(page(out, r.i("offset"), r.i("pageSize")));
    }

    /** Answers the latest state of the asked vehicles; each moving vehicle drives one step along its route per poll. */
    private static Resp getUpdates(Req r) {
        // Unlike getVehicles, an empty vehicleIds list answers nothing, since only listed vehicles
        // are returned.
        Set<String> ids = idSet(r.s("vehicleIds"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : appVehicles(r.i("appId"))) {
            if (!ids.contains(String.valueOf(v.get("UserId")))) continue;
            List<List<Object>> route = (List<List<Object>>) v.get("_Route");
            // Only a moving vehicle with at least two route points moves; others are answered
            // unchanged with their old fix time.
            if (route != null && route.size() > 1 && num(v, "GroundSpeed") > 0) {
                // Each poll goes one point on and wraps: with three points "_Pos" runs 0, 1, 2, 0,
                // so the first poll after seeding lands on point 1.
                int i = (int) ((lng(v, "_Pos") + 1) % route.size());
                List<Object> p = route.get(i), nx = route.get((i + 1) % route.size());
                v.put("_Pos", (long) i);
                v.put("Latitude", ((Number) p.get(0)).doubleValue());
                v.put("Longitude", ((Number) p.get(1)).doubleValue());
                // The heading points at the following route point, the first one after the last,
                // rounded to whole degrees.
                v.put("Heading", (double) Math.round(bearing(((Number) p.get(0)).doubleValue(), ((Number) p.get(1)).doubleValue(),
                        ((Number) nx.get(0)).doubleValue(), ((Number) nx.get(1)).doubleValue())));
                // A route point may carry an address as its third element.
                if (p.size() > 2) v.put("CurrentLocationAddress", p.get(2));
                // The fix moves to now, so a moving vehicle always shows "just now".
                v.put("_Fix", System.currentTimeMillis());
            }
            out.add(vehicleOut(v, r.d("latitude"), r.d("longitude")));
        }
        return ok(out);
    }

    private static Resp closeEvent(Req r) {
        long id = r.i("eventId");
        for (Map<String, Object> v : appVehicles(r.i("appId"))) {
            List<Map<String, Object>> evs = (List<Map<String, Object>>) v.getOrDefault("Events", new ArrayList<>());
            for (Map<String, Object> e : evs)
                if (lng(e, "EventId") == id) {
                    // Returning right after the removal ends the loop over the list, so it is not
                    // read on after being changed.
                    evs.remove(e);
                    Map<String, Object> closed = new LinkedHashMap<>(e);
                    closed.put("VehicleId", v.get("UserId"));
                    closed.put("ClosedBy", (long) r.i("userId"));
                    // The closed event is archived with its vehicle and the closing user id in
                    // "closedEvents", which list() creates on first use.
                    list("closedEvents").add(closed);
                    return ok(true);
                }
        }
        // An event id not found in any vehicle of the app gives a 404 carrying a NOT_FOUND status.
        return json(404, obj("Status", "NOT_FOUND", "Data", false));
    }

    /**
     * Puts every vehicle of the app into three pairs of groups: engine on/off, online/offline and
     * moving/still.
     */
    private static Resp summary(Req r) {
        List<Map<String, Object>> vs = appVehicles(r.i("appid"));
        List<Object> on = new ArrayList<>(), off = new ArrayList<>(), online = new ArrayList<>(), offline = new ArrayList<>(),
                moving = new ArrayList<>(), still = new ArrayList<>();
        for (Map<String, Object> v : vs) {
            Object id = v.get("UserId");
            boolean engine = false;
            // The last message named "engine" or "ignition" in any case decides; its value must be
            // "true" in any case, and a vehicle with neither counts as off.
            for (Map<String, Object> m : (List<Map<String, Object>>) v.getOrDefault("Messages", new ArrayList<>()))
                if (str(m, "MessageName").matches("(?i)engine|ignition")) engine = "true".equalsIgnoreCase(str(m, "Value"));
            (engine ? on : off).add(id);
            // OnlineStatus 2 or 3 counts as online, any other value as offline.
            long os = lng(v, "OnlineStatus");
            (os == 2 || os == 3 ? online : offline).add(id);
            (num(v, "GroundSpeed") > 0 ? moving : still).add(id);
        }
        int n = vs.size();
        return ok(obj("Total", (long) n,
                "EngineSummary", obj("EngineOn", slice(on, n), "EngineOff", slice(off, n)),
                "OnlineSummary", obj("Online", slice(online, n), "Offline", slice(offline, n)),
                "MovingSummary", obj("Moving", slice(moving, n), "NotMoving", slice(still, n))));
    }

    private static Map<String, Object> slice(List<Object> ids, int total) {
        StringBuilder b = new StringBuilder();
        // Ids are joined with commas in vehicle order, as "12,15".
        for (Object id : ids) b.append(b.length() == 0 ? "" : ",").append(id);
        // The share is rounded to two decimals: 1 of 3 gives round(3333.33) = 3333, so 33.33; an
        // app with no vehicles gives 0.0.
        return obj("Value", (long) ids.size(), "VehicleIds", b.toString(),
                "Percent", total == 0 ? 0.0 : Math.round(10000.0 * ids.size() / total) / 100.0);
    }

    // ---- jobs ----

    private static Resp jobList(Req r) {
        // A userId of 0 or none lists every worker's jobs; jobStateId may list several states
        // separated by commas.
        int app = r.i("appId"), user = r.i("userId");
        Set<String> states = idSet(r.s("jobStateId"));
        String query = r.s("query").toLowerCase();
        LocalDate from = date(r.s("filterDate")), end = date(r.s("filterDateEnd"));
        boolean future = r.s("getFutureJobs").equalsIgnoreCase("true");
        // Day mode also takes the next day: the app sends the UTC date of local midnight and
        // filters by its own local day.
        LocalDate to = end != null ? end : future ? LocalDate.MAX : from == null ? null : from.plusDays(1);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> j : list("jobs")) {
            if (lng(j, "ApplicationId") != app) continue;
            if (user > 0 && lng(j, "WorkerId") != user) continue;
            if (!states.isEmpty() && !states.contains(String.valueOf(j.get("JobStateId")))) continue;
            if (!query.isEmpty() && !(str(j, "Description") + " " + str(j, "Worker") + " " + str(j, "StartLocation")).toLowerCase().contains(query)) continue;
            // The job's day is its UTC day, matching the UTC date the app sends.
            LocalDate d = Instant.ofEpochMilli(lng(j, "_When")).atZone(ZoneOffset.UTC).toLocalDate();
            if (from != null && (d.isBefore(from) || d.isAfter(to))) continue;
            Map<String, Object> o = new LinkedHashMap<>(j);
            o.put("Distance", j.get("StartLocationLatitude") == null ? 0.0
                    : dist(r.d("latitude"), r.d("longitude"), num(j, "StartLocationLatitude"), num(j, "StartLocationLongitude")));
            out.add(o);
        }
        int col = r.i("sortCol");
        // A missing sortCol reads as 0 and so sorts by time; 4 sorts by JobOrder, 2 by Distance
        // and anything else by id.
        sort(out, col == 4 ? "JobOrder" : col == 2 ? "Distance" : col == 0 ? "_When" : "DispatchJobId", r.i("sOrder"));
        return ok(page(out, r.i("offset"), r.i("pageSize")));
    }

    private static LocalDate date(String dmy) {
        // An empty or malformed date gives null, which callers read as "no date".
        try { return LocalDate.parse(dmy.trim(), DMY); } catch (Exception e) { return null; }
    }

    private static Resp updateJob(Req r, int id) {
        for (Map<String, Object> j : list("jobs"))
            if (lng(j, "DispatchJobId") == id && lng(j, "ApplicationId") == r.i("appId")) {
                // A missing jobStateId is stored as state 0.
                j.put("JobStateId", (long) r.i("jobStateId"));
                j.put("_UpdatedBy", (long) r.i("userId"));
                return json(obj("Status", "OK"));
            }
        return json(404, obj("Status", "NOT_FOUND"));
    }

    private static Resp createJob(Req r) {
        String when = r.s("jobScheduleDate");
        LocalDateTime t;
        // "dd-MM-yyyy HH:mm" read in the server's zone; anything else is a 400.
        try { t = LocalDateTime.parse(when.trim(), DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")); }
        catch (Exception e) { return json(400, obj("Status", "BAD_REQUEST", "Data", "jobScheduleDate " + when)); }
        long worker = r.i("workerId");
        Map<String, Object> v = null;
        // The worker must be a vehicle of the same app, compared by UserId.
        for (Map<String, Object> x : appVehicles(r.i("appId"))) if (lng(x, "UserId") == worker) v = x;
        if (v == null) return json(400, obj("Status", "BAD_REQUEST", "Data", "unknown worker " + worker));
        // The new id is one above the highest existing id (1 for the first job); the order is 1
        // plus the worker's jobs already on that local day, so two earlier jobs give JobOrder 3.
        long id = 1, ms = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), order = 1;
        LocalDate day = t.toLocalDate();
        for (Map<String, Object> j : list("jobs")) {
            id = Math.max(id, lng(j, "DispatchJobId") + 1);
            if (lng(j, "WorkerId") == worker && Instant.ofEpochMilli(lng(j, "_When")).atZone(ZoneId.systemDefault()).toLocalDate().equals(day)) order++;
        }
        String address = r.s("address");
        // autoDispatch "true" starts the job in state 1, anything else in state 9; the address and
        // coordinates serve as both start and end.
        Map<String, Object> j = obj("DispatchJobId", id, "ApplicationId", (long) r.i("appId"),
                "JobStateId", r.s("autoDispatch").equalsIgnoreCase("true") ? 1L : 9L, "WorkerId", worker, "JobOrder", order,
                "Description", r.s("description"), "Worker", v.get("Name"), "JobScheduledTime", utc(ms),
                "StartLocation", address, "EndLocation", address,
                "StartLocationLatitude", r.d("latitude"), "StartLocationLongitude", r.d("longitude"),
                "EndLocationLatitude", r.d("latitude"), "EndLocationLongitude", r.d("longitude"),
                "RouteJob", null, "LocationCustomFields", new ArrayList<>(), "CustomFields", new ArrayList<>());
        j.put("_When", ms);
        j.put("_CreatedBy", (long) r.i("userId"));
        // Added to state as is, so later lists and updates see it.
        list("jobs").add(j);
        return ok(j);
    }

    // ---- POIs and geofences ----

    private static Resp poiList(Req r) {
        String query = r.s("query").toLowerCase();
        Set<String> cats = idSet(r.s("categoryIds"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : list("pois")) {
            if (lng(p, "ApplicationID") != r.i("appId")) continue;
            if (!cats.isEmpty() && !cats.contains(String.valueOf(p.get("CategoryId")))) continue;
            if (!query.isEmpty() && !(str(p, "Name") + " " + str(p, "Description")).toLowerCase().contains(query)) continue;
            Map<String, Object> o = new LinkedHashMap<>(p);
            o.put("Distance", dist(r.d("latitude"), r.d("longitude"), num(p, "Latitude"), num(p, "Longitude")));
            out.add(o);
        }
        int col = r.i("sortCol");
        // sortCol 1 sorts by Name, 2 by Distance, anything else by PoiID.
        sort(out, col == 1 ? "Name" : col == 2 ? "Distance" : "PoiID", r.i("sOrder"));
        // With no pageSize ten per page; an explicit 0 gives the whole rest of the list.
        int size = r.s("pageSize").isEmpty() ? 10 : r.i("pageSize");
        return ok(page(out, r.i("offset"), size));
    }

    private static Resp savePoi(Req r, Integer id) {
        Map<String, Object> in;
        // A body that is not a JSON object fails the cast inside the try and becomes a 400 as
        // well.
        try { in = (Map<String, Object>) Json.parse(r.body); }
        catch (Exception e) { return json(400, obj("Status", "BAD_REQUEST", "Data", String.valueOf(e.getMessage()))); }
        Map<String, Object> p = null;
        if (id == null) {
            long next = 1;
            // A new POI gets the next free PoiID and the ApplicationID named in the body, and
            // joins state before its fields are copied into the same map.
            for (Map<String, Object> x : list("pois")) next = Math.max(next, lng(x, "PoiID") + 1);
            p = obj("ApplicationID", in.get("ApplicationID"), "PoiID", next);
            list("pois").add(p);
        } else {
            // An update finds the POI by id alone; the last record with that id wins.
            for (Map<String, Object> x : list("pois")) if (lng(x, "PoiID") == id) p = x;
            if (p == null) return json(404, obj("Status", "NOT_FOUND"));
        }
        // Only these five fields are taken from the body; any other key is ignored.
        for (String k : new String[]{"CategoryId", "Name", "Description", "Latitude", "Longitude"})
            if (in.containsKey(k)) p.put(k, in.get(k));
        if (!p.containsKey("Description")) p.put("Description", "");
        return ok(p);
    }

    private static Resp deletePoi(Req r, int id) {
        // Removes only a POI whose id and application both match; none removed gives a 404.
        boolean gone = list("pois").removeIf(p -> lng(p, "PoiID") == id && lng(p, "ApplicationID") == r.i("appId"));
        return gone ? ok(true) : json(404, obj("Status", "NOT_FOUND", "Data", false));
    }

    private static Resp geofences(Req r) {
        // The only route whose query text is decoded a second time (see Req.twice).
        String query = r.twice("query").toLowerCase();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : list("geofences")) {
            if (lng(g, "ApplicationId") != r.i("appId")) continue;
            if (!query.isEmpty() && !(str(g, "GeofenceName") + " " + str(g, "GeofenceDescription")).toLowerCase().contains(query)) continue;
            Map<String, Object> o = new LinkedHashMap<>(g);
            o.put("Distance", dist(r.d("latitude"), r.d("longitude"), num(g, "CenterLatitude"), num(g, "CenterLongitude")));
            out.add(o);
        }
        int col = r.i("sortCol");
        // sortCol 1 sorts by name, 2 by Distance, anything else by GeofenceId; with no pageSize
        // ten per page.
        sort(out, col == 1 ? "GeofenceName" : col == 2 ? "Distance" : "GeofenceId", r.i("sOrder"));
        return ok(page(out, r.i("offset"), r.s("pageSize").isEmpty() ? 10 : r.i("pageSize")));
    }

    // ---- trips and track data ----

    private static Resp trips(Req r) {
        // A missing or unreadable start or end leaves that side open.
        long from = time(r.s("startDate"), Long.MIN_VALUE), to = time(r.s("endDate"), Long.MAX_VALUE);
        List<Map<String, Object>> out = new ArrayList<>();
        // A vehicle outside the app gets an empty list rather than an error.
        if (appVehicles(r.i("appId")).stream().noneMatch(v -> lng(v, "UserId") == r.i("vehicleId"))) return ok(out);
        for (Map<String, Object> t : list("trips")) {
            if (lng(t, "_VehicleId") != r.i("vehicleId")) continue;
            long s = lng(t, "_StartMs"), e = lng(t, "_EndMs");
            // Keeps every trip that overlaps the asked span, not only those inside it.
            if (e < from || s > to) continue;
            Map<String, Object> o = new LinkedHashMap<>(t);
            o.put("StartTrackPoint", obj("Timestamp", utc(s), "TimestampText", local(s, HMS)));
            o.put("EndTrackPoint", obj("Timestamp", utc(e), "TimestampText", local(e, HMS)));
            o.put("MinTime", utc(s));
            o.put("MaxTime", utc(e));
            o.put("MinTimeText", local(s, HMS));
            o.put("MaxTimeText", local(e, HMS));
            double d = 0;
            List<List<Object>> pts = (List<List<Object>>) t.get("_Points");
            // The sum of straight-line legs between recorded points, rounded to whole metres.
            for (int i = 1; i < pts.size(); i++) d += dist(pts.get(i - 1), pts.get(i));
            o.put("Distance", Math.round(d) * 1.0);
            out.add(o);
        }
        // Oldest trip first, whatever the order in the data file.
        sort(out, "_StartMs", 0);
        return ok(out);
    }

    /** Body: [{"TrackInfoId":..,"StartTime":..,"EndTime":..}]; one entry with TrackPoints and FatPoints per asked trip. */
    private static Resp trackData(Req r) {
        List<Object> asked;
        // An empty body counts as no trips asked; malformed JSON is a 400.
        try { asked = (List<Object>) Json.parse(r.body.isEmpty() ? "[]" : r.body); }
        catch (Exception e) { return json(400, obj("Status", "BAD_REQUEST", "Data", String.valueOf(e.getMessage()))); }
        List<Object> out = new ArrayList<>();
        for (Object o : asked) {
            Map<String, Object> a = (Map<String, Object>) o;
            Map<String, Object> t = null;
            for (Map<String, Object> x : list("trips"))
                if (lng(x, "TrackId") == lng(a, "TrackInfoId") && lng(x, "_VehicleId") == r.i("vehicleId")) t = x;
            // Unknown trips or trips of another vehicle are skipped, so the answer can hold fewer
            // entries than were asked.
            if (t == null) continue;
            long s = lng(t, "_StartMs"), e = lng(t, "_EndMs");
            long from = time(str(a, "StartTime"), s), to = time(str(a, "EndTime"), e);
            List<List<Object>> pts = (List<List<Object>>) t.get("_Points");
            // Points are spread evenly over the trip: four points over 10:00–10:30 give a
            // 10-minute step, at 10:00, 10:10, 10:20 and 10:30.
            long step = pts.size() > 1 ? (e - s) / (pts.size() - 1) : 0;
            List<Object> tps = new ArrayList<>();
            for (int i = 0; i < pts.size(); i++) {
                long at = s + i * step;
                // The asked StartTime and EndTime narrow the points; either one missing falls back
                // to the trip's own bound.
                if (at < from || at > to) continue;
                List<Object> p = pts.get(i), nx = pts.get(Math.min(i + 1, pts.size() - 1));
                // Speed in metres per second over the leg to the next point; the last point gets
                // 0.
                double speed = i + 1 < pts.size() && step > 0 ? dist(p, nx) / (step / 1000.0) : 0;
                double heading = i + 1 < pts.size() ? bearing(d(p, 0), d(p, 1), d(nx, 0), d(nx, 1)) : 0;
                tps.add(obj("TrackPosition", obj("Latitude", d(p, 0), "Longitude", d(p, 1), "Altitude", 10.0),
                        "TrackVelocity", obj("Speed", Math.round(speed * 100) / 100.0, "Heading", (double) Math.round(heading)),
                        "Timestamp", utc(at), "TimestampText", local(at, HMS), "Valid", true));
            }
            List<Object> fats = new ArrayList<>();
            for (List<Object> st : (List<List<Object>>) t.getOrDefault("_Stops", new ArrayList<>())) {
                int nearest = 0;
                // Each stop takes the time of its nearest track point; on a tie the earlier point
                // is kept.
                for (int i = 0; i < pts.size(); i++) if (dist(pts.get(i), st) < dist(pts.get(nearest), st)) nearest = i;
                long at = s + nearest * step;
                // A stop's third element is its length in minutes, which sets EndTime and
                // Duration.
                double minutes = d(st, 2);
                fats.add(obj("FatPointPosition", obj("Latitude", d(st, 0), "Longitude", d(st, 1), "Altitude", 10.0),
                        "StartTime", utc(at), "EndTime", utc(at + (long) (minutes * 60000)), "ErrorRadius", 25.0,
                        "BuildDots", 5L, "Duration", minutes));
            }
            out.add(obj("TrackInfoId", t.get("TrackId"), "TrackPoints", tps, "FatPoints", fats));
        }
        return ok(out);
    }

    private static final Pattern TIME = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?\\s*(Z|[+-]?\\d{2}:?\\d{2})?");

    /** "yyyy-MM-ddTHH:mm:ss[.SS][Z|+hhmm]" (UTC when no zone; a '+' that became a space counts as '+'). */
    private static long time(String s, long fallback) {
        // No match gives the fallback; the zone is optional and fractional seconds are ignored.
        Matcher m = TIME.matcher(s == null ? "" : s.trim());
        if (!m.find()) return fallback;
        // No zone or "Z" means UTC; "05:30" or "+0530" both become "+0530", and a bare "0530" (a
        // '+' decoded to a space) gets its '+' back below.
        String z = m.group(4) == null || m.group(4).equals("Z") ? "+0000" : m.group(4).replace(":", "");
        if (!z.startsWith("-") && !z.startsWith("+")) z = "+" + z;
        // "+0530" is split into "+05" and "30" to build the offset "+05:30".
        return LocalDateTime.parse(m.group(1) + "T" + m.group(2)).atOffset(ZoneOffset.of(z.substring(0, 3) + ":" + z.substring(3)))
                .toInstant().toEpochMilli();
    }

    // ---- cameras on vehicles ----

    private static Resp videos(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : list("videos")) {
            // user_id here is the vehicle's UserId; its videos carry their camera link only while
            // that vehicle is streaming.
            if (lng(v, "user_id") != r.i("user_id")) continue;
            Map<String, Object> o = new LinkedHashMap<>(v);
            o.put("link_to_camera", streaming(r.i("user_id")) ? str(v, "_Link") : "");
            out.add(o);
        }
        return ok(out);
    }

    private static boolean streaming(long vehicle) {
        // The first vehicle with that id decides; an unknown vehicle is never streaming.
        for (Map<String, Object> v : list("vehicles")) if (lng(v, "UserId") == vehicle) return Boolean.TRUE.equals(v.get("_Streaming"));
        return false;
    }

    private static Resp toggleStreaming(Req r) {
        for (Map<String, Object> v : list("vehicles"))
            if (lng(v, "UserId") == r.i("user_id")) {
                // Flips the flag; a vehicle never toggled counts as off, so its first toggle turns
                // streaming on.
                v.put("_Streaming", !Boolean.TRUE.equals(v.get("_Streaming")));
                return ok(obj("user_id", v.get("UserId"), "Streaming", v.get("_Streaming")));
            }
        return json(404, obj("Status", "NOT_FOUND"));
    }

    // ---- traffic ----

    private static List<Object> groups(String key) {
        // Output copies the groups with times derived from "_At" on each call, so TimeAgo is
        // relative to the request.
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : list(key)) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> it : (List<Map<String, Object>>) g.get("Items")) {
                Map<String, Object> o = new LinkedHashMap<>(it);
                long at = lng(it, "_At");
                o.put("TimeAgo", ago(at));
                // Camera items get one English-month local time; incident items get UTC create and
                // update times, a local "dd/MM HH:mm" time and the epoch millis as text.
                if (key.equals("cameras")) o.put("UpdatedDate", local(at, DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss", Locale.ENGLISH)));
                else {
                    o.put("CreateDate", utc(at));
                    o.put("IncidentTime", local(at, DateTimeFormatter.ofPattern("dd/MM HH:mm")));
                    o.put("UpdatedAt", utc(at));
                    o.put("UpdatedAtLong", String.valueOf(at));
                }
                items.add(o);
            }
            out.add(obj("Title", g.get("Title"), "Items", items));
        }
        return out;
    }

    private static Resp rates(int id) {
        for (Map<String, Object> t : list("tolls"))
            if (lng(t, "Id") == id) {
                // One table row per "_Rates" entry: vehicle, time and rate.
                StringBuilder b = new StringBuilder("<html><body><h1>" + str(t, "Name") + "</h1><table>");
                for (Map<String, Object> rt : (List<Map<String, Object>>) t.getOrDefault("_Rates", new ArrayList<>()))
                    b.append("<tr><td>").append(str(rt, "Vehicle")).append("</td><td>").append(str(rt, "Time"))
                            .append("</td><td>").append(str(rt, "Rate")).append("</td></tr>");
                return new Resp(200, "text/html; charset=utf-8", b.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
            }
        return text(404, "no such toll gate");
    }

    /** A small picture whose colour follows the name (camera snapshots, incident pictures and pins). */
    private static Resp image(String name) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The low 24 bits of the name's hash give the colour, so a name always gets the same
        // picture.
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        // At most the first ten characters are drawn.
        g.drawString(name.length() > 10 ? name.substring(0, 10) : name, 4, 28);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { return text(500, e.toString()); }
        return new Resp(200, "image/png", out.toByteArray());
    }

    // ---- APSG feed ----

    private static Resp apsgCurrent() {
        // Counts of the current local hour from each geofence's "_Hourly" list, which therefore
        // needs an entry for every hour up to 23.
        int hour = LocalTime.now().getHour();
        List<Object> out = new ArrayList<>();
        long total = 0;
        for (Map<String, Object> g : list("apsg")) {
            long c = ((Number) ((List<Object>) g.get("_Hourly")).get(hour)).longValue();
            total += c;
            out.add(obj("Geofence", g.get("Geofence"), "Count", c));
        }
        // The total across geofences goes first, under the name "APSG".
        out.add(0, obj("Geofence", "APSG", "Count", total));
        return json(out);
    }

    private static Resp apsgHourly(Req r) {
        LocalDate d = date(r.s("date"));
        if (d == null) return json(400, obj("Status", "BAD_REQUEST"));
        // A past day gives all 24 hours, a future day none and today the hours up to the current
        // one.
        int last = d.isBefore(LocalDate.now()) ? 23 : d.isAfter(LocalDate.now()) ? -1 : LocalTime.now().getHour();
        List<Object> feed = new ArrayList<>();
        for (int h = 0; h <= last; h++) {
            long total = 0;
            for (Map<String, Object> g : list("apsg")) {
                long c = ((Number) ((List<Object>) g.get("_Hourly")).get(h)).longValue();
                total += c;
                // For each hour, the per-geofence entries come first and the APSG total after
                // them.
                feed.add(obj("Geofence", g.get("Geofence"), "Count", c, "Hour", (long) h));
            }
            feed.add(obj("Geofence", "APSG", "Count", total, "Hour", (long) h));
        }
        return json(obj("Feed", feed));
    }

    // ---- GPS tracker uploads ----

    /** Records one position of a tracking session (state "trackerPositions") and answers how many that session holds. */
    private static Resp trackerUpdate(Req r) {
        // Parameter names match in any case, since keys are lowercased; all three values must be
        // present and non-empty.
        if (r.s("sessionid").isEmpty() || r.s("latitude").isEmpty() || r.s("longitude").isEmpty())
            return text(400, "Missing sessionid, latitude or longitude");
        list("trackerPositions").add(obj("SessionId", r.s("sessionid"), "AppId", r.s("appid"), "Imei", r.s("imei"),
                "Latitude", r.d("latitude"), "Longitude", r.d("longitude"), "Speed", r.d("speed"),
                "Bearing", r.d("bearing"), "Distance", r.d("distance"), "Time", r.s("time")));
        // Counts every stored position of this session, including the one just added.
        long n = list("trackerPositions").stream().filter(p -> str(p, "SessionId").equals(r.s("sessionid"))).count();
        return text(200, "Position recorded (" + n + " in this session)");
    }

    // ---- geocoding ----

    private static Resp searchPlace(Req r) {
        String q = r.s("query").toLowerCase().trim();
        List<Map<String, Object>> out = new ArrayList<>();
        // An empty query finds nothing; otherwise name and address are searched in any case.
        if (!q.isEmpty())
            for (Map<String, Object> p : list("places"))
                if ((str(p, "Name") + " " + str(p, "Address")).toLowerCase().contains(q)) out.add(p);
        // Pages of ten, counted from 1: page 2 starts at offset 10, and 0 or no page reads as page
        // 1.
        int pageNo = Math.max(1, r.i("page"));
        return ok(page(out, (pageNo - 1) * 10, 10));
    }

    private static Resp reverseGeocode(Req r) {
        String[] ll = r.s("latlng").split(",");
        if (ll.length != 2) return json(400, obj("Status", "BAD_REQUEST"));
        // A value that is not a number throws here, which handle() turns into a 500.
        double lat = Double.parseDouble(ll[0].trim()), lon = Double.parseDouble(ll[1].trim());
        Map<String, Object> best = null;
        // The nearest place wins; on a tie the earlier one is kept.
        for (Map<String, Object> p : list("places"))
            if (best == null || dist(lat, lon, num(p, "Latitude"), num(p, "Longitude")) < dist(lat, lon, num(best, "Latitude"), num(best, "Longitude"))) best = p;
        // Nothing within 5 km: no address, as a real geocoder at sea.
        if (best == null || dist(lat, lon, num(best, "Latitude"), num(best, "Longitude")) > 5000) return ok(null);
        Map<String, Object> o = new LinkedHashMap<>(best);
        // The answer keeps the asked coordinates, not the place's own.
        o.put("Latitude", lat);
        o.put("Longitude", lon);
        return ok(o);
    }

    // ---- TCP position receiver ----

    /** Records each line (the tracking service sends one "$FRCMD,..." line per fix) and answers one line. */
    private static void tcpClient(Socket s) {
        // The socket and both streams are closed however the loop ends.
        try (Socket sock = s;
             BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8), true)) {
            // A client silent for 60 seconds gets a timeout, caught below, which closes the
            // connection.
            sock.setSoTimeout(60000);
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines get no answer and are not recorded.
                if (line.trim().isEmpty()) continue;
                boolean valid = line.startsWith("$FRCMD,");
                synchronized (FleetServer.class) { received.add(line); }
                // Every other line is recorded, but only one starting "$FRCMD," gets the OK reply;
                // lines end in CRLF.
                out.print(valid ? "$FRRET,OK\r\n" : "$FRERR,Unknown command\r\n");
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    // ---- small helpers ----

    private static List<Map<String, Object>> list(String key) {
        // A key missing from the data file gets an empty list stored in state, so handlers can add
        // to collections the file never had.
        return (List<Map<String, Object>>) state.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys and values alternate; insertion order is kept, which sets the field order of the
        // JSON written.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String writeAll(Object o) {
        // like Json.write, but keeping the server's own "_" keys
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
                b.append(b.length() > 1 ? "," : "").append(Json.write(e.getKey())).append(':').append(writeAll(e.getValue()));
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object x : (List<Object>) o) b.append(b.length() > 1 ? "," : "").append(writeAll(x));
            return b.append(']').toString();
        }
        return Json.write(o);
    }

    private static <T> List<T> filter(List<T> in, java.util.function.Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : in) if (p.test(t)) out.add(t);
        return out;
    }

    /**
     * Missing keys read as "" or 0, as do non-numeric values in num() and lng(); lng() truncates,
     * so 3.9 gives 3.
     */
    private static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? "" : v.toString(); }
    private static double num(Map<String, Object> m, String k) { Object v = m.get(k); return v instanceof Number ? ((Number) v).doubleValue() : 0; }
    private static long lng(Map<String, Object> m, String k) { Object v = m.get(k); return v instanceof Number ? ((Number) v).longValue() : 0; }
    private static double d(List<Object> p, int i) { return ((Number) p.get(i)).doubleValue(); }

    private static Set<String> idSet(String csv) {
        Set<String> s = new HashSet<>();
        // "1, 2,,3" gives {"1", "2", "3"}; an empty string gives an empty set, which callers take
        // as "no filter".
        for (String x : csv.split(",")) if (!x.trim().isEmpty()) s.add(x.trim());
        return s;
    }

    private static void sort(List<Map<String, Object>> l, String key, int order) {
        Comparator<Map<String, Object>> c = (a, b) -> {
            Object x = a.get(key), y = b.get(key);
            // Two numbers compare by value; anything else compares as text ignoring case, and a
            // missing key compares as "null".
            if (x instanceof Number && y instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            return String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
        };
        // Order 1 is descending; any other value, 0 included, is ascending. List.sort is stable,
        // so equal keys keep their earlier order.
        l.sort(order == 1 ? c.reversed() : c);
    }

    private static <T> List<T> page(List<T> l, int offset, int size) {
        // The offset is clamped into the list: 25 items with offset 20 and size 10 give items 20
        // to 24, and offset 30 gives none.
        int from = Math.min(Math.max(offset, 0), l.size());
        int to = size <= 0 ? l.size() : Math.min(l.size(), from + size);
        // A copy, so the page does not stay tied to the list it was cut from.
        return new ArrayList<>(l.subList(from, to));
    }

    private static double dist(List<Object> a, List<Object> b) { return dist(d(a, 0), d(a, 1), d(b, 0), d(b, 1)); }

    /** Great-circle distance in metres. */
    private static double dist(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula on a sphere of 6371000 m.
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // min(1, …) keeps asin in range when rounding pushes h just above 1; the result is rounded
        // to 0.1 m.
        return Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))) * 10) / 10.0;
    }

    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        // Starting bearing in degrees clockwise from north, moved into [0, 360): due east along
        // the equator gives 90.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
