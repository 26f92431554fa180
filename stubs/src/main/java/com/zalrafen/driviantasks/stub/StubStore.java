// Stand-in for the app's REST backend and sign-in service (not available here): the in-memory
// store of the stand-in server, seeded from stubs/stub-backend-data.json. See StubBackend.
package com.zalrafen.driviantasks.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collections of JSON records, each with "id" and "resource_uri" ("/api/v1/<collection>/<id>/").
 * A reference to another record is stored as that record's resource URI; REFS says which fields
 * are references, and EXPANDED which of them are answered as the whole record.
 */
final class StubStore {

    static final String API = "/api/v1/";

    /** collection -> (field -> referenced collection) */
    static final Map<String, Map<String, String>> REFS = new HashMap<>();
    /** "collection.field" of the references answered as whole records */
    static final List<String> EXPANDED = new ArrayList<>();

    static {
        ref("tasks", "location", "locations", true);
        ref("tasks", "start_location", "locations", true);
        ref("tasks", "type", "task_types", true);
        ref("tasks", "user", "users", true);
        ref("tasks", "form", "forms", true);
        ref("tasks", "linked_pickup", "tasks", true);
        ref("tasks", "group", "task_groups", true);
        ref("users", "organization", "organizations", false);
        ref("users", "default_vehicle", "vehicles", false);
        ref("permissions", "user", "users", false);
        ref("evidences", "task", "tasks", false);
        ref("evidences", "organization", "organizations", false);
        ref("vehicle_expenses", "user", "users", true);
        ref("vehicle_expenses", "vehicle", "vehicles", false);
        ref("vehicle_expenses", "expense_type", "expense_types", true);
        ref("vehicle_expenses", "organization", "organizations", false);
        ref("task_users", "task", "tasks", false);
        ref("task_users", "user", "users", true);
        ref("task_materials", "task", "tasks", false);
        ref("task_materials", "material", "materials", false);
        ref("attachments", "task", "tasks", false);
        ref("workplan_users", "workplan", "workplans", false);
        ref("workplan_users", "user", "users", false);
        ref("workplan_tasks", "workplan_user", "workplan_users", false);
        ref("workplan_tasks", "task", "tasks", true);
        ref("workplan_tasks", "pickup_location", "locations", true);
        ref("clock_out", "user", "users", false);
        ref("recording_trips", "user", "users", false);
        ref("task_status", "task", "tasks", false);
    }

    private static void ref(String collection, String field, String target, boolean expanded) {
        REFS.computeIfAbsent(collection, k -> new HashMap<>()).put(field, target);
        if (expanded) {
            EXPANDED.add(collection + "." + field);
        }
    }

    final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    /** Files kept by key: evidence photos, signatures and attachments. */
    final Map<String, StoredFile> files = new HashMap<>();
    /** Epoch seconds the seed's "*_offset_minutes" values count from. */
    long anchor = now();

    static final class StoredFile {
        final String name;
        final String contentType;
        final byte[] bytes;

        StoredFile(String name, String contentType, byte[] bytes) {
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Epoch seconds of local midnight, days from today. */
    static long dayStart(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis() / 1000;
    }

    static String date(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dayStart(days) * 1000L);
    }

    static String uri(String collection, int id) {
        return API + collection + "/" + id + "/";
    }

