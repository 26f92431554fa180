// Stand-in for the app's REST backend and sign-in service (not available here): a small HTTP
// server on 127.0.0.1 that serves every endpoint of api.APIInterface and oauth.OAuthInterface,
// doing the work on an in-memory store seeded from stubs/stub-backend-data.json.
package com.zalrafen.driviantasks.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.zalrafen.driviantasks.stub.StubStore.bool;
import static com.zalrafen.driviantasks.stub.StubStore.lng;
import static com.zalrafen.driviantasks.stub.StubStore.matches;
import static com.zalrafen.driviantasks.stub.StubStore.num;
import static com.zalrafen.driviantasks.stub.StubStore.str;

/**
 * The stand-in server. Start it with {@link #start(int)} (0 takes any free port) and point the
 * app at {@link #getBaseUrl()} through the "serverUrl" preference of "DrivianServerPrefs";
 * {@link #main(String[])} runs it on port 8000, the app's default.
 * <p>
 * Sign-in: POST /oauth/token/ (password grant) answers an access token; every /api/ request
 * needs "Authorization: Bearer &lt;token&gt;", else 401.
 */
public final class StubBackend {

    /** The data file, relative to the working directory (the project root). */
    public static final String DEFAULT_DATA_FILE = "stubs/stub-backend-data.json";

    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final StubStore store = new StubStore();
    /** access token -> user id */
    private final Map<String, Integer> tokens = new HashMap<>();

    private StubBackend(int port, Path dataFile, boolean daemon) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        store.seed(readData(dataFile), baseUrl);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-backend");
            thread.setDaemon(daemon);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server seeded from {@link #DEFAULT_DATA_FILE}; port 0 takes any free port. */
    public static StubBackend start(int port) {
        return start(port, null);
    }

    /** Starts a server seeded from the given data file (null: the default one). */
    public static StubBackend start(int port, String dataFile) {
        try {
            return new StubBackend(port, dataFile == null ? null : Paths.get(dataFile), true);
        } catch (IOException e) {
            throw new IllegalStateException("stub backend could not start: " + e, e);
        }
    }

    /** Runs the server on port 8000 (or args[0]), with the data file args[1] if given. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        StubBackend backend = new StubBackend(port, args.length > 1 ? Paths.get(args[1]) : null, false);
        System.out.println("Stub backend on " + backend.getBaseUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/" */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Signs in as the app does; returns the access token, or null for wrong credentials. */
    public synchronized String signIn(String login, String password) {
        JsonObject user = findLogin(login);
        if (user == null || password == null || !password.equals(str(user, "password"))) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.get("id").getAsInt());
        return token;
    }

