// Stand-in for the app's backend, which can't be had: a small HTTP server on localhost that computes
// the answers of the endpoints in assets/requests.json from the data set in stubs/backend/data.json.
// It gives no answer for decommission/annonce (the app's end-of-service check stays in force).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ReplacementServer {

    public static final int PORT = 8765;
    private static final String DATA = "stubs/backend/data.json";

    public final JsonObject data;
    private final HttpServer server;
    /** What the app sent: push subscriptions (area by message id), TFT alerts, crowdsourcing, migrations. */
    public final Map<String, JsonObject> pushSubscriptions = new LinkedHashMap<String, JsonObject>();
    public final Map<Integer, JsonObject> tftAlerts = new LinkedHashMap<Integer, JsonObject>();
    public final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
    /** Phone numbers whose TFT SMS alerts are stopped. */
    public final List<String> smsStopped = new ArrayList<String>();
    /** Set by a test: the TFT calls then answer code "KO" and change nothing. */
    public volatile boolean tftKO;
    public final Map<String, JsonObject> migrations = new LinkedHashMap<String, JsonObject>();
    /** Ids of the regions whose web shop sells tickets (getvadeligibility "true"); none unless a test adds one. */
    public final Set<Integer> vadRegions = ConcurrentHashMap.newKeySet();
    private int nextSurveillanceId = 1;
    /** Set by a test: push subscriptions and unsubscriptions are refused (status false). */
    public volatile boolean refusePush;
    /** Set by a test: the screen types (prochdep, infotrafic, routedetail, tftalert) with a survey open. */
    public final Set<String> satisfactionSurveys = new HashSet<String>();
    /** Set by a test: the radio's time in milliseconds; 0 follows the clock. */
    public volatile long radioTime;

    public ReplacementServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new ReplacementServer(PORT);
        System.out.println("Replacement server on http://127.0.0.1:" + PORT + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String body = read(ex.getRequestBody());
        if (body.contains("=") && !body.trim().startsWith("{")) {
            q.putAll(params(body));
        }
        q.put("_path", path);
        q.put("_body", body);
        synchronized (this) {
            received.add(q);
        }
        Object answer;
        try {
            answer = answer(path, q, ex);
        } catch (Refused e) {
            send(ex, 400, "{\"error\":{\"info\":\"" + e.getMessage() + "\"}}", "application/json");
            return;
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\":{\"error\":400,\"message\":\"" + e + "\"}}", "application/json");
            return;
        }
        if (answer == null) {
            send(ex, 404, "", "text/plain");
        } else if (answer instanceof Integer) {
            send(ex, (Integer) answer, "", "text/plain");
        } else if (answer instanceof byte[]) {
            send(ex, 200, (byte[]) answer, "image/png");
        } else if (path.endsWith(".pdf")) {
            send(ex, 200, (String) answer, "application/pdf");
        } else if (answer instanceof String) {
            send(ex, 200, (String) answer, "text/html; charset=utf-8");
        } else {
            send(ex, 200, new Gson().toJson(answer), "application/json; charset=utf-8");
        }
    }

    private synchronized Object answer(String path, Map<String, String> q, HttpExchange ex) {
        switch (path) {
            case "stationList": {
                JsonObject o = new JsonObject();
                o.add("stations", entryPoints(stations()));
                String etag = "\"" + Integer.toHexString(o.toString().hashCode()) + "\"";
                ex.getResponseHeaders().set("ETag", etag);
                return etag.equals(ex.getRequestHeaders().getFirst("If-None-Match")) ? (Object) 304 : o;
            }
            case "entrypoints":
                return obj("entry_points", entryPointsFor(q));
            case "arealocation": {
                JsonObject region = nearestRegion(d(q, "latitude"), d(q, "longitude"));
                return obj("area", obj("region", region.get("name").getAsString()));
            }
            case "addresslocation": {
                JsonObject s = nearest(d(q, "latitude"), d(q, "longitude"));
                JsonObject loc = obj("street", "Place de la Gare");
                loc.addProperty("city", s.get("name").getAsString());
                return obj("location", loc);
            }
            case "station":
                return station(q.get("uic"));
            case "train":
                return obj("trains", trains(q));
            case "route":
            case "routedelay":
                return routes(q);
            case "infos":
                return infos(q.get("area"));
            case "contacts":
                return obj("contacts", contacts());
            case "radio":
                return radio(q.get("area"));
            case "update":
                return obj("Update", data.get("update"));
            case "getvadeligibility": {
                JsonArray areas = new JsonArray();
                for (JsonElement r : data.getAsJsonArray("regions")) {
                    JsonObject a = obj("id", r.getAsJsonObject().get("id"));
                    a.addProperty("vad", String.valueOf(vadRegions.contains(r.getAsJsonObject().get("id").getAsInt())));
                    a.addProperty("areaVad", r.getAsJsonObject().get("code").getAsString());
                    areas.add(a);
                }
                return obj("areas", areas);
            }
            case "getpartnerapplications": {
                JsonArray partners = data.getAsJsonArray("partners").deepCopy();
                for (JsonElement e : partners) {
                    e.getAsJsonObject().addProperty("URL_ico", base() + e.getAsJsonObject().get("URL_ico").getAsString());
                }
                return obj("result", partners);
            }
            case "getsatisfactionstatut": {
                JsonObject o = new JsonObject();
                for (String type : new String[]{"prochdep", "infotrafic", "routedetail", "tftalert"}) {
                    JsonObject s = obj("status", satisfactionSurveys.contains(type));
                    s.addProperty("url", base() + "site/satisfaction/" + type);
                    o.add(type, s);
                }
                return o;
            }
            case "push/subscribe":
            case "push/unsubscribe": {
                if (refusePush) return obj("status", false);
                JsonObject req = JsonParser.parseString(q.get("_body")).getAsJsonObject();
                boolean unsubscribe = path.endsWith("unsubscribe");
                for (JsonElement e : req.getAsJsonArray(unsubscribe ? "unsuscriptionList" : "suscriptionList")) {
                    JsonObject s = e.getAsJsonObject();
                    if (unsubscribe) {
                        pushSubscriptions.remove(s.get("id").getAsString());
                        continue;
                    }
                    // the device and the time the first message of this subscription is pushed
                    s.add("guid", req.get("guid"));
                    s.addProperty("date", pushDate(new Date()));
                    pushSubscriptions.put(s.get("id").getAsString(), s);
                }
                return obj("status", true);
            }
            case "push/update":
            case "crowdsourcingdata":
                return new JsonObject();
            case "pushData":
                return pushData(q.get("guid"), q.getOrDefault("date", ""));
            case "subscribeTFT":
            case "updateTFT":
            case "deleteTFT":
            case "suspendSMS":
                return tft(path, JsonParser.parseString(q.get("infos")).getAsJsonObject());
            case "suspendTrainAlert":
                tftAlerts.remove(Integer.parseInt(q.get("id_surveillance")));
                return obj("status", true);
            case "decommission/save": {
                JsonObject req = JsonParser.parseString(q.get("_body")).getAsJsonObject();
                migrations.put(req.get("id").getAsString(), req.getAsJsonObject("data"));
                return obj("status", "ok");
            }
            default:
                if (path.startsWith("icons/")) {
                    // a partner's icon: a small square in a colour taken from its name
                    return png(48, path.hashCode() & 0xffffff);
                }
                if (path.startsWith("docs/") && path.endsWith(".pdf")) {
                    // a one-page document named after the path
                    return "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                            + "2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj\n"
                            + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 595 842]>> endobj\n"
                            + "trailer <</Root 1 0 R /Info <</Title (" + path + ")>>>>\n%%EOF\n";
                }
                if (path.equals("radio/cover.png")) {
                    // a plain square cover
                    return png(64, 0);
                }
                if (path.startsWith("site/") || path.startsWith("shop/")) {
                    return "<html><body><h1>" + path + "</h1></body></html>";
                }
                return null;
        }
    }

    // ---- data helpers

    List<JsonObject> stations() {
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("stations")) l.add(e.getAsJsonObject());
        return l;
    }

    JsonObject stationByUic(String uic) {
        for (JsonObject s : stations()) if (s.get("uic").getAsString().equals(uic)) return s;
        return null;
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.FRANCE)
                .replace('-', ' ').replace('+', ' ');
    }

    private JsonArray entryPoints(List<JsonObject> stations) {
        JsonArray a = new JsonArray();
        for (JsonObject s : stations) {
            JsonObject ep = new JsonObject();
            ep.addProperty("stopId", Integer.parseInt(s.get("uic").getAsString().substring(2)));
            ep.addProperty("id", Integer.parseInt(s.get("uic").getAsString().substring(2)));
            ep.addProperty("type", "st");
            ep.addProperty("hasStation", true);
            ep.addProperty("uic", s.get("uic").getAsString());
            ep.addProperty("libelle", s.get("name").getAsString());
            // the search form the app's autocompletion matches: no accents, spaces or hyphens, "st" for "saint"
            ep.addProperty("searchFormatted", plain(s.get("name").getAsString()).replace(" ", "").replace("saint", "st"));
            ep.addProperty("city", s.get("name").getAsString().split(" ")[0]);
            ep.add("latitude", s.get("lat"));
            ep.add("longitude", s.get("lon"));
            a.add(ep);
        }
        return a;
    }

    private JsonArray entryPointsFor(Map<String, String> q) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        if (q.containsKey("latitude")) {
            double lat = d(q, "latitude"), lon = d(q, "longitude"), max = d(q, "distance");
            for (JsonObject s : stations()) {
                if (distance(lat, lon, s) <= max) found.add(s);
            }
            found.sort((a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));
            return entryPoints(found);
        }
        // an address is looked for in its city
        String name = plain(q.getOrDefault("ad".equals(q.get("type")) ? "city" : "name", ""));
        for (JsonObject s : stations()) {
            if (plain(s.get("name").getAsString()).contains(name)) found.add(s);
        }
        JsonArray a = entryPoints(found);
        if (!"st".equals(q.get("type"))) {
            // cities and addresses: the city of each matching station, placed at its coordinates
            for (JsonElement e : a) {
                JsonObject ep = e.getAsJsonObject();
                ep.addProperty("type", q.get("type"));
                ep.addProperty("hasStation", false);
                if ("ad".equals(q.get("type"))) ep.addProperty("street", q.get("name"));
            }
        }
        return a;
    }

    static double distance(double lat, double lon, JsonObject s) {
        double dLat = Math.toRadians(s.get("lat").getAsDouble() - lat);
        double dLon = Math.toRadians(s.get("lon").getAsDouble() - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(s.get("lat").getAsDouble())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private JsonObject nearest(double lat, double lon) {
        JsonObject best = null;
        for (JsonObject s : stations()) {
            if (best == null || distance(lat, lon, s) < distance(lat, lon, best)) best = s;
        }
        return best;
    }

    private JsonObject nearestRegion(double lat, double lon) {
        String code = nearest(lat, lon).get("region").getAsString();
        for (JsonElement r : data.getAsJsonArray("regions")) {
            if (r.getAsJsonObject().get("code").getAsString().equals(code)) return r.getAsJsonObject();
        }
        return null;
    }

    // ---- timetable

    /** A train's run on one day: the stops with their times. */
    class Run {
        final JsonObject train;
        final Date day;

        Run(JsonObject train, Date day) {
            this.train = train;
            this.day = day;
        }

        JsonArray stops() {
            return train.getAsJsonArray("stops");
        }

        int index(String uic) {
            for (int i = 0; i < stops().size(); i++) {
                if (stops().get(i).getAsJsonArray().get(0).getAsString().equals(uic)) return i;
            }
            return -1;
        }

        Date time(int i) {
            String[] hm = stops().get(i).getAsJsonArray().get(1).getAsString().split(":");
            Calendar c = Calendar.getInstance();
            c.setTime(day);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        }

        String uic(int i) {
            return stops().get(i).getAsJsonArray().get(0).getAsString();
        }

        String name(int i) {
            return stationByUic(uic(i)).get("name").getAsString();
        }

        JsonObject event(int i) {
            JsonObject ev = new JsonObject();
            JsonObject delays = train.getAsJsonObject("delays");
            JsonArray cancelled = train.getAsJsonArray("cancelled");
            int delay = delays != null && delays.has(uic(i)) ? delays.get(uic(i)).getAsInt() : 0;
            if (cancelled != null && cancelled.toString().contains("\"" + uic(i) + "\"")) {
                ev.addProperty("type", "SUPPRESSION_PARTIELLE");
            } else {
                ev.addProperty("type", delay > 0 ? "RETARD_OBSERVE" : "NORMAL");
            }
            ev.addProperty("delay", delay);
            // the cause the data gives for a delayed or cancelled stop
            ev.addProperty("details", train.has("cause") && !"NORMAL".equals(ev.get("type").getAsString())
                    ? train.get("cause").getAsString() : "");
            return ev;
        }

        JsonObject stop(int i) {
            JsonObject s = new JsonObject();
            JsonObject st = stationByUic(uic(i));
            s.addProperty("uic", uic(i));
            s.addProperty("nom", name(i));
            s.addProperty("name", name(i));
            s.addProperty("date", rfc(time(i)));
            s.addProperty("departureDate", rfc(time(i)));
            s.addProperty("arrivalDate", rfc(time(i)));
            s.add("latitude", st.get("lat"));
            s.add("longitude", st.get("lon"));
            s.add("event", event(i));
            s.add("departureEvent", event(i));
            s.add("arrivalEvent", event(i));
            s.addProperty("number", train.get("number").getAsString());
            return s;
        }

        /** The train seen at stop i (a departure board row, or the train itself with all stops). */
        JsonObject json(int i, boolean extended) {
            JsonObject t = new JsonObject();
            t.addProperty("numero", train.get("number").getAsString());
            t.addProperty("date", rfc(time(i)));
            t.addProperty("time_to_train", (int) ((time(i).getTime() - System.currentTimeMillis()) / 60000));
            t.addProperty("destination", name(stops().size() - 1));
            t.addProperty("origine", name(0));
            t.add("event", event(i));
            t.addProperty("voie", "1");
            t.addProperty("mode", "TER");
            t.addProperty("code", train.get("region").getAsString());
            t.addProperty("notificationEligible", true);
            t.addProperty("idActivity", 1);
            if (extended) {
                t.addProperty("departure", rfc(time(0)));
                t.addProperty("arrival", rfc(time(stops().size() - 1)));
                JsonArray s = new JsonArray();
                for (int k = 0; k < stops().size(); k++) s.add(stop(k));
                t.add("stops", s);
                t.addProperty("company", "TER");
                JsonObject service = obj("code", "VELO");
                service.addProperty("name", "Vélos admis");
                service.addProperty("applicable", true);
                JsonArray services = new JsonArray();
                services.add(service);
                t.add("boardServices", services);
                if (train.has("reservations")) t.add("reservations", train.get("reservations"));
                // last-minute messages: one per delayed or cancelled stop
                JsonArray messages = new JsonArray();
                for (int k = 0; k < stops().size(); k++) {
                    int delay = event(k).get("delay").getAsInt();
                    if (!"NORMAL".equals(event(k).get("type").getAsString())) {
                        messages.add(obj("text", (delay > 0 ? "Retard de " + delay + " min" : "Arrêt supprimé") + " à " + name(k) + "."));
                    }
                }
                t.add("messages", messages);
                t.addProperty("has_message", messages.size() > 0);
            }
            return t;
        }
    }

    private List<Run> runs(Date day) {
        List<Run> l = new ArrayList<Run>();
        for (JsonElement t : data.getAsJsonArray("trains")) l.add(new Run(t.getAsJsonObject(), day));
        return l;
    }

    private static Date addDays(Date d, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, n);
        return c.getTime();
    }

    private Object station(String uic) {
        JsonObject st = stationByUic(uic);
        if (st == null) return null;
        Date now = new Date();
        List<JsonObject[]> dep = new ArrayList<JsonObject[]>(), arr = new ArrayList<JsonObject[]>();
        List<Date> depTimes = new ArrayList<Date>(), arrTimes = new ArrayList<Date>();
        for (int day = 0; day <= 1; day++) {
            for (Run r : runs(addDays(now, day))) {
                int i = r.index(uic);
                if (i < 0 || r.time(i).before(now) || r.time(i).getTime() - now.getTime() > 86400000L) continue;
                if (i < r.stops().size() - 1) {
                    dep.add(new JsonObject[]{r.json(i, false)});
                    depTimes.add(r.time(i));
                }
                if (i > 0) {
                    arr.add(new JsonObject[]{r.json(i, false)});
                    arrTimes.add(r.time(i));
                }
            }
        }
        JsonObject o = new JsonObject();
        JsonArray other = connections(uic, now);
        o.addProperty("hasMMDepartures", other.size() > 0);
        o.add("departures", sorted(dep, depTimes));
        o.add("arrivals", sorted(arr, arrTimes));
        o.add("MMDepartures", other);
        o.add("MMSims", new JsonArray());
        JsonObject services = services(st);
        for (JsonElement e : other) {
            services.addProperty(e.getAsJsonObject().get("mode").getAsString().equals("Tramway") ? "tramway" : "bus", true);
        }
        o.add("services", services);
        o.add("messages", messages(uic));
        return o;
    }

    private static JsonObject services(JsonObject st) {
        JsonObject services = obj("name", st.get("name").getAsString());
        services.addProperty("stationHours", "5h00 - 23h00");
        services.addProperty("parking", true);
        return services;
    }

    /** The messages of the data set that name the station, as a stop carries them. */
    private JsonArray messages(String uic) {
        JsonArray a = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (!m.get("title").getAsString().contains(stationByUic(uic).get("name").getAsString())) continue;
            JsonObject o = obj("title", m.get("title"));
            o.addProperty("text", m.get("content").getAsString().replaceAll("<[^>]*>", ""));
            o.add("type", m.get("type"));
            a.add(o);
        }
        return a;
    }

    /** The next three departures of each bus, tram or coach line serving the station. */
    private JsonArray connections(String uic, Date now) {
        JsonArray a = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("connections")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.get("station").getAsString().equals(uic)) continue;
            JsonObject t = new JsonObject();
            for (String key : new String[]{"network", "mode", "line", "destination", "stop"}) t.add(key, c.get(key));
            t.add("latitude", c.get("lat"));
            t.add("longitude", c.get("lon"));
            JsonArray times = new JsonArray(), minutes = new JsonArray();
            int first = minutes(c.get("first")), last = minutes(c.get("last"));
            for (int day = 0; day <= 1; day++) {
                for (int m = first; m <= last && times.size() < 3; m += c.get("every").getAsInt()) {
                    Calendar k = Calendar.getInstance();
                    k.setTime(addDays(now, day));
                    k.set(Calendar.HOUR_OF_DAY, m / 60);
                    k.set(Calendar.MINUTE, m % 60);
                    k.set(Calendar.SECOND, 0);
                    if (k.getTime().before(now)) continue;
                    times.add(rfc(k.getTime()));
                    minutes.add((int) ((k.getTimeInMillis() - now.getTime()) / 60000));
                }
            }
            t.add("departures", times);
            t.add("times_to_departure", minutes);
            a.add(t);
        }
        return a;
    }

    private static int minutes(JsonElement hhmm) {
        String[] hm = hhmm.getAsString().split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    /** A PNG square of the given size, all in one colour. */
    private static byte[] png(int size, int rgb) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static JsonArray sorted(List<JsonObject[]> rows, List<Date> times) {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < rows.size(); i++) order.add(i);
        order.sort((a, b) -> times.get(a).compareTo(times.get(b)));
        JsonArray a = new JsonArray();
        for (int i : order) a.add(rows.get(i)[0]);
        return a;
    }

    private JsonArray trains(Map<String, String> q) {
        String number = q.getOrDefault("number", "");
        Date day = q.containsKey("date") ? date(q.get("date")) : new Date();
        JsonArray a = new JsonArray();
        for (Run r : runs(day)) {
            // a number may run in several regions: code (the train's region) narrows it
            if (r.train.get("number").getAsString().equalsIgnoreCase(number)
                    && (!q.containsKey("code") || r.train.get("region").getAsString().equals(q.get("code")))) a.add(r.json(0, true));
        }
        return a;
    }

    /**
     * Routes from departure to arrival after (direction 1) or arriving before (direction 2) the date,
     * strictly after it for the next ones (forNext); through viaUic, direct only (directpath) and by
     * the modes asked (all trains here are TER trains).
     */
    private JsonObject routes(Map<String, String> q) {
        String from = place(q, "departure"), to = place(q, "arrival"), via = q.get("viaUic");
        if (from.equals(to)) throw new Refused(118);
        Date when = q.containsKey("date") ? parseDate(q.get("date")) : new Date();
        if (q.containsKey("forNext")) when = new Date(when.getTime() + 60000);
        boolean arriveBefore = "2".equals(q.get("direction")), direct = "true".equals(q.get("directpath"));
        List<JsonObject> found = new ArrayList<JsonObject>();
        List<Date> keys = new ArrayList<Date>();
        for (int day = -1; day <= 1; day++) {
            // a delay certificate is for the trains of the day asked
            if (day != 0 && "routedelay".equals(q.get("_path"))) continue;
            List<Run> runs = runs(addDays(when, day));
            for (Run a : runs) {
                int i = a.index(from);
                if (i < 0) continue;
                int j = a.index(to), v = via == null ? -1 : a.index(via);
                if (j > i) {
                    if (via == null || (v > i && v < j)) add(found, keys, when, arriveBefore, a.time(i), a.time(j), step(a, i, j));
                    continue;
                }
                for (Run b : direct ? new ArrayList<Run>() : runs) {
                    int bj = b.index(to);
                    for (int k = i + 1; bj >= 0 && k < a.stops().size(); k++) {
                        int bi = b.index(a.uic(k));
                        boolean through = via == null || (v > i && v <= k) || (bi >= 0 && b.index(via) >= bi && b.index(via) < bj);
                        if (b != a && bi >= 0 && bi < bj && through && !b.time(bi).before(new Date(a.time(k).getTime() + 300000))) {
                            add(found, keys, when, arriveBefore, a.time(i), b.time(bj), step(a, i, k), step(b, bi, bj));
                        }
                    }
                }
            }
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < found.size(); i++) order.add(i);
        order.sort((x, y) -> arriveBefore ? keys.get(y).compareTo(keys.get(x)) : keys.get(x).compareTo(keys.get(y)));
        JsonArray routes = new JsonArray();
        for (int i = 0; i < order.size() && i < 3; i++) routes.add(found.get(order.get(i)));
        // an empty mode asks for every mode
        if (routes.size() > 0 && !q.getOrDefault("mode", "").isEmpty() && !q.get("mode").contains("TERTrain")) throw new Refused(120);
        JsonObject o = obj("routes", routes);
        JsonArray sims = new JsonArray();
        if (routes.size() > 0) {
            JsonObject region = nearestRegion(stationByUic(from).get("lat").getAsDouble(), stationByUic(from).get("lon").getAsDouble());
            JsonObject sim = obj("name", "Mobilité " + region.get("name").getAsString());
            sim.addProperty("url", base() + "site/sim/" + region.get("code").getAsString());
            sims.add(sim);
        }
        o.add("sims", sims);
        return o;
    }

    private void add(List<JsonObject> found, List<Date> keys, Date when, boolean arriveBefore, Date dep, Date arr,
            JsonObject... steps) {
        if (arriveBefore ? arr.after(when) : dep.before(when)) return;
        JsonObject r = new JsonObject();
        r.addProperty("adapted", false);
        r.addProperty("departure", rfc(dep));
        r.addProperty("arrival", rfc(arr));
        r.addProperty("duration", (int) ((arr.getTime() - dep.getTime()) / 60000));
        r.addProperty("departGare", steps[0].getAsJsonObject("departure").get("name").getAsString());
        JsonObject vad = vad(steps[0].get("transportName").getAsString());
        if (vad != null) r.add("vad", vad);
        JsonArray s = new JsonArray();
        for (JsonObject st : steps) s.add(st);
        r.add("steps", s);
        found.add(r);
        keys.add(arriveBefore ? arr : dep);
    }

    /** The shop's product for a route whose first train runs in a region marked eligible. */
    private JsonObject vad(String number) {
        for (JsonElement t : data.getAsJsonArray("trains")) {
            if (!t.getAsJsonObject().get("number").getAsString().equals(number)) continue;
            for (JsonElement e : data.getAsJsonArray("regions")) {
                JsonObject region = e.getAsJsonObject();
                if (!region.get("code").equals(t.getAsJsonObject().get("region"))
                        || !vadRegions.contains(region.get("id").getAsInt())) continue;
                JsonObject v = obj("area", region.get("name"));
                v.add("areaVad", region.get("code"));
                v.addProperty("iDproduit", number);
                return v;
            }
        }
        return null;
    }

    private JsonObject step(Run r, int i, int j) {
        JsonObject s = new JsonObject();
        s.addProperty("type", "TRANSPORT");
        s.addProperty("mode", "Train TER");
        s.addProperty("modeCode", "OCETrain TER");
        s.addProperty("direction", r.name(r.stops().size() - 1));
        s.addProperty("directionVille", r.name(r.stops().size() - 1));
        s.addProperty("transportName", r.train.get("number").getAsString());
        s.addProperty("duration", (int) ((r.time(j).getTime() - r.time(i).getTime()) / 60000));
        s.add("departure", r.stop(i));
        s.add("arrival", r.stop(j));
        for (String side : new String[]{"departure", "arrival"}) {
            JsonObject stop = s.getAsJsonObject(side);
            stop.add("services", services(stationByUic(stop.get("uic").getAsString())));
            stop.add("messages", messages(stop.get("uic").getAsString()));
        }
        s.addProperty("notificationEligible", true);
        s.addProperty("idActivity", 1);
        return s;
    }

    private String place(Map<String, String> q, String side) {
        if (q.get(side + "Uic") != null) return q.get(side + "Uic");
        if (q.get(side + "Latitude") != null) {
            return nearest(d(q, side + "Latitude"), d(q, side + "Longitude")).get("uic").getAsString();
        }
        String name = plain(q.getOrDefault(side, ""));
        for (JsonObject s : stations()) if (plain(s.get("name").getAsString()).equals(name)) return s.get("uic").getAsString();
        return "";
    }

    // ---- information, contacts, radio, alerts

    private JsonObject infos(String area) {
        JsonArray info = new JsonArray(), works = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (!m.get("region").getAsString().equals(area)) continue;
            JsonObject o = new JsonObject();
            o.add("title", m.get("title"));
            // links of the site's own documents are made absolute
            o.addProperty("content", m.get("content").getAsString().replace("href=\"/", "href=\"" + base()));
            o.add("type", m.get("type"));
            o.addProperty("url", url(m));
            ("Construction".equals(m.get("type").getAsString()) ? works : info).add(o);
        }
        JsonObject o = obj("informations", info);
        o.add("constructions", works);
        return o;
    }

    private static String url(JsonObject message) {
        return base() + "site/infos/" + message.get("region").getAsString() + "/"
                + Math.abs(message.get("title").getAsString().hashCode());
    }

    /** The traffic message at this url. */
    private JsonObject message(String url) {
        for (JsonElement e : data.getAsJsonArray("messages")) {
            if (url(e.getAsJsonObject()).equals(url)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonArray contacts() {
        JsonArray a = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject c = obj("libelle", "Contact TER " + r.get("name").getAsString());
            c.add("id", r.get("id"));
            c.add("region", r.get("name"));
            c.addProperty("tel", "08 00 00 00 0" + r.get("id").getAsInt());
            c.addProperty("details", "Du lundi au samedi, de 7h à 20h.");
            a.add(c);
        }
        return a;
    }

    /**
     * The radio of an area that has one (data "radios"): its stream, the track playing now and the next
     * three; tracks last 3 minutes from midnight and are numbered by their slot.
     */
    private JsonObject radio(String area) {
        if (area == null || !data.getAsJsonArray("radios").contains(new JsonPrimitive(area))) return null;
        JsonObject urls = obj("mp3", base() + "radio/" + area + ".mp3");
        JsonArray results = new JsonArray();
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(radioTime != 0 ? radioTime : System.currentTimeMillis());
        long slot = (midnight.get(Calendar.HOUR_OF_DAY) * 60 + midnight.get(Calendar.MINUTE)) / 3;
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        for (long i = slot; i < slot + 4; i++) {
            JsonObject t = obj("timestamp", midnight.getTimeInMillis() + i * 180000L);
            t.addProperty("title", "Titre " + (i + 1));
            t.addProperty("artist", "Artiste " + area);
            t.addProperty("duration", "180000");
            t.addProperty("cover_url", base() + "radio/cover.png");
            results.add(t);
        }
        JsonObject o = obj("urls", urls);
        o.add("metadatas", obj("results", results));
        return o;
    }

    /**
     * Messages pushed to the device (its GUID) after the date: for each message it subscribed to (info
     * traffic), its title; and for each of its TFT alerts, a message; each pushed when subscribed.
     */
    private JsonObject pushData(String guid, String after) {
        JsonArray info = new JsonArray(), tft = new JsonArray();
        for (JsonObject s : pushSubscriptions.values()) {
            JsonObject message = message(s.get("id").getAsString());
            if (message == null || !ofDevice(s, guid)
                    || s.get("date").getAsString().compareTo(after) <= 0) continue;
            JsonObject m = obj("message", message.get("title"));
            m.add("date", s.get("date"));
            m.addProperty("service", "infotrafic");
            m.add("area", s.get("area"));
            m.add("type", s.get("type"));
            m.add("link", s.get("id"));
            info.add(m);
        }
        for (Map.Entry<Integer, JsonObject> e : tftAlerts.entrySet()) {
            if (!ofDevice(e.getValue(), guid) || e.getValue().get("date").getAsString().compareTo(after) <= 0) continue;
            JsonObject m = obj("message", "Votre train circule normalement");
            m.add("date", e.getValue().get("date"));
            m.addProperty("id_surv", String.valueOf(e.getKey()));
            m.addProperty("type", "COC");
            tft.add(m);
        }
        JsonObject n = obj("infoTrafic", info);
        n.add("TFT", tft);
        JsonObject o = obj("status", true);
        o.add("notifications", n);
        return o;
    }

    /** Whether the subscription or alert was sent by the device of this GUID; none matches a missing GUID. */
    private static boolean ofDevice(JsonObject sent, String guid) {
        return guid != null && new JsonPrimitive(guid).equals(sent.get("guid"));
    }

    private JsonObject tft(String path, JsonObject infos) {
        if (tftKO) return tftAnswer("KO", false, "Service momentanément indisponible.", new JsonArray());
        JsonArray created = new JsonArray();
        JsonArray list = infos.has("SubscriptionList") ? infos.getAsJsonArray("SubscriptionList")
                : infos.getAsJsonArray("UnSubscriptionList");
        for (JsonElement e : list == null ? new JsonArray() : list) {
            JsonObject s = e.getAsJsonObject();
            if (path.equals("subscribeTFT")) {
                int id = nextSurveillanceId++;
                s.addProperty("Id_surveillance", id);
                s.add("guid", infos.get("guid"));
                s.addProperty("date", pushDate(new Date()));
                tftAlerts.put(id, s);
                JsonObject c = obj("id", s.get("id"));
                c.addProperty("Id_surveillance", id);
                created.add(c);
            } else if (s.has("Id_surveillance")) {
                int id = s.get("Id_surveillance").getAsInt();
                s.add("guid", infos.get("guid"));
                s.add("date", tftAlerts.containsKey(id) ? tftAlerts.get(id).get("date") : new JsonPrimitive(pushDate(new Date())));
                if (path.equals("deleteTFT")) tftAlerts.remove(id);
                else tftAlerts.put(id, s);
                created.add(s);
            } else if (s.has("Mobile_phone")) {
                // a French mobile number, spaces and dots allowed
                String phone = s.get("Mobile_phone").getAsString().replaceAll("[ .]", "");
                if (!phone.matches("(0|\\+33)[67]\\d{8}")) {
                    return tftAnswer("OK", false, "Numéro de téléphone inconnu.", created);
                }
                smsStopped.add(phone);
            }
        }
        String message = path.equals("subscribeTFT") ? "Votre alerte est enregistrée."
                : path.equals("updateTFT") ? "Votre alerte est modifiée."
                : path.equals("deleteTFT") ? "Votre alerte est supprimée." : "Vos alertes SMS sont suspendues.";
        return tftAnswer("OK", true, message, created);
    }

    private static JsonObject tftAnswer(String code, boolean status, String message, JsonArray subscriptions) {
        JsonObject result = obj("Status", status);
        result.addProperty("Message", message);
        result.add("SubscriptionList", subscriptions);
        JsonObject o = obj("code", code);
        o.add("result", result);
        return o;
    }

    // ---- small helpers

    /** An answer the service refuses, with the code of the message the app shows (Error.info). */
    static class Refused extends RuntimeException {
        Refused(int info) {
            super(String.valueOf(info));
        }
    }

    private static String base() {
        return "http://127.0.0.1:" + PORT + "/";
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value));
        return o;
    }

    private static String pushDate(Date d) {
        return new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.FRANCE).format(d);
    }

    private static double d(Map<String, String> q, String key) {
        return Double.parseDouble(q.get(key));
    }

    static String rfc(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE).format(d);
        return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE).parse(s);
        } catch (java.text.ParseException e) {
            return date(s);
        }
    }

    private static Date date(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).parse(s.substring(0, 10));
        } catch (java.text.ParseException | IndexOutOfBoundsException e) {
            return new Date();
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<String, String>();
        if (query == null || query.isEmpty()) return m;
        for (String p : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(decode(p.substring(0, i)), decode(p.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            String d = URLDecoder.decode(s, "UTF-8");
            // names are sent already encoded by the app, so decode once more where needed
            return d.contains("%") ? URLDecoder.decode(d, "UTF-8") : d;
        } catch (Exception e) {
            return s;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int status, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        String etag = ex.getResponseHeaders().getFirst("ETag");
        if (etag != null) {
            // The JDK server writes header names as "Etag"; the app looks for "ETag" exactly, so the
            // header goes out on the line after Content-Type.
            ex.getResponseHeaders().remove("ETag");
            ex.getResponseHeaders().get("Content-Type").set(0, type + "\r\nETag: " + etag);
        }
        ex.sendResponseHeaders(status, status == 304 || b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (b.length > 0 && status != 304) os.write(b);
        }
    }
}