    /** The id at the end of a resource URI or URL, or -1. */
    static int idOf(String uriOrId) {
        if (uriOrId == null) {
            return -1;
        }
        String s = uriOrId.endsWith("/") ? uriOrId.substring(0, uriOrId.length() - 1) : uriOrId;
        s = s.substring(s.lastIndexOf('/') + 1);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    List<JsonObject> all(String collection) {
        return collections.computeIfAbsent(collection, k -> new ArrayList<>());
    }

    JsonObject get(String collection, int id) {
        for (JsonObject o : all(collection)) {
            if (o.get("id").getAsInt() == id) {
                return o;
            }
        }
        return null;
    }

    /** The record a resource URI names, or null. */
    JsonObject byUri(String collection, JsonElement uri) {
        if (uri == null || !uri.isJsonPrimitive()) {
            return null;
        }
        return get(collection, idOf(uri.getAsString()));
    }

    /** Adds a record: gives it an id (unless it has one) and its resource URI. */
    JsonObject insert(String collection, JsonObject o) {
        int id = o.has("id") && o.get("id").isJsonPrimitive() ? o.get("id").getAsInt() : 0;
        int last = lastIds.getOrDefault(collection, 0);
        if (id <= 0 || get(collection, id) != null) {
            id = last + 1;
        }
        lastIds.put(collection, Math.max(last, id));
        o.addProperty("id", id);
        o.addProperty("resource_uri", uri(collection, id));
        all(collection).add(o);
        return o;
    }

    boolean delete(String collection, int id) {
        return all(collection).removeIf(o -> o.get("id").getAsInt() == id);
    }

    // ---- seeding ----

    /**
     * Loads the data file: one array of records per collection. In a record, references may be
     * given as ids; "x_offset_minutes": m becomes "x": anchor + m minutes (epoch seconds);
     * "x_offset_days": d becomes "x": the date d days from today ("yyyy-MM-dd"); and
     * "_file": {"name", "content_type", "base64"} is kept as a file whose URL goes to the
     * collection's file field.
     */
    void seed(JsonObject data, String baseUrl) {
        anchor = anchor(data);
        int maxItemId = 0;
        for (Map.Entry<String, JsonElement> c : data.entrySet()) {
            if (!c.getValue().isJsonArray()) {
                continue;
            }
            String collection = c.getKey();
            Map<String, String> refs = REFS.getOrDefault(collection, Collections.emptyMap());
            for (JsonElement element : c.getValue().getAsJsonArray()) {
                JsonObject source = element.getAsJsonObject();
                JsonObject record = new JsonObject();
                for (Map.Entry<String, JsonElement> e : source.entrySet()) {
                    String key = e.getKey();
                    JsonElement value = e.getValue();
                    if (key.endsWith("_offset_minutes")) {
                        record.addProperty(key.substring(0, key.length() - "_offset_minutes".length()),
                                anchor + value.getAsLong() * 60);
                    } else if (key.endsWith("_offset_days")) {
                        record.addProperty(key.substring(0, key.length() - "_offset_days".length()), date(value.getAsInt()));
                    } else if (key.equals("_file")) {
                        JsonObject file = value.getAsJsonObject();
                        String url = keepFile(baseUrl, str(file, "name"), str(file, "content_type"),
                                java.util.Base64.getDecoder().decode(str(file, "base64")));
                        record.addProperty(fileField(collection), url);
                    } else if (refs.containsKey(key)) {
                        record.add(key, toRef(refs.get(key), value));
                    } else {
                        record.add(key, value.deepCopy());
                    }
                }
                if (record.has("items") && record.get("items").isJsonArray()) {
                    for (JsonElement item : record.getAsJsonArray("items")) {
                        JsonObject itemObject = item.getAsJsonObject();
                        if (itemObject.has("id")) {
                            maxItemId = Math.max(maxItemId, itemObject.get("id").getAsInt());
                        } else {
                            itemObject.addProperty("id", ++maxItemId);
                        }
                    }
                }
                insert(collection, record);
            }
        }
    }

    /**
     * Now, moved only as far as needed to keep every seeded time of today (offsets under 12 hours)
     * inside today. Between about 06:00 and 20:00 it is simply now.
     */
    private static long anchor(JsonObject data) {
        long earliest = 0;
        long latest = 0;
        for (Map.Entry<String, JsonElement> c : data.entrySet()) {
            if (!c.getValue().isJsonArray()) {
                continue;
            }
            for (JsonElement element : c.getValue().getAsJsonArray()) {
                for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                    if (e.getKey().endsWith("_offset_minutes") && Math.abs(e.getValue().getAsLong()) < 720) {
                        earliest = Math.min(earliest, e.getValue().getAsLong() * 60);
                        latest = Math.max(latest, e.getValue().getAsLong() * 60);
                    }
                }
            }
        }
        long dayStart = dayStart(0);
        long dayEnd = dayStart(1) - 1;
        return Math.max(dayStart - earliest + 300, Math.min(now(), dayEnd - latest - 300));
    }

    /** The field holding a record's file URL. */
    static String fileField(String collection) {
        return collection.equals("evidences") ? "url_authorization" : "file";
    }

    /** Keeps a file and returns its URL. The URL holds a random key, as a signed URL would. */
    String keepFile(String baseUrl, String name, String contentType, byte[] bytes) {
        String key = java.util.UUID.randomUUID().toString().replace("-", "");
        String safeName = name == null || name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(key, new StoredFile(safeName, contentType == null ? "application/octet-stream" : contentType, bytes));
        return baseUrl + "media/" + key + "/" + safeName;
    }

    // ---- writing ----

    /**
     * Copies the fields of a request body into a record. References become resource URIs, and a
     * value sent as text becomes a number or boolean where the record holds one.
     */
    void apply(String collection, JsonObject record, JsonObject body) {
        Map<String, String> refs = REFS.getOrDefault(collection, Collections.emptyMap());
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String key = e.getKey();
            if (key.equals("id") || key.equals("resource_uri") || key.equals("password")) {
                continue;
            }
            JsonElement value = e.getValue();
            if (refs.containsKey(key)) {
                record.add(key, toRef(refs.get(key), value));
            } else {
                record.add(key, coerce(record.get(key), value));
            }
        }
    }

