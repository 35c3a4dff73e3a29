/*
 * Answers the app's TotalAccess API calls and Google directions requests from state held in memory
 * and loaded from the seed file. Directions are built as straight lines between the points given,
 * with distances along the great circle instead of along roads.
 */
package apistub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the TotalAccess API (http://127.0.0.1:PORT/TotalAccess-Services/api/...) and for the
 * Google directions service (http://127.0.0.1:PORT/maps/api/directions/json?...), for tests and
 * local runs. Its state lives in memory, loaded from a seed file (stubs/seed.json): officers,
 * clients with their addresses, residences, vehicles, contacts and photos, visits (scheduled
 * relative to the day the server starts) and the app update info and package. It checks
 * credentials and tokens (header Authorization: token), filters visits by date and officer, stores
 * starts, outcomes, addresses, schedules, reassignments and vehicles, searches, pages photos, and
 * answers directions with straight lines between the points. It uses only the JDK's HTTP server
 * and org.json.
 */
public final class ApiStubServer {

    private static final String API = "/TotalAccess-Services/api/";
    private static final String DIRECTIONS = "/maps/api/directions/json";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String APK = "application/vnd.android.package-archive";
    /** Keys a visit copies from its client. */
    private static final String[] CLIENT_KEYS = {"referenceId", "clientDisplayName", "caseNumber",
            "homePhone", "workPhone", "mobilePhone", "primaryPhoneId", "programStage",
            "nextOfficeVisit", "nextCourtHearing", "visitAddress", "residenceDetails"};

    private record Reply(int code, String type, byte[] body) {
    }

    private static final Reply EMPTY = ok("{}");
    /** A missing single item: the app reads a 2xx body that is no object as "not found". */
    private static final Reply NULL = ok("null");
    private static final Reply NOT_FOUND = json(404, "{\"message\":\"Not found\"}");
    private static final Reply BAD_REQUEST = json(400, "{\"message\":\"Bad request\"}");
    private static final Reply UNAUTHORIZED =
            json(401, "{\"message\":\"Authorization has been denied for this request.\"}");

    private final HttpServer server;
    private final LocalDate today = LocalDate.now();
    private final Map<String, JSONObject> officersByName = new HashMap<>();
    private final Map<Integer, JSONObject> officers = new HashMap<>();
    private final Map<Integer, JSONObject> clients = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> visits = new LinkedHashMap<>();
    /** Live sessions: token to account id. */
    private final Map<String, Integer> sessions = new HashMap<>();
    private final JSONObject app;
    private final byte[] appPackage;
    private int nextVisitId = 1;
    private int nextVehicleId = 1;
    private long nextSessionId = 1;
    private boolean verbose;

    private ApiStubServer(HttpServer server, JSONObject seed) throws JSONException {
        this.server = server;
        JSONArray list = seed.getJSONArray("officers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject officer = list.getJSONObject(i);
            officersByName.put(officer.getString("username").toLowerCase(Locale.US), officer);
            officers.put(officer.getInt("accountId"), officer);
        }
        list = seed.getJSONArray("clients");
        for (int i = 0; i < list.length(); i++) {
            JSONObject client = list.getJSONObject(i);
            clients.put(client.getInt("referenceId"), client);
            JSONArray vehicles = client.optJSONArray("vehicles");
            if (vehicles == null) {
                client.put("vehicles", vehicles = new JSONArray());
            }
            for (int v = 0; v < vehicles.length(); v++) {
                nextVehicleId = Math.max(nextVehicleId,
                        vehicles.getJSONObject(v).getInt("clientTransportationId") + 1);
            }
        }
        // Seeded visits: dayOffset counts days from today; start/end are calendar times (HH:mm);
        // an outcome gets its visit id, date, location (the address point) and residence here.
        list = seed.getJSONArray("visits");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            String date = today.plusDays(s.optInt("dayOffset")).toString();
            JSONObject visit = newVisit(s.getInt("visitId"), clients.get(s.getInt("referenceId")),
                    date + "T00:00:00", s.getInt("officer"), s.optInt("order", 1))
                    .put("visitType", s.optString("visitType", "H"))
                    .put("addressChangeCausesRv", s.optBoolean("addressChangeCausesRv"));
            if (s.has("start")) {
                visit.put("calendarStartDate", date + "T" + s.getString("start") + ":00")
                        .put("calendarEndDate", date + "T" + s.getString("end") + ":00");
            }
            JSONObject outcome = s.optJSONObject("outcome");
            if (outcome != null) {
                String at = date + "T" + outcome.remove("time") + ":00";
                JSONObject address = visit.getJSONObject("visitAddress");
                outcome.put("visitId", visit.getInt("visitId")).put("visitedDate", at)
                        .put("latitude", address.getDouble("latitude"))
                        .put("longitude", address.getDouble("longitude"))
                        .put("accuracy", 10.0).put("provider", "gps");
                putAll(outcome, visit.getJSONObject("residenceDetails"));
                visit.put("startDate", at).put("visitOutcome", outcome);
            }
        }
        app = seed.getJSONObject("app");
        appPackage = Base64.getDecoder().decode(app.getString("package"));
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port), loaded from seedFile. */
    public static ApiStubServer start(int port, Path seedFile) throws IOException {
        String seed = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiStubServer stub;
        try {
            stub = new ApiStubServer(httpServer, new JSONObject(seed));
        } catch (JSONException ex) {
            throw new IOException("Bad seed file " + seedFile, ex);
        }
        httpServer.createContext("/", stub::handle);
        httpServer.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String apiRoot() {
        return "http://127.0.0.1:" + getPort() + "/TotalAccess-Services/api";
    }

    public String mapsRoot() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests: the day (yyyy-MM-dd) that seeded visits with dayOffset 0 are scheduled for. */
    public String today() {
        return today.toString();
    }

    /** For tests: a copy of a stored visit as GET visit/{id} serves it, or null. */
    public synchronized JSONObject getVisit(int visitId) {
        JSONObject visit = visits.get(visitId);
        return visit == null ? null : served(visit);
    }

    /** Starts the server on port args[0] (default 8777) with stubs/seed.json and prints the roots. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8777;
        ApiStubServer stub = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/seed.json"));
        stub.verbose = true;
        System.out.println("apiUrlRoot:  " + stub.apiRoot());
        System.out.println("mapsUrlRoot: " + stub.mapsRoot());
    }

    //region HTTP

    private static Reply json(int code, Object value) {
        return new Reply(code, JSON, String.valueOf(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object value) {
        return json(200, value);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                if (path.equals(DIRECTIONS) && ex.getRequestMethod().equals("GET")) {
                    reply = directions(ex.getRequestURI().getRawQuery());
                } else if (path.startsWith(API)) {
                    String[] p = path.substring(API.length()).split("/", -1);
                    reply = api(ex.getRequestMethod(), p, body,
                            ex.getRequestHeaders().getFirst("Authorization"), ex.getResponseHeaders());
                } else {
                    reply = NOT_FOUND;
                }
            }
        } catch (JSONException | NumberFormatException bad) {
            reply = BAD_REQUEST;
        } catch (RuntimeException failure) {
            failure.printStackTrace();
            reply = json(500, "{\"message\":" + JSONObject.quote(failure.toString()) + "}");
        }
        if (verbose) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply api(String method, String[] p, JSONObject body, String token, Headers headers)
            throws JSONException {
        String route = method + " " + p[0] + (p.length > 1 ? "/" : "");
        int id = p.length > 1 && p[1].matches("-?\\d{1,9}") ? Integer.parseInt(p[1]) : 0;
        if (route.equals("POST auth/") && p[1].equals("credentials")) {
            return login(body, headers);
        } else if (route.equals("GET apps/") && p.length == 2) {
            JSONArray result = new JSONArray();
            if (p[1].equals(app.getString("appId"))) {
                result.put(new JSONObject().put("version", app.getInt("version"))
                        .put("packageFile", app.getString("packageFile"))
                        .put("title", app.getString("title")));
            }
            return ok(result);
        } else if (route.equals("GET apps/") && p.length == 3 && p[1].equals("packages")) {
            return p[2].equals(app.getString("appId")) ? new Reply(200, APK, appPackage) : NOT_FOUND;
        }
        Integer accountId = token == null ? null : sessions.get(token);
        if (accountId == null) {
            return UNAUTHORIZED;
        }
        JSONObject visit = visits.get(id);
        switch (route) {
            case "POST auth/":
                if (!p[1].equals("logout")) {
                    return NOT_FOUND;
                }
                sessions.remove(token);
                return EMPTY;
            case "GET ping":
                return EMPTY;
            case "GET visits/": {
                JSONArray result = new JSONArray();
                for (JSONObject v : visitsOn(p[1], accountId)) {
                    result.put(served(v));
                }
                return ok(result);
            }
            case "GET visit/":
                return visit == null ? NULL : ok(served(visit));
            case "PUT visit/":
                return visit == null ? NOT_FOUND : putVisit(visit, body);
            case "PUT address/":
                if (visit == null) {
                    return NOT_FOUND;
                }
                visit.put("visitAddress", body.getJSONObject("address"));
                return EMPTY;
            case "GET contacts/":
                return ok(clientList(visit, "contacts"));
            case "GET photos/": {
                // photos/{visitId} gives all; photos/{visitId}/{count}/{page} one page (from 1), and
                // an empty page is 404, which the gallery (110) reports as "no photos"
                JSONArray all = clientList(visit, "photos");
                JSONArray result = new JSONArray();
                int count = p.length > 3 ? Integer.parseInt(p[2]) : all.length();
                int first = p.length > 3 ? (Integer.parseInt(p[3]) - 1) * count : 0;
                for (int i = Math.max(first, 0); i < all.length() && i < first + count; i++) {
                    result.put(new JSONObject().put("photo", all.getString(i))
                            .put("photoId", visit.getInt("referenceId") * 100 + i + 1));
                }
                return p.length > 3 && result.length() == 0 ? NOT_FOUND : ok(result);
            }
            case "GET search/":
                return ok(search(String.join("/", Arrays.copyOfRange(p, 1, p.length))));
            case "POST schedule":
                return schedule(body, accountId);
            case "GET vehicles/":
                return ok(clientList(visit, "vehicles"));
            case "GET vehicle/": {
                JSONArray owner = vehiclesHolding(id);
                return owner == null ? NULL : ok(owner.get(indexOf(owner, id)));
            }
            case "POST vehicle":
                return saveVehicle(body);
            case "POST delVehicle": {
                int vehicleId = body.getInt("clientTransportationId");
                JSONArray owner = vehiclesHolding(vehicleId);
                if (owner == null) {
                    return NOT_FOUND;
                }
                owner.remove(indexOf(owner, vehicleId));
                return EMPTY;
            }
            default:
                return NOT_FOUND;
        }
    }

    //endregion

    //region Behaviour

    /** POST auth/credentials: failCode 0 ok, 1 bad credentials, 2 inactive, 3 locked, 4 expired, 7 already logged in. */
    private Reply login(JSONObject body, Headers headers) throws JSONException {
        JSONObject officer = officersByName.get(body.optString("username").trim().toLowerCase(Locale.US));
        String state = officer == null ? null : officer.getString("state");
        int failCode;
        if (officer == null || !officer.getString("password").equals(body.optString("password"))) {
            failCode = 1;
        } else if (!state.equals("active")) {
            failCode = state.equals("inactive") ? 2 : state.equals("locked") ? 3 : 4;
        } else {
            failCode = officer.optBoolean("alreadyLoggedIn") ? 7 : 0;
        }
        JSONObject session = new JSONObject().put("id", 0).put("accountId", 0)
                .put("failCode", failCode).put("passwordExpiry", JSONObject.NULL);
        if (failCode == 0) {
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, officer.getInt("accountId"));
            headers.add("Set-Cookie", "TASESSION=" + UUID.randomUUID() + "; Path=/; HttpOnly");
            session.put("id", nextSessionId++).put("token", token)
                    .put("accountId", officer.getInt("accountId"));
            if (officer.has("passwordExpiresInHours")) {
                session.put("passwordExpiry", LocalDateTime.now()
                        .plusHours(officer.getInt("passwordExpiresInHours"))
                        .format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm")));
            } else if (officer.has("passwordExpiry")) {
                session.put("passwordExpiry", officer.get("passwordExpiry"));
            }
        }
        return ok(session);
    }

    /** PUT visit/{id}: an outcome, a reassignment, a start or a cancelled start, told apart by keys. */
    private Reply putVisit(JSONObject visit, JSONObject body) throws JSONException {
        JSONObject result = body.optJSONObject("visitResult");
        int officerId = body.optInt("officerId", -1);
        if (result != null) {
            JSONObject written = result.getJSONObject("visitOutcome");
            JSONObject outcome = new JSONObject().put("visitId", visit.getInt("visitId"));
            for (String key : new String[]{"visitedDate", "visitedType", "success", "comment",
                    "caseNumberVerifiedVia"}) {
                outcome.putOpt(key, written.opt(key));
            }
            JSONObject location = written.optJSONObject("visitLocation");
            JSONObject point = location == null ? null : location.optJSONObject("location");
            if (point != null) {
                outcome.put("latitude", point.getDouble("latitude"))
                        .put("longitude", point.getDouble("longitude"))
                        .putOpt("accuracy", location.opt("accuracy"))
                        .putOpt("provider", location.opt("provider"));
            }
            JSONObject residence = result.optJSONObject("residenceDetails");
            if (residence != null) {
                visit.put("residenceDetails", residence);
                putAll(outcome, residence);
            }
            visit.putOpt("startDate", body.opt("visitStart")).put("visitOutcome", outcome);
        } else if (officerId > 0) {
            JSONObject officer = officers.get(officerId);
            if (officer == null) {
                return NOT_FOUND;
            }
            if (visit.getJSONObject("visitingOfficer").getInt("accountId") != officerId) {
                String date = visit.getString("visitDate").substring(0, 10);
                visit.put("order", visitsOn(date, officerId).size() + 1)
                        .put("visitingOfficer", officerRef(officer));
            }
        } else if (body.has("visitStart")) {
            visit.put("startDate", body.getString("visitStart"));
        } else {
            visit.remove("startDate");
        }
        return EMPTY;
    }

    /** POST schedule: visitId 0 schedules the client of referenceId, otherwise a revisit. */
    private Reply schedule(JSONObject body, int accountId) throws JSONException {
        String date = body.getString("visitDate");
        if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            date += "T00:00:00";
        } else if (!date.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*")) {
            return BAD_REQUEST;
        }
        int order = visitsOn(date.substring(0, 10), accountId).size() + 1;
        int visitId = body.optInt("visitId");
        JSONObject visit;
        if (visitId > 0) {
            JSONObject original = visits.get(visitId);
            if (original == null) {
                return NOT_FOUND;
            }
            // A revisit: a copy of the visit with a new id and no start, outcome or calendar times
            visit = copy(original);
            for (String key : new String[]{"visitOutcome", "startDate", "calendarStartDate",
                    "calendarEndDate"}) {
                visit.remove(key);
            }
            visit.put("visitId", nextVisitId++).put("visitDate", date).put("dueDate", date)
                    .put("order", order).put("visitingOfficer", officerRef(officers.get(accountId)));
            visits.put(visit.getInt("visitId"), visit);
        } else {
            JSONObject client = clients.get(body.optInt("referenceId"));
            if (client == null) {
                return NOT_FOUND;
            }
            visit = newVisit(nextVisitId, client, date, accountId, order);
        }
        return ok(new JSONObject().put("visitId", visit.getInt("visitId")));
    }

    /** POST vehicle: adds the vehicle to the visit's client when its id is 0, else replaces it. */
    private Reply saveVehicle(JSONObject body) throws JSONException {
        JSONObject visit = visits.get(body.optInt("visitId"));
        JSONObject vehicle = body.getJSONObject("vehicle");
        int id = vehicle.optInt("clientTransportationId");
        JSONArray vehicles = id == 0 && visit != null
                ? clients.get(visit.getInt("referenceId")).getJSONArray("vehicles")
                : vehiclesHolding(id);
        if (vehicles == null) {
            return NOT_FOUND;
        }
        if (id == 0) {
            vehicles.put(vehicle.put("clientTransportationId", nextVehicleId++));
        } else {
            vehicles.put(indexOf(vehicles, id), vehicle);
        }
        for (int i = 0; vehicle.optBoolean("isPrimary") && i < vehicles.length(); i++) {
            if (vehicles.get(i) != vehicle) {
                vehicles.getJSONObject(i).put("isPrimary", false);
            }
        }
        return ok(vehicle);
    }

    /** Visits, then clients without any visit (visitId 0), whose name or case number holds keyword. */
    private JSONArray search(String keyword) throws JSONException {
        String key = keyword.trim().toLowerCase(Locale.US);
        JSONArray result = new JSONArray();
        Set<Integer> scheduled = new HashSet<>();
        for (JSONObject visit : visits.values()) {
            scheduled.add(visit.getInt("referenceId"));
            if (matches(visit, key)) {
                result.put(served(visit));
            }
        }
        for (JSONObject client : clients.values()) {
            if (!scheduled.contains(client.getInt("referenceId")) && matches(client, key)) {
                JSONObject unassigned = new JSONObject().put("visitId", 0);
                for (String k : CLIENT_KEYS) {
                    unassigned.putOpt(k, copyValue(client.opt(k)));
                }
                result.put(unassigned);
            }
        }
        return result;
    }

    private static boolean matches(JSONObject item, String key) {
        return item.optString("clientDisplayName").toLowerCase(Locale.US).contains(key)
                || item.optString("caseNumber").toLowerCase(Locale.US).contains(key);
    }

    //endregion

    //region Helpers

    private JSONObject newVisit(int visitId, JSONObject client, String date, int accountId,
                                int order) throws JSONException {
        JSONObject visit = new JSONObject().put("visitId", visitId).put("visitType", "H")
                .put("visitDate", date).put("dueDate", date).put("order", order)
                .put("addressChangeCausesRv", false)
                .put("visitingOfficer", officerRef(officers.get(accountId)));
        for (String key : CLIENT_KEYS) {
            visit.putOpt(key, copyValue(client.opt(key)));
        }
        visits.put(visitId, visit);
        nextVisitId = Math.max(nextVisitId, visitId + 1);
        return visit;
    }

    /** The officer's visits on date (yyyy-MM-dd), by order. */
    private List<JSONObject> visitsOn(String date, int accountId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject visit : visits.values()) {
            if (visit.getString("visitDate").startsWith(date)
                    && visit.getJSONObject("visitingOfficer").getInt("accountId") == accountId) {
                result.add(visit);
            }
        }
        result.sort((a, b) -> Integer.compare(a.optInt("order"), b.optInt("order")));
        return result;
    }

    /** A copy of the stored visit with clientVehicle: the client's primary (or first) vehicle. */
    private JSONObject served(JSONObject visit) {
        try {
            JSONArray vehicles = clients.get(visit.getInt("referenceId")).getJSONArray("vehicles");
            JSONObject chosen = null;
            for (int i = 0; i < vehicles.length(); i++) {
                if (chosen == null || vehicles.getJSONObject(i).optBoolean("isPrimary")
                        && !chosen.optBoolean("isPrimary")) {
                    chosen = vehicles.getJSONObject(i);
                }
            }
            return copy(visit).putOpt("clientVehicle", chosen == null ? null : copy(chosen));
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A copy of the array under key of the visit's client (empty for an unknown visit). */
    private JSONArray clientList(JSONObject visit, String key) throws JSONException {
        JSONArray list = visit == null ? null : clients.get(visit.getInt("referenceId")).optJSONArray(key);
        return list == null ? new JSONArray() : new JSONArray(list.toString());
    }

    /** The vehicles array (of any client) that holds vehicle id, or null. */
    private JSONArray vehiclesHolding(int id) throws JSONException {
        for (JSONObject client : clients.values()) {
            if (indexOf(client.getJSONArray("vehicles"), id) >= 0) {
                return client.getJSONArray("vehicles");
            }
        }
        return null;
    }

    private static int indexOf(JSONArray vehicles, int id) throws JSONException {
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).optInt("clientTransportationId") == id) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject officerRef(JSONObject officer) throws JSONException {
        return new JSONObject().put("accountId", officer.getInt("accountId"))
                .put("name", officer.getString("name"))
                .put("phoneNumber", officer.optString("phoneNumber"));
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    /** An outcome holds its residence's fields at its top level, beside its location. */
    private static void putAll(JSONObject to, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private static Object copyValue(Object value) throws JSONException {
        return value instanceof JSONObject ? copy((JSONObject) value) : value;
    }

    //endregion

    //region Directions

    /**
     * Straight-line legs through origin, waypoints and destination, in Google's response shape
     * (routes[].legs[].steps[].polyline.points, one step per leg). A waypoints separator must
     * arrive as %7C: the JDK server refuses a raw "|" in the URL.
     */
    private static Reply directions(String query) throws JSONException {
        // Only origin, waypoints and destination are read, and every other parameter (mode, key
        // and so on) is ignored. Each point must be a "lat,lng" pair. Google's service also
        // accepts addresses or place ids and geocodes them, but here any other text fails in
        // latLng and gives INVALID_REQUEST with no routes. For example,
        // waypoints=optimize:true|1,2 fails on Double.parseDouble("optimize:true"), where Google
        // would reorder the stops.
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        List<double[]> points = new ArrayList<>();
        try {
            points.add(latLng(params.get("origin")));
            String waypoints = params.getOrDefault("waypoints", "");
            for (String waypoint : waypoints.isEmpty() ? new String[0] : waypoints.split("\\|")) {
                points.add(latLng(waypoint));
            }
            points.add(latLng(params.get("destination")));
        } catch (RuntimeException ex) {
            return ok(new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray()));
        }
        JSONArray legs = new JSONArray();
        JSONArray order = new JSONArray();
        double[] ne = points.get(0).clone();
        double[] sw = points.get(0).clone();
        for (int i = 1; i < points.size(); i++) {
            double[] from = points.get(i - 1);
            double[] to = points.get(i);
            for (int k = 0; k < 2; k++) {
                ne[k] = Math.max(ne[k], to[k]);
                sw[k] = Math.min(sw[k], to[k]);
            }
            // The distance is the great-circle length between the two points rather than a road
            // distance, and the duration assumes a fixed 11.1 m/s. For example, 1000 m gives 90 s,
            // shown as "2 mins" because Math.round(1.5) is 2.
            int meters = (int) Math.round(distance(from, to));
            int seconds = (int) Math.round(meters / 11.1);  // about 40 km/h
            JSONObject step = new JSONObject()
                    .put("distance", new JSONObject().put("value", meters)
                            .put("text", String.format(Locale.US, "%.1f km", meters / 1000.0)))
                    .put("duration", new JSONObject().put("value", seconds)
                            .put("text", Math.max(1, Math.round(seconds / 60.0)) + " mins"))
                    .put("start_location", location(from))
                    .put("end_location", location(to));
            // Both addresses are empty strings, where Google fills in the formatted address of
            // each end of the leg.
            JSONObject leg = copy(step).put("start_address", "").put("end_address", "")
                    .put("via_waypoint", new JSONArray());
            // Each leg has one step with a fixed instruction and travel mode DRIVING, whatever
            // mode the request named.
            step.put("html_instructions", "Head straight to the destination")
                    .put("polyline", new JSONObject().put("points", encode(List.of(from, to))))
                    .put("travel_mode", "DRIVING");
            legs.put(leg.put("steps", new JSONArray().put(step)));
            // waypoint_order always lists the waypoints in the order given, one index per
            // waypoint. Google reorders them when the request asks it to optimize. For example, an
            // origin, two waypoints and a destination give four points, so i runs from 1 to 3 and
            // the order becomes [0, 1].
            if (i < points.size() - 1) {
                order.put(i - 1);
            }
        }
        JSONObject route = new JSONObject()
                .put("bounds", new JSONObject().put("northeast", location(ne)).put("southwest", location(sw)))
                .put("copyrights", "Stand-in directions").put("summary", "Straight line")
                .put("legs", legs).put("warnings", new JSONArray()).put("waypoint_order", order)
                .put("overview_polyline", new JSONObject().put("points", encode(points)));
        return ok(new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route)));
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static JSONObject location(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    /** Great-circle distance in meters. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline: per point, the deltas of lat and lng in 1e-5 degrees. */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    //endregion
}