    /** Copies of the stored records of a collection (references as resource URIs). */
    public synchronized List<JsonObject> records(String collection) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject o : store.all(collection)) {
            copies.add(o.deepCopy());
        }
        return copies;
    }

    /** A copy of one stored record, or null. */
    public synchronized JsonObject record(String collection, int id) {
        JsonObject o = store.get(collection, id);
        return o == null ? null : o.deepCopy();
    }

    /** The bytes of a file kept by the server (evidence or attachment), by its URL, or null. */
    public synchronized byte[] file(String url) {
        String[] parts = url.split("/media/");
        if (parts.length < 2) {
            return null;
        }
        StubStore.StoredFile f = store.files.get(parts[1].split("/")[0]);
        return f == null ? null : f.bytes;
    }

    private static JsonObject readData(Path dataFile) throws IOException {
        Path path = dataFile;
        if (path == null) {
            String property = System.getProperty("stub.data");
            path = Paths.get(property != null ? property : DEFAULT_DATA_FILE);
        }
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        InputStream in = StubBackend.class.getResourceAsStream("/stub-backend-data.json");
        if (in == null) {
            throw new IOException("data file not found: " + path.toAbsolutePath());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    // ---- HTTP ----

    /** An HTTP error answer. */
    private static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject body;

        ApiError(int status, String key, String message) {
            super(message);
            this.status = status;
            this.body = new JsonObject();
            body.addProperty(key, message);
        }

        static ApiError notFound() {
            return new ApiError(404, "detail", "Not found.");
        }

        static ApiError badRequest(String field, String message) {
            ApiError error = new ApiError(400, field, message);
            JsonArray messages = new JsonArray();
            messages.add(message);
            error.body.add(field, messages);
            return error;
        }
    }

    private static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] bytes;
    }

    private static final class Request {
        String method;
        String path;
        String[] segments;
        final Map<String, String> query = new LinkedHashMap<>();
        JsonElement json;
        final Map<String, Part> parts = new LinkedHashMap<>();
        JsonObject user;

        /** The body as a JSON object: the JSON sent, or the form fields / text parts. */
        JsonObject body() {
            if (json != null && json.isJsonObject()) {
                return json.getAsJsonObject();
            }
            JsonObject o = new JsonObject();
            for (Part p : parts.values()) {
                if (p.filename == null) {
                    o.addProperty(p.name, new String(p.bytes, StandardCharsets.UTF_8));
                }
            }
            return o;
        }

        Part file(String name) {
            Part p = parts.get(name);
            return p != null && p.filename != null ? p : null;
        }

        String q(String key) {
            return query.get(key);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonElement answer;
        try {
            Request r = parse(exchange);
            if (r.path.startsWith("/media/")) {
                serveFile(exchange, r);
                return;
            }
            synchronized (this) {
                answer = route(r);
            }
            status = answer == null ? 204 : ("POST".equals(r.method) && !r.path.startsWith("/oauth/") ? 201 : 200);
        } catch (ApiError e) {
            status = e.status;
            answer = e.body;
        } catch (RuntimeException e) {
            status = 500;
            JsonObject o = new JsonObject();
            o.addProperty("detail", String.valueOf(e));
            answer = o;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveFile(HttpExchange exchange, Request r) throws IOException {
        StubStore.StoredFile file;
        synchronized (this) {
            file = r.segments.length > 1 ? store.files.get(r.segments[1]) : null;
        }
        if (file == null || !"GET".equals(r.method)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", file.contentType);
        exchange.sendResponseHeaders(200, file.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file.bytes);
        }
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod().toUpperCase(Locale.US);
        r.path = exchange.getRequestURI().getRawPath();
        List<String> segments = new ArrayList<>();
        for (String s : r.path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(decode(s));
            }
        }
        r.segments = segments.toArray(new String[0]);
        parseForm(exchange.getRequestURI().getRawQuery(), r.query);

        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            body = out.toByteArray();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        contentType = contentType == null ? "" : contentType;
        if (body.length > 0) {
            if (contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), r.parts);
            } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> fields = new LinkedHashMap<>();
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
                JsonObject o = new JsonObject();
                fields.forEach(o::addProperty);
                r.json = o;
            } else {
                try {
                    r.json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    throw new ApiError(400, "detail", "JSON parse error.");
                }
            }
        }

        if (r.path.startsWith("/api/")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Integer userId = null;
            if (authorization != null && authorization.startsWith("Bearer ")) {
                synchronized (this) {
                    userId = tokens.get(authorization.substring(7).trim());
                }
            }
            if (userId == null) {
                throw new ApiError(401, "detail", "Invalid token.");
            }
            synchronized (this) {
                r.user = store.get("users", userId);
            }
            if (r.user == null) {
                throw new ApiError(401, "detail", "Invalid token.");
            }
        }
        return r;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            into.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, Part> into) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            headersStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.US);
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerParam(line, "name");
                    part.filename = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            int contentEnd = next - 2; // CRLF before the next delimiter
            part.bytes = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
            if (part.name != null) {
                into.put(part.name, part);
            }
            start = next;
        }
    }

    private static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(name + "=")) {
                String value = piece.substring(name.length() + 1).trim();
                return value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- routing ----

    private static boolean is(Request r, String method, int segments) {
        return r.method.equals(method) && r.segments.length == segments;
    }

    private JsonElement route(Request r) {
        String[] s = r.segments;
        if (s.length == 2 && s[0].equals("oauth") && r.method.equals("POST")) {
            if (s[1].equals("token")) {
                return token(r);
            }
            if (s[1].equals("password_reset")) {
                return passwordReset(r);
            }
        }
        if (s.length < 3 || !s[0].equals("api") || !s[1].equals("v1")) {
            throw ApiError.notFound();
        }
        // From here on the segments are the path after /api/v1/: collection[/id[/sub[/subId[/subSub]]]]
        r.segments = Arrays.copyOfRange(s, 2, s.length);
        String collection = r.segments[0];
        int id = r.segments.length > 1 ? parseId(r.segments[1]) : -1;
        switch (collection) {
            case "tasks":
                return tasks(r, id);
            case "task_status":
                if (is(r, "POST", 1)) {
                    return postTaskStatus(r);
                }
                break;
            case "evidences":
                if (is(r, "POST", 1)) {
                    return postEvidence(r);
                }
                if (is(r, "DELETE", 2)) {
                    if (!store.delete("evidences", id)) {
                        throw ApiError.notFound();
                    }
                    return null;
                }
                if (is(r, "GET", 2)) {
                    return one("evidences", id);
                }
                break;
            case "forms":
                if (is(r, "PATCH", 2)) {
                    return patchForm(r, id);
                }
                if (is(r, "GET", 2)) {
                    return one("forms", id);
                }
                break;
            case "users":
                return users(r, id);
            case "workplans":
                return workPlans(r, id);
            case "vehicle_expenses":
                if (is(r, "POST", 1) || is(r, "PATCH", 2)) {
                    return saveExpense(r, id);
                }
                if (is(r, "GET", 1)) {
                    return list(r, "vehicle_expenses", "-timestamp");
                }
                if (is(r, "GET", 2)) {
                    return one("vehicle_expenses", id);
                }
                break;
            case "clock_out":
            case "recording_trips":
                if (is(r, "POST", 1)) {
                    return postJobMode(r, collection);
                }
                if (is(r, "GET", 1)) {
                    return list(r, collection, "-timestamp");
                }
                break;
            case "task_users":
            case "locations":
                if (is(r, "PATCH", 2)) {
                    JsonObject record = existing(collection, id);
                    store.apply(collection, record, bodyObject(r));
                    return store.view(collection, record);
                }
                // fall through: GET as the plain collections
            case "organizations":
            case "materials":
            case "modules":
            case "vehicles":
            case "expense_types":
            case "task_types":
                if (is(r, "GET", 1)) {
                    return list(r, collection, collection.equals("modules") ? null : "name");
                }
                if (is(r, "GET", 2)) {
                    return one(collection, id);
                }
                break;
            default:
                throw ApiError.notFound();
        }
        throw new ApiError(405, "detail", "Method \"" + r.method + "\" not allowed.");
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw ApiError.notFound();
        }
    }

    private JsonObject existing(String collection, int id) {
        JsonObject record = store.get(collection, id);
        if (record == null) {
            throw ApiError.notFound();
        }
        return record;
    }

    private JsonObject one(String collection, int id) {
        return store.view(collection, existing(collection, id));
    }

    private static JsonObject bodyObject(Request r) {
        JsonObject body = r.body();
        if (body == null) {
            throw new ApiError(400, "detail", "A JSON object is expected.");
        }
        return body;
    }

    /** The page of a list: {"count", "next", "previous", "results"}; page and page_size params. */
    private JsonObject page(Request r, List<JsonObject> items) {
        int size = intParam(r, "page_size", DEFAULT_PAGE_SIZE);
        int page = intParam(r, "page", 1);
        size = Math.max(1, Math.min(size, 1000));
        page = Math.max(1, page);
        int from = Math.min((page - 1) * size, items.size());
        int to = Math.min(from + size, items.size());
        JsonObject out = new JsonObject();
        out.addProperty("count", items.size());
        out.addProperty("next", to < items.size() ? pageUrl(r, page + 1) : null);
        out.addProperty("previous", page > 1 ? pageUrl(r, page - 1) : null);
        JsonArray results = new JsonArray();
        for (JsonObject item : items.subList(from, to)) {
            results.add(item);
        }
        out.add("results", results);
        return out;
    }

    private static int intParam(Request r, String key, int fallback) {
        try {
            return r.q(key) == null ? fallback : Integer.parseInt(r.q(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String pageUrl(Request r, int page) {
        Map<String, String> params = new LinkedHashMap<>(r.query);
        params.put("page", String.valueOf(page));
        StringBuilder url = new StringBuilder(baseUrl).append(r.path.substring(1)).append('?');
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) {
                url.append('&');
            }
            first = false;
            try {
                url.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return url.toString();
    }

    private static final List<String> RESERVED = Arrays.asList(
            "page", "page_size", "ordering", "search", "fields", "exclude", "format");

    /**
     * A plain list: every query parameter naming a field filters on it (comma-separated values
     * match any), "search" looks in the text fields, "exclude" leaves out ids, "ordering" sorts.
     */
    private JsonObject list(Request r, String collection, String defaultOrdering) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject record : store.all(collection)) {
            if (passesFilters(r, record)) {
                out.add(store.view(collection, record));
            }
        }
        StubStore.sort(out, r.q("ordering") != null ? r.q("ordering") : defaultOrdering);
        return page(r, out);
    }

    private static boolean passesFilters(Request r, JsonObject record) {
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (!RESERVED.contains(e.getKey()) && record.has(e.getKey()) && !matches(record.get(e.getKey()), e.getValue())) {
                return false;
            }
        }
        String exclude = r.q("exclude");
        if (exclude != null && !exclude.trim().isEmpty()
                && Arrays.asList(exclude.replace(" ", "").split(",")).contains(record.get("id").getAsString())) {
            return false;
        }
        return StubStore.containsText(record, r.q("search"));
    }

    /** Keeps only the fields named in the "fields" parameter. */
    private static JsonObject project(JsonObject view, String fields) {
        if (fields == null || fields.trim().isEmpty()) {
            return view;
        }
        JsonObject out = new JsonObject();
        for (String f : fields.split(",")) {
            f = f.trim();
            if (view.has(f)) {
                out.add(f, view.get(f));
            }
        }
        return out;
    }

    // ---- sign-in ----

    private JsonObject findLogin(String login) {
        if (login == null) {
            return null;
        }
        for (JsonObject user : store.all("users")) {
            if (login.trim().equalsIgnoreCase(str(user, "login")) || login.trim().equalsIgnoreCase(str(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    /** POST /oauth/token/ grant_type=password&username&password */
    private JsonObject token(Request r) {
        JsonObject body = r.body();
        if (!"password".equals(str(body, "grant_type"))) {
            throw new ApiError(400, "error", "unsupported_grant_type");
        }
        String token = signIn(str(body, "username"), str(body, "password"));
        if (token == null) {
            ApiError error = new ApiError(400, "error", "invalid_grant");
            error.body.addProperty("error_description", "Invalid credentials given.");
            throw error;
        }
        JsonObject user = store.get("users", tokens.get(token));
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("token_type", "Bearer");
        // The tokens map is never pruned, so in this stub a token stays valid until the server
        // stops, whatever expires_in announces.
        out.addProperty("expires_in", 36000);
        out.addProperty("scope", "read write");
        out.addProperty("resource_uri", str(user, "resource_uri"));
        return out;
    }

    /** POST /oauth/password_reset/ email: known emails get a reset, others a 400. */
    private JsonObject passwordReset(Request r) {
        String email = str(r.body(), "email");
        JsonObject user = null;
        for (JsonObject u : store.all("users")) {
            if (email != null && email.trim().equalsIgnoreCase(str(u, "email"))) {
                user = u;
            }
        }
        if (user == null) {
            ApiError error = new ApiError(400, "error", "unknown_email");
            error.body.addProperty("error_description", "No account uses this email.");
            throw error;
        }
        JsonObject reset = new JsonObject();
        reset.addProperty("email", str(user, "email"));
        reset.addProperty("user", str(user, "resource_uri"));
        reset.addProperty("timestamp", StubStore.now());
        // No e-mail is sent here. The reset is only recorded in the in-memory password_resets
        // collection, even though the answer below says an e-mail has been sent.
        store.insert("password_resets", reset);
        JsonObject out = new JsonObject();
        out.addProperty("detail", "Password reset e-mail has been sent.");
        return out;
    }

    // ---- tasks ----

    private JsonElement tasks(Request r, int id) {
        String[] s = r.segments;
        if (is(r, "GET", 1)) {
            return listTasks(r);
        }
        if (is(r, "POST", 1)) {
            return createTask(r);
        }
        if (is(r, "PATCH", 1)) {
            if (r.json == null || !r.json.isJsonArray()) {
                throw new ApiError(400, "detail", "A list of tasks is expected.");
            }
            JsonArray out = new JsonArray();
            for (JsonElement element : r.json.getAsJsonArray()) {
                JsonObject change = element.getAsJsonObject();
                out.add(patchTask(existing("tasks", num(change, "id")), change));
            }
            return out;
        }
        if (is(r, "GET", 2)) {
            return project(one("tasks", id), r.q("fields"));
        }
        if (is(r, "PATCH", 2)) {
            return patchTask(existing("tasks", id), bodyObject(r));
        }
        JsonObject task = existing("tasks", id);
        String taskUri = str(task, "resource_uri");
        String sub = s.length > 2 ? s[2] : "";
        if (sub.equals("users") && is(r, "PATCH", 3)) {
            return patchTaskUsers(task, bodyObject(r));
        }
        if (sub.equals("materials")) {
            if (is(r, "GET", 3)) {
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject m : store.all("task_materials")) {
                    if (taskUri.equals(str(m, "task"))) {
                        out.add(taskMaterialView(m));
                    }
                }
                StubStore.sort(out, "name");
                return page(r, out);
            }
            if (is(r, "POST", 3)) {
                return postTaskMaterial(task, bodyObject(r));
            }
            if (is(r, "PATCH", 4)) {
                JsonObject entry = taskMaterial(taskUri, parseId(s[3]));
                if (entry == null) {
                    throw ApiError.notFound();
                }
                store.apply("task_materials", entry, bodyObject(r));
                return taskMaterialView(entry);
            }
        }
        if (sub.equals("attachments")) {
            if (is(r, "GET", 3)) {
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject a : store.all("attachments")) {
                    if (taskUri.equals(str(a, "task"))) {
                        out.add(store.view("attachments", a));
                    }
                }
                return page(r, out);
            }
            if (is(r, "POST", 3)) {
                Part file = r.file("file");
                if (file == null) {
                    throw ApiError.badRequest("file", "No file was submitted.");
                }
                JsonObject attachment = new JsonObject();
                attachment.addProperty("task", taskUri);
                attachment.addProperty("original_name", file.filename);
                attachment.addProperty("description", str(r.body(), "description") == null ? "" : str(r.body(), "description"));
                String url = store.keepFile(baseUrl, file.filename, file.contentType, file.bytes);
                attachment.addProperty("file", url);
                attachment.addProperty("name", url.substring(url.lastIndexOf('/') + 1));
                return store.view("attachments", store.insert("attachments", attachment));
            }
        }
        throw ApiError.notFound();
    }

    /**
     * GET /tasks/: user_id, current_status, classification, on_schedule, only_today, today
     * (with only_today: also earlier days' open tasks), min/max_scheduled_start_datetime
     * ("yyyy-MM-dd HH:mm:ss"), search, exclude, ordering, fields, page, page_size.
     */
    private JsonObject listTasks(Request r) {
        long todayStart = StubStore.dayStart(0);
        long todayEnd = StubStore.dayStart(1) - 1;
        long min = dateParam(r.q("min_scheduled_start_datetime"), Long.MIN_VALUE);
        long max = dateParam(r.q("max_scheduled_start_datetime"), Long.MAX_VALUE);
        boolean onlyToday = "true".equalsIgnoreCase(r.q("only_today"));
        boolean previous = "true".equalsIgnoreCase(r.q("today"));
        List<String> excluded = r.q("exclude") == null ? new ArrayList<>() : Arrays.asList(r.q("exclude").replace(" ", "").split(","));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject task : store.all("tasks")) {
            JsonObject v = store.view("tasks", task);
            long start = lng(v, "scheduled_start_datetime");
            boolean keep = matches(v.get("user_id"), r.q("user_id"))
                    && matches(v.get("current_status"), r.q("current_status"))
                    && matches(v.get("classification"), r.q("classification"))
                    && matches(v.get("on_schedule"), r.q("on_schedule"))
                    && !excluded.contains(v.get("id").getAsString())
                    && start >= min && start <= max
                    && StubStore.containsText(v, r.q("search"), "id", "description", "location_name", "type_name",
                    "object_id", "cargo_identifier");
            if (keep && (onlyToday || previous)) {
                keep = isToday(v, todayStart, todayEnd)
                        || (previous && num(v, "current_status") != 0 && start > 0 && start < todayStart);
            }
            if (keep) {
                out.add(v);
            }
        }
        StubStore.sort(out, r.q("ordering"));
        JsonObject page = page(r, out);
        JsonArray projected = new JsonArray();
        for (JsonElement e : page.getAsJsonArray("results")) {
            projected.add(project(e.getAsJsonObject(), r.q("fields")));
        }
        page.add("results", projected);
        return page;
    }

    /** A task of today: scheduled to start, started or ended today. */
    private static boolean isToday(JsonObject task, long todayStart, long todayEnd) {
        for (String field : new String[]{"scheduled_start_datetime", "start_date", "end_date"}) {
            long t = lng(task, field);
            if (t >= todayStart && t <= todayEnd) {
                return true;
            }
        }
        return false;
    }

    private static long dateParam(String value, long fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        String v = value.trim().replace('T', ' ').replace('+', ' ');
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(v).getTime() / 1000;
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        throw ApiError.badRequest("scheduled_start_datetime", "Enter a valid date/time.");
    }

    /**
     * POST /tasks/: a new task for the signed-in user (unless "user" says otherwise), added to
     * that user's work plan of the day it is scheduled on. "materials" (estimated) become the
     * task's materials.
     */
    private JsonObject createTask(Request r) {
        JsonObject body = bodyObject(r);
        JsonObject task = new JsonObject();
        long now = StubStore.now();
        task.addProperty("description", "");
        task.addProperty("classification", 0);
        task.addProperty("current_status", 2);
        task.addProperty("current_status_description", "");
        task.addProperty("scheduled_start_datetime", now);
        task.addProperty("scheduled_end_datetime", now + 3600);
        task.addProperty("start_date", 0);
        task.addProperty("end_date", 0);
        task.addProperty("arrival_datetime", 0);
        task.addProperty("expected_arrival_datetime", 0);
        task.addProperty("expected_end_datetime", 0);
        task.addProperty("service_time", 0);
        task.addProperty("is_successfully_completed", false);
        task.addProperty("is_seen", false);
        task.addProperty("is_accepted", true);
        task.addProperty("role", 0);
        task.addProperty("task_set_id", 0);
        task.addProperty("task_set_index", 0);
        task.addProperty("required_atomic_task", 0);
        for (String[] kind : StubStore.EVIDENCE_KINDS) {
            task.addProperty("has_" + kind[1] + "_evidences", 0);
        }
        task.addProperty("user", str(r.user, "resource_uri"));
        task.add("type", JsonNull.INSTANCE);
        task.add("location", JsonNull.INSTANCE);
        task.add("start_location", JsonNull.INSTANCE);
        task.add("form", JsonNull.INSTANCE);
        task.add("linked_pickup", JsonNull.INSTANCE);
        JsonObject fields = body.deepCopy();
        JsonElement materials = fields.remove("materials");
        fields.remove("attachments");
        store.apply("tasks", task, fields);
        if (task.get("type").isJsonNull() || store.byUri("task_types", task.get("type")) == null) {
            throw ApiError.badRequest("type", "Invalid task type.");
        }
        if (task.get("user").isJsonNull()) {
            task.addProperty("current_status", 1);
        }
        store.insert("tasks", task);
        if (materials != null && materials.isJsonArray()) {
            for (JsonElement m : materials.getAsJsonArray()) {
                postTaskMaterial(task, m.getAsJsonObject());
            }
        }
        addToWorkPlan(task);
        return store.view("tasks", task);
    }

    private void addToWorkPlan(JsonObject task) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lng(task, "scheduled_start_datetime") * 1000L);
        for (JsonObject workPlanUser : store.all("workplan_users")) {
            JsonObject workPlan = store.byUri("workplans", workPlanUser.get("workplan"));
            if (workPlan != null && day.equals(str(workPlan, "date"))
                    && str(workPlanUser, "user") != null && str(workPlanUser, "user").equals(str(task, "user"))) {
                int index = 0;
                for (JsonObject entry : store.all("workplan_tasks")) {
                    if (str(workPlanUser, "resource_uri").equals(str(entry, "workplan_user"))) {
                        index = Math.max(index, num(entry, "index") + 1);
                    }
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("workplan_user", str(workPlanUser, "resource_uri"));
                entry.addProperty("index", index);
                entry.addProperty("type", "1");
                entry.addProperty("task", str(task, "resource_uri"));
                entry.add("pickup_location", JsonNull.INSTANCE);
                entry.addProperty("pickup_arrival_datetime", 0);
                entry.addProperty("pickup_end_datetime", 0);
                store.insert("workplan_tasks", entry);
                return;
            }
        }
    }

    /** PATCH of a task. {"user": null} refuses it: see refuseTask. */
    private JsonObject patchTask(JsonObject task, JsonObject change) {
        JsonObject fields = change.deepCopy();
        boolean refuse = fields.has("user") && fields.get("user").isJsonNull();
        if (refuse) {
            fields.remove("user");
        }
        store.apply("tasks", task, fields);
        if (refuse) {
            refuseTask(task);
        } else if (fields.has("user") && num(task, "current_status") == 1) {
            task.addProperty("current_status", 2);
        }
        return store.view("tasks", task);
    }

    /** Takes the task off its user and out of every work plan; it becomes unassigned (1). */
    private void refuseTask(JsonObject task) {
        task.add("user", JsonNull.INSTANCE);
        task.addProperty("current_status", 1);
        task.addProperty("is_accepted", false);
        String taskUri = str(task, "resource_uri");
        store.all("workplan_tasks").removeIf(entry -> taskUri.equals(str(entry, "task")));
    }

    /**
     * POST /task_status/: sets the task's status. 3 stamps the start (first time), 0 the end and
     * whether it succeeded, 1 refuses the task.
     */
    private JsonObject postTaskStatus(Request r) {
        JsonObject body = bodyObject(r);
        JsonObject task = store.byUri("tasks", StubStore.toRef("tasks", body.get("task")));
        if (task == null) {
            throw ApiError.badRequest("task", "Invalid hyperlink - Object does not exist.");
        }
        int status = num(body, "status");
        if (status < 0 || status > 4 || !body.has("status")) {
            throw ApiError.badRequest("status", "\"" + str(body, "status") + "\" is not a valid choice.");
        }
        long timestamp = lng(body, "timestamp") > 0 ? lng(body, "timestamp") : StubStore.now();
        if (status == 1) {
            refuseTask(task);
        } else {
            task.addProperty("current_status", status);
            task.addProperty("current_status_description", str(body, "description") == null ? "" : str(body, "description"));
            if (status == 3 && lng(task, "start_date") == 0) {
                task.addProperty("start_date", timestamp);
            }
            if (status == 0) {
                task.addProperty("end_date", timestamp);
                task.addProperty("is_successfully_completed", bool(body, "is_successfully_completed"));
            }
        }
        JsonObject record = new JsonObject();
        store.apply("task_status", record, body);
        record.addProperty("timestamp", timestamp);
        record.addProperty("user", str(r.user, "resource_uri"));
        return store.view("task_status", store.insert("task_status", record));
    }

    /** PATCH /tasks/{id}/users/ {"users": [{user, was_present, is_leader}]}: the task's team. */
    private JsonObject patchTaskUsers(JsonObject task, JsonObject body) {
        String taskUri = str(task, "resource_uri");
        List<JsonObject> old = new ArrayList<>();
        for (JsonObject u : store.all("task_users")) {
            if (taskUri.equals(str(u, "task"))) {
                old.add(u);
            }
        }
        JsonArray users = body.has("users") && body.get("users").isJsonArray() ? body.getAsJsonArray("users") : new JsonArray();
        List<JsonObject> team = new ArrayList<>();
        for (JsonElement element : users) {
            JsonObject given = element.getAsJsonObject();
            JsonElement userUri = StubStore.toRef("users", given.get("user"));
            if (store.byUri("users", userUri) == null) {
                throw ApiError.badRequest("users", "Invalid user.");
            }
            JsonObject member = new JsonObject();
            member.addProperty("task", taskUri);
            member.add("user", userUri);
            member.addProperty("was_present", bool(given, "was_present"));
            boolean leader = bool(given, "is_leader");
            for (JsonObject o : old) {
                if (userUri.getAsString().equals(str(o, "user"))) {
                    leader = leader || bool(o, "is_leader");
                }
            }
            member.addProperty("is_leader", leader);
            team.add(member);
        }
        store.all("task_users").removeAll(old);
        for (JsonObject member : team) {
            store.insert("task_users", member);
        }
        return store.view("tasks", task);
    }

    /** A task's material entry, by the catalogue material's id. */
    private JsonObject taskMaterial(String taskUri, int materialId) {
        for (JsonObject m : store.all("task_materials")) {
            if (taskUri.equals(str(m, "task")) && StubStore.idOf(str(m, "material")) == materialId) {
                return m;
            }
        }
        return null;
    }

    /** A task's material as the app's Material: the id is the catalogue material's. */
    private JsonObject taskMaterialView(JsonObject entry) {
        JsonObject v = new JsonObject();
        v.addProperty("id", StubStore.idOf(str(entry, "material")));
        v.addProperty("name", str(entry, "name"));
        v.addProperty("code", str(entry, "code"));
        v.addProperty("used_amount", entry.get("used_amount").getAsDouble());
        v.addProperty("estimated_amount", entry.get("estimated_amount").getAsDouble());
        v.addProperty("resource_uri", str(entry, "task") + "materials/" + v.get("id").getAsInt() + "/");
        return v;
    }

    /** POST /tasks/{id}/materials/ with a catalogue Material and its amounts. */
    private JsonObject postTaskMaterial(JsonObject task, JsonObject body) {
        JsonObject material = store.byUri("materials", StubStore.toRef("materials", body.get("id")));
        if (material == null) {
            throw ApiError.badRequest("id", "Invalid material.");
        }
        String taskUri = str(task, "resource_uri");
        JsonObject entry = taskMaterial(taskUri, material.get("id").getAsInt());
        if (entry == null) {
            entry = new JsonObject();
            entry.addProperty("task", taskUri);
            entry.addProperty("material", str(material, "resource_uri"));
            entry.addProperty("name", str(material, "name"));
            entry.addProperty("code", str(material, "code"));
            entry.addProperty("used_amount", 0.0);
            entry.addProperty("estimated_amount", 0.0);
            store.insert("task_materials", entry);
        }
        for (String amount : new String[]{"used_amount", "estimated_amount"}) {
            if (body.has(amount) && body.get(amount).isJsonPrimitive()) {
                entry.addProperty(amount, body.get(amount).getAsDouble());
            }
        }
        return taskMaterialView(entry);
    }

    /** POST /evidences/: task, type ("0" photo ... "4" tag), code, description, file. */
    private JsonObject postEvidence(Request r) {
        JsonObject body = bodyObject(r);
        JsonObject task = store.byUri("tasks", StubStore.toRef("tasks", body.get("task")));
        if (task == null) {
            throw ApiError.badRequest("task", "Invalid hyperlink - Object does not exist.");
        }
        String type = str(body, "type");
        if (type == null || !Arrays.asList("0", "1", "2", "3", "4").contains(type)) {
            throw ApiError.badRequest("type", "\"" + type + "\" is not a valid choice.");
        }
        Part file = r.file("file");
        if ((type.equals("0") || type.equals("1")) && file == null) {
            throw ApiError.badRequest("file", "No file was submitted.");
        }
        JsonObject evidence = new JsonObject();
        evidence.addProperty("task", str(task, "resource_uri"));
        evidence.addProperty("organization", str(r.user, "organization"));
        evidence.addProperty("type", type);
        evidence.addProperty("code", str(body, "code"));
        evidence.addProperty("description", str(body, "description") == null ? "" : str(body, "description"));
        evidence.addProperty("url_authorization", file == null ? null
                : store.keepFile(baseUrl, file.filename, file.contentType, file.bytes));
        return store.view("evidences", store.insert("evidences", evidence));
    }

    /** PATCH /forms/{id}/ {"items": [...]}: stores the answers (value, checked) by item id. */
    private JsonObject patchForm(Request r, int id) {
        JsonObject form = existing("forms", id);
        JsonObject body = bodyObject(r);
        JsonArray stored = form.has("items") && form.get("items").isJsonArray() ? form.getAsJsonArray("items") : new JsonArray();
        if (body.has("items") && body.get("items").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("items")) {
                JsonObject given = element.getAsJsonObject();
                for (JsonElement s : stored) {
                    JsonObject item = s.getAsJsonObject();
                    if (item.get("id").getAsInt() == num(given, "id")) {
                        for (String key : new String[]{"value", "checked"}) {
                            if (given.has(key)) {
                                item.add(key, given.get(key));
                            }
                        }
                    }
                }
            }
        }
        return store.view("forms", form);
    }

    // ---- users ----

    private JsonElement users(Request r, int id) {
        String[] s = r.segments;
        if (is(r, "GET", 1)) {
            // The organization's people (not devices) unless is_device is asked for.
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject user : store.all("users")) {
                if (matches(user.get("organization"), str(r.user, "organization"))
                        && (r.q("is_device") != null || !bool(user, "is_device"))
                        && passesFilters(r, user)) {
                    out.add(store.view("users", user));
                }
            }
            StubStore.sort(out, r.q("ordering") != null ? r.q("ordering") : "name");
            return page(r, out);
        }
        if (is(r, "GET", 2)) {
            return one("users", id);
        }
        if (is(r, "PATCH", 2)) {
            JsonObject user = existing("users", id);
            JsonObject change = bodyObject(r).deepCopy();
            for (String key : new String[]{"login", "is_device", "organization", "email"}) {
                change.remove(key);
            }
            store.apply("users", user, change);
            return store.view("users", user);
        }
        JsonObject user = existing("users", id);
        if (is(r, "GET", 3) && s[2].equals("permissions")) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : store.all("permissions")) {
                if (str(user, "resource_uri").equals(str(p, "user"))) {
                    out.add(store.view("permissions", p));
                }
            }
            return page(r, out);
        }
        if (is(r, "GET", 3) && s[2].equals("metrics")) {
            return metrics(user, "true".equalsIgnoreCase(r.q("include_previous_tasks")));
        }
        throw ApiError.notFound();
    }

    /**
     * Today's counters of a user, from the tasks: completed = closed today; remaining = assigned,
     * in progress or suspended today (plus earlier days' with includePrevious); total = both;
     * remaining_off_schedule = remaining ones past their scheduled end.
     */
    private JsonObject metrics(JsonObject user, boolean includePrevious) {
        long todayStart = StubStore.dayStart(0);
        long todayEnd = StubStore.dayStart(1) - 1;
        int completed = 0;
        int remaining = 0;
        int offSchedule = 0;
        for (JsonObject task : store.all("tasks")) {
            if (!str(user, "resource_uri").equals(str(task, "user"))) {
                continue;
            }
            int status = num(task, "current_status");
            boolean today = isToday(task, todayStart, todayEnd);
            if (status == 0 && today) {
                completed++;
            } else if ((status == 2 || status == 3 || status == 4)
                    && (today || (includePrevious && lng(task, "scheduled_start_datetime") < todayStart))) {
                remaining++;
                if (!StubStore.isOnSchedule(task)) {
                    offSchedule++;
                }
            }
        }
        JsonObject metrics = new JsonObject();
        metrics.addProperty("total_tasks", completed + remaining);
        metrics.addProperty("completed_tasks", completed);
        metrics.addProperty("remaining_tasks", remaining);
        metrics.addProperty("remaining_off_schedule_tasks", offSchedule);
        JsonObject out = new JsonObject();
        out.add("metrics", metrics);
        return out;
    }

    // ---- work plans ----

    /**
     * GET /workplans/?date&has_group: the signed-in user's work plans;
     * /workplans/{id}/users/: the signed-in user's place in it;
     * /workplans/{id}/users/{id}/tasks/: its rows, by index.
     */
    private JsonElement workPlans(Request r, int id) {
        String me = str(r.user, "resource_uri");
        if (is(r, "GET", 1)) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject plan : store.all("workplans")) {
                boolean grouped = plan.has("group") && !plan.get("group").isJsonNull();
                boolean mine = false;
                for (JsonObject u : store.all("workplan_users")) {
                    mine |= str(plan, "resource_uri").equals(str(u, "workplan")) && me.equals(str(u, "user"));
                }
                if (mine && matches(plan.get("date"), r.q("date"))
                        && (r.q("has_group") == null || Boolean.parseBoolean(r.q("has_group").toLowerCase(Locale.US)) == grouped)) {
                    out.add(store.view("workplans", plan));
                }
            }
            StubStore.sort(out, "date");
            return page(r, out);
        }
        JsonObject plan = existing("workplans", id);
        if (is(r, "GET", 3) && r.segments[2].equals("users")) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject u : store.all("workplan_users")) {
                if (str(plan, "resource_uri").equals(str(u, "workplan")) && me.equals(str(u, "user"))) {
                    out.add(store.view("workplan_users", u));
                }
            }
            return page(r, out);
        }
        if (is(r, "GET", 5) && r.segments[2].equals("users") && r.segments[4].equals("tasks")) {
            JsonObject planUser = existing("workplan_users", parseId(r.segments[3]));
            if (!str(plan, "resource_uri").equals(str(planUser, "workplan"))) {
                throw ApiError.notFound();
            }
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject entry : store.all("workplan_tasks")) {
                if (str(planUser, "resource_uri").equals(str(entry, "workplan_user"))) {
                    out.add(store.view("workplan_tasks", entry));
                }
            }
            StubStore.sort(out, "index");
            if (r.q("page_size") == null) {
                r.query.put("page_size", "100");
            }
            return page(r, out);
        }
        throw ApiError.notFound();
    }

    // ---- vehicles, expenses, job mode ----

    /**
     * POST /vehicle_expenses/ and PATCH /vehicle_expenses/{id}/: the vehicle and the expense type
     * must exist; the vehicle's kilometers rise to the expense's.
     */
    private JsonObject saveExpense(Request r, int id) {
        JsonObject expense = r.method.equals("PATCH") ? existing("vehicle_expenses", id) : new JsonObject();
        if (!r.method.equals("PATCH")) {
            expense.addProperty("user", str(r.user, "resource_uri"));
            expense.addProperty("organization", str(r.user, "organization"));
            expense.addProperty("timestamp", StubStore.now());
            expense.addProperty("description", "");
            expense.addProperty("kilometers", 0.0);
            expense.addProperty("cost", 0.0);
        }
        JsonObject body = bodyObject(r).deepCopy();
        if (body.has("user") && body.get("user").isJsonNull()) {
            body.remove("user");
        }
        store.apply("vehicle_expenses", expense, body);
        JsonObject vehicle = store.byUri("vehicles", expense.get("vehicle"));
        if (vehicle == null) {
            throw ApiError.badRequest("vehicle", "Invalid vehicle.");
        }
        if (store.byUri("expense_types", expense.get("expense_type")) == null) {
            throw ApiError.badRequest("expense_type", "Invalid expense type.");
        }
        if (!r.method.equals("PATCH")) {
            store.insert("vehicle_expenses", expense);
        }
        double kilometers = expense.get("kilometers").getAsDouble();
        if (kilometers > vehicle.get("kilometers").getAsDouble()) {
            vehicle.addProperty("kilometers", kilometers);
        }
        return store.view("vehicle_expenses", expense);
    }

    /**
     * POST /clock_out/ {is_working, user, timestamp, latitude, longitude} and
     * POST /recording_trips/ {is_recording_trips, user, timestamp}: kept, and the user's state
     * follows.
     */
    private JsonObject postJobMode(Request r, String collection) {
        JsonObject record = new JsonObject();
        record.addProperty("user", str(r.user, "resource_uri"));
        record.addProperty("timestamp", StubStore.now());
        JsonObject body = bodyObject(r).deepCopy();
        if (body.has("user") && body.get("user").isJsonNull()) {
            body.remove("user");
        }
        store.apply(collection, record, body);
        JsonObject user = store.byUri("users", record.get("user"));
        if (user == null) {
            throw ApiError.badRequest("user", "Invalid user.");
        }
        String flag = collection.equals("clock_out") ? "is_working" : "is_recording_trips";
        user.addProperty(flag, bool(record, flag));
        return store.view(collection, store.insert(collection, record));
    }
}