    /** A reference given as a record, URI, URL or id, as the resource URI. */
    static JsonElement toRef(String target, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (value.isJsonObject()) {
            JsonObject o = value.getAsJsonObject();
            if (o.has("resource_uri") && o.get("resource_uri").isJsonPrimitive()) {
                return toRef(target, o.get("resource_uri"));
            }
            if (o.has("id") && o.get("id").isJsonPrimitive()) {
                return toRef(target, o.get("id"));
            }
            return JsonNull.INSTANCE;
        }
        if (value.isJsonPrimitive()) {
            String s = value.getAsString();
            int id = idOf(s);
            return id > 0 ? new JsonPrimitive(uri(target, id)) : JsonNull.INSTANCE;
        }
        return JsonNull.INSTANCE;
    }

    private static JsonElement coerce(JsonElement current, JsonElement value) {
        if (current == null || !current.isJsonPrimitive() || value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isString()) {
            return value;
        }
        String s = value.getAsString().trim();
        JsonPrimitive c = current.getAsJsonPrimitive();
        if (c.isBoolean() && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return new JsonPrimitive(Boolean.parseBoolean(s.toLowerCase(Locale.US)));
        }
        if (c.isNumber()) {
            try {
                double d = Double.parseDouble(s);
                if (d == Math.rint(d) && !s.contains(".")) {
                    return new JsonPrimitive((long) d);
                }
                return new JsonPrimitive(d);
            } catch (NumberFormatException ignored) {
                return value;
            }
        }
        return value;
    }

    // ---- reading ----

    /** A record as the API answers it: expanded references, computed fields, no secrets. */
    JsonObject view(String collection, JsonObject record) {
        return view(collection, record, 0);
    }

    private JsonObject view(String collection, JsonObject record, int depth) {
        JsonObject v = new JsonObject();
        Map<String, String> refs = REFS.getOrDefault(collection, Collections.emptyMap());
        for (Map.Entry<String, JsonElement> e : record.entrySet()) {
            String key = e.getKey();
            if (key.equals("password") || key.startsWith("_")) {
                continue;
            }
            JsonElement value = e.getValue();
            if (refs.containsKey(key) && EXPANDED.contains(collection + "." + key) && value.isJsonPrimitive()) {
                JsonObject target = byUri(refs.get(key), value);
                v.add(key, target == null || depth >= 3 ? JsonNull.INSTANCE : view(refs.get(key), target, depth + 1));
            } else {
                v.add(key, value.deepCopy());
            }
        }
        if (collection.equals("tasks")) {
            addTaskFields(v, record);
        } else if (collection.equals("forms")) {
            addFormCounts(v);
        }
        return v;
    }

    static final String[][] EVIDENCE_KINDS = {
            {"0", "photos"}, {"1", "signature"}, {"2", "barcode"}, {"3", "qrcode"}, {"4", "tag"}};

    private void addTaskFields(JsonObject v, JsonObject task) {
        String uri = task.get("resource_uri").getAsString();
        JsonArray evidences = new JsonArray();
        Map<String, Integer> byType = new HashMap<>();
        for (JsonObject e : all("evidences")) {
            if (e.has("task") && uri.equals(str(e, "task"))) {
                evidences.add(e.get("resource_uri").getAsString());
                byType.merge(str(e, "type"), 1, Integer::sum);
            }
        }
        v.add("evidences", evidences);
        JsonArray users = new JsonArray();
        for (JsonObject u : all("task_users")) {
            if (uri.equals(str(u, "task"))) {
                users.add(view("task_users", u));
            }
        }
        v.add("users", users);
        for (String[] kind : EVIDENCE_KINDS) {
            int required = num(task, "has_" + kind[1] + "_evidences");
            v.addProperty("has_" + kind[1] + "_evidences", required);
            v.addProperty("left_" + kind[1] + "_evidences", Math.max(0, required - byType.getOrDefault(kind[0], 0)));
        }
        JsonObject user = byUri("users", task.get("user"));
        v.addProperty("user_id", user == null ? 0 : user.get("id").getAsInt());
        JsonObject location = byUri("locations", task.get("location"));
        v.addProperty("location_name", location == null ? null : str(location, "name"));
        JsonObject type = byUri("task_types", task.get("type"));
        v.addProperty("type_name", type == null ? null : str(type, "name"));
        JsonObject pickup = byUri("tasks", task.get("linked_pickup"));
        v.addProperty("linked_pickup_id", pickup == null ? 0 : pickup.get("id").getAsInt());
        v.addProperty("on_schedule", isOnSchedule(task));
    }

    /**
     * A closed task is on schedule when it ended by its scheduled end; an open one while its
     * scheduled end has not passed.
     */
    static boolean isOnSchedule(JsonObject task) {
        long scheduledEnd = lng(task, "scheduled_end_datetime");
        if (scheduledEnd == 0) {
            return true;
        }
        if (num(task, "current_status") == 0) {
            long end = lng(task, "end_date");
            return end == 0 || end <= scheduledEnd;
        }
        return now() <= scheduledEnd;
    }

    /**
     * Yes/no items are valid when answered yes; number and text items when they hold a value.
     */
    private static void addFormCounts(JsonObject form) {
        int valid = 0;
        int invalid = 0;
        if (form.has("items") && form.get("items").isJsonArray()) {
            for (JsonElement element : form.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                String type = str(item, "resourcetype");
                boolean ok;
                if ("NumberQuestion".equals(type) || "TextField".equals(type)) {
                    String value = str(item, "value");
                    ok = value != null && !value.isEmpty();
                } else {
                    ok = item.has("checked") && item.get("checked").isJsonPrimitive() && item.get("checked").getAsBoolean();
                }
                if (ok) {
                    valid++;
                } else {
                    invalid++;
                }
            }
        }
        form.addProperty("valid_items", valid);
        form.addProperty("invalid_items", invalid);
    }

    // ---- lists ----

    /**
     * Sorts by a DRF-style "ordering" ("a,-b"), then by id.
     */
    static void sort(List<JsonObject> list, String ordering) {
        Comparator<JsonObject> comparator = null;
        if (ordering != null) {
            for (String f : ordering.split(",")) {
                f = f.trim();
                if (f.isEmpty()) {
                    continue;
                }
                final boolean desc = f.startsWith("-");
                final String field = desc ? f.substring(1) : f;
                Comparator<JsonObject> c = (a, b) -> compare(a.get(field), b.get(field));
                if (desc) {
                    c = c.reversed();
                }
                comparator = comparator == null ? c : comparator.thenComparing(c);
            }
        }
        Comparator<JsonObject> byId = Comparator.comparingInt(o -> o.get("id").getAsInt());
        list.sort(comparator == null ? byId : comparator.thenComparing(byId));
    }

    private static int compare(JsonElement a, JsonElement b) {
        boolean aNull = a == null || !a.isJsonPrimitive();
        boolean bNull = b == null || !b.isJsonPrimitive();
        if (aNull || bNull) {
            return aNull == bNull ? 0 : (aNull ? -1 : 1);
        }
        JsonPrimitive pa = a.getAsJsonPrimitive();
        JsonPrimitive pb = b.getAsJsonPrimitive();
        if (pa.isNumber() && pb.isNumber()) {
            return Double.compare(pa.getAsDouble(), pb.getAsDouble());
        }
        if (pa.isBoolean() && pb.isBoolean()) {
            return Boolean.compare(pa.getAsBoolean(), pb.getAsBoolean());
        }
        return pa.getAsString().compareToIgnoreCase(pb.getAsString());
    }

    /**
     * True when the value equals one of the comma-separated wanted values. A reference matches its
     * URI or its id; a boolean matches True/False in any case.
     */
    static boolean matches(JsonElement value, String wanted) {
        if (wanted == null || wanted.isEmpty()) {
            return true;
        }
        if (value == null || value.isJsonNull()) {
            for (String w : wanted.split(",")) {
                if (w.trim().equalsIgnoreCase("null") || w.trim().equalsIgnoreCase("none")) {
                    return true;
                }
            }
            return false;
        }
        if (!value.isJsonPrimitive()) {
            return true;
        }
        JsonPrimitive p = value.getAsJsonPrimitive();
        for (String w : wanted.split(",")) {
            w = w.trim();
            if (p.isBoolean()) {
                if (w.equalsIgnoreCase(Boolean.toString(p.getAsBoolean()))
                        || (w.equals("1") && p.getAsBoolean()) || (w.equals("0") && !p.getAsBoolean())) {
                    return true;
                }
            } else if (p.isNumber()) {
                try {
                    if (Double.parseDouble(w) == p.getAsDouble()) {
                        return true;
                    }
                } catch (NumberFormatException ignored) {
                    // not a number: no match
                }
            } else {
                String s = p.getAsString();
                if (s.equalsIgnoreCase(w) || (s.startsWith(API) && String.valueOf(idOf(s)).equals(w))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when any text field of the record contains the search text, ignoring case. */
    static boolean containsText(JsonObject record, String search, String... fields) {
        if (search == null || search.trim().isEmpty()) {
            return true;
        }
        String needle = search.trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, JsonElement> e : record.entrySet()) {
            if (fields.length > 0 && !java.util.Arrays.asList(fields).contains(e.getKey())) {
                continue;
            }
            if (e.getKey().equals("resource_uri") || e.getKey().equals("password") || !e.getValue().isJsonPrimitive()) {
                continue;
            }
            if (e.getValue().getAsString().toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    // ---- small helpers ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        return (int) lng(o, key);
    }

    static long lng(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return 0;
        }
        try {
            return (long) e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.getAsString().equalsIgnoreCase("true");
    }
}
