/*
 * Data set and answers of the GP server stand-in (stands in for the WordPress plugin API; can't
 * be had): lists by category, details, search, neighbours by great-circle distance, local
 * networks, app metas and the sign-in users, all computed from stubs/gpserver/data/data.json.
 */
package gpstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class GPData {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final List<String> TYPES = List.of("poi", "accomodation", "service", "track", "tour");
    static final double EARTH_RADIUS = 6371008.8;

    /** Text fields each detail always carries ("" when the data has none), so none is null. */
    private static final Map<String, List<String>> TEXT = new HashMap<>();
    static {
        List<String> poi = List.of("address_street", "address_city", "address_country", "address_region", "address_zip", "phone", "email", "website", "media_url");
        List<String> acc = new ArrayList<>(poi);
        acc.addAll(List.of("how_to_arrive", "opening", "services", "notes", "acc_type", "phone2", "height", "price_category"));
        TEXT.put("poi", poi);
        TEXT.put("accomodation", acc);
        TEXT.put("service", acc);
        TEXT.put("track", List.of("suggested_time", "start_info", "end_info", "signals", "difficulty_foot", "difficulty_cycle"));
        TEXT.put("tour", List.of());
    }
    /** Data keys that details do not copy as they are. */
    private static final Set<String> INTERNAL = Set.of("type", "cats", "slug", "description", "gallery", "points", "tracks");

    /** The items a token may see: all of them (ids null), or a local network's. */
    static class View {
        final Set<String> ids;

        View(Set<String> ids) {
            this.ids = ids;
        }

        boolean has(JsonObject item) {
            return ids == null || ids.contains(str(item, "id"));
        }
    }

    final String token;
    private final List<JsonObject> categories = new ArrayList<>(), items = new ArrayList<>();
    private final Map<String, JsonObject> byId = new HashMap<>();
    /** Each item's line: its points as {lat, lon, ele}; one point for POI, SA and services. */
    private final Map<String, List<double[]>> lines = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final JsonArray localnets = new JsonArray();
    private final JsonObject banners;
    private final Map<String, JsonObject> users = new HashMap<>();

    private GPData(JsonObject d) {
        token = str(d, "token");
        views.put(token, new View(null));
        for (JsonElement e : d.getAsJsonArray("categories"))
            categories.add(e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            items.add(it);
            byId.put(str(it, "id"), it);
        }
        for (JsonObject it : items) {
            List<double[]> line = new ArrayList<>();
            if (it.has("points"))
                for (JsonElement p : it.getAsJsonArray("points"))
                    line.add(GSON.fromJson(p, double[].class));
            else if (it.has("tracks"))
                for (JsonElement t : it.getAsJsonArray("tracks"))
                    line.addAll(lines.get(t.getAsString()));
            else
                line.add(new double[] {it.get("latitude").getAsDouble(), it.get("longitude").getAsDouble(), 0});
            lines.put(str(it, "id"), line);
            if (it.has("points")) {
                // Start point, length in metres, climbs and top height, from the points.
                it.addProperty("latitude", line.get(0)[0]);
                it.addProperty("longitude", line.get(0)[1]);
                double len = 0, up = 0, down = 0, top = line.get(0)[2];
                for (int i = 1; i < line.size(); i++) {
                    double[] a = line.get(i - 1), b = line.get(i);
                    len += dist(a, b);
                    up += Math.max(0, b[2] - a[2]);
                    down += Math.max(0, a[2] - b[2]);
                    top = Math.max(top, b[2]);
                }
                it.addProperty("length", Math.round(len));
                it.addProperty("climb_up", Math.round(up));
                it.addProperty("climb_down", Math.round(down));
                it.addProperty("max_height", Math.round(top));
            }
        }
        for (JsonObject it : items)
            if (it.has("tracks")) {
                it.addProperty("latitude", lines.get(str(it, "id")).get(0)[0]);
                it.addProperty("longitude", lines.get(str(it, "id")).get(0)[1]);
            }
        for (JsonElement e : d.getAsJsonArray("localnets")) {
            JsonObject net = e.getAsJsonObject().deepCopy();
            Set<String> ids = new HashSet<>();
            for (JsonElement id : net.remove("items").getAsJsonArray())
                ids.add(id.getAsString());
            views.put(str(net, "token"), new View(ids));
            localnets.add(net);
        }
        banners = d.getAsJsonObject("banners");
        for (JsonElement e : d.getAsJsonArray("users"))
            users.put(str(e.getAsJsonObject(), "username"), e.getAsJsonObject());
    }

    static GPData load(Path file) throws IOException {
        return new GPData(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** The view of an Authorization header, or null when its token is not known. */
    View view(String authorization) {
        return authorization != null && authorization.startsWith("Basic ") ? views.get(authorization.substring(6)) : null;
    }

    /** The answer to an API path (its decoded segments after wp-json/mgp/v1/), null if none. */
    JsonElement api(View v, String[] s) {
        if (s.length == 1 && s[0].equals("appmetas"))
            return appmetas(v);
        if (s.length == 2 && s[1].equals("localnets"))
            return localnets;
        if (s.length == 3 && s[1].equals("search"))
            return search(v, s[2]);
        if (s.length == 4 && s[1].equals("track_neighboors"))
            return neighbours(v, "track", s[2], Double.parseDouble(s[3]), true);
        if (s.length == 5 && s[1].equals("neighboors"))
            return neighbours(v, s[2], s[3], Double.parseDouble(s[4]), false);
        if (s.length < 3 || !TYPES.contains(s[1]))
            return null;
        if (s.length == 3 && s[2].equals("categories"))
            return categories(v, s[1]);
        if (s.length == 4 && s[2].equals("list"))
            return list(v, s[1], s[3]);
        if (s.length == 3)
            return detail(v, s[1], s[2]);
        return null;
    }

    private JsonArray categories(View v, String type) {
        JsonArray res = new JsonArray();
        for (JsonObject c : categories)
            if (str(c, "type").equals(type) && items.stream().anyMatch(it -> v.has(it) && inCategory(it, str(c, "id"))))
                res.add(category(c));
        return res;
    }

    private JsonArray list(View v, String type, String catId) {
        JsonArray res = new JsonArray();
        for (JsonObject it : items) {
            if (!v.has(it) || !type(it).equals(type) || !inCategory(it, catId))
                continue;
            JsonObject o = base(it);
            o.addProperty("slug", str(it, "slug"));
            if (it.has("cover_image"))
                o.addProperty("cover_image", str(it, "cover_image"));
            if (type.equals("track")) {
                o.addProperty("in_tour", tourOf(str(it, "id")) != null);
                o.addProperty("difficulty_foot", str(it, "difficulty_foot"));
                o.addProperty("difficulty_cycle", str(it, "difficulty_cycle"));
                o.addProperty("length", String.valueOf(it.get("length").getAsLong()));
            } else if (type.equals("tour")) {
                o.addProperty("path", gpx(stages(it)));
            }
            res.add(o);
        }
        return res;
    }

    private JsonObject detail(View v, String type, String id) {
        JsonObject it = byId.get(id);
        if (it == null || !v.has(it) || !type(it).equals(type))
            return null;
        JsonObject o = new JsonObject();
        for (String k : TEXT.get(type))
            o.addProperty(k, "");
        for (Map.Entry<String, JsonElement> e : it.entrySet())
            if (!INTERNAL.contains(e.getKey()))
                o.add(e.getKey(), e.getValue());
        o.addProperty(type + "_slug", str(it, "slug"));
        o.addProperty(type.equals("track") || type.equals("tour") ? "rb_description" : "description", str(it, "description"));
        JsonArray gallery = new JsonArray();
        for (JsonElement g : it.getAsJsonArray("gallery")) {
            JsonObject image = new JsonObject();
            image.add("image", g);
            gallery.add(image);
        }
        o.add("gallery", gallery);
        o.add("categories", categoriesOf(it));
        if (type.equals("track")) {
            o.addProperty("gpx", gpx(List.of(lines.get(id))));
            String tour = tourOf(id);
            if (tour != null)
                o.addProperty("tour", tour);
        } else if (type.equals("tour")) {
            o.addProperty("gpx", gpx(stages(it)));
            JsonArray tracks = new JsonArray();
            for (JsonElement t : it.getAsJsonArray("tracks")) {
                JsonObject trk = byId.get(t.getAsString()), stage = new JsonObject();
                stage.addProperty("track_id", str(trk, "id"));
                stage.addProperty("track_slug", str(trk, "slug"));
                stage.addProperty("name", str(trk, "name"));
                stage.add("latitude", trk.get("latitude"));
                stage.add("longitude", trk.get("longitude"));
                stage.add("categories", categoriesOf(trk));
                stage.addProperty("difficulty_foot", str(trk, "difficulty_foot"));
                stage.addProperty("difficulty_cycle", str(trk, "difficulty_cycle"));
                stage.addProperty("length", String.valueOf(trk.get("length").getAsLong()));
                if (trk.has("cover_image"))
                    stage.addProperty("cover", str(trk, "cover_image"));
                tracks.add(stage);
            }
            o.add("tracks", tracks);
        }
        return o;
    }

    /** Items whose name or description holds the keyword, ignoring case. */
    private JsonArray search(View v, String keyword) {
        String kw = keyword.toLowerCase(Locale.ROOT);
        JsonArray res = new JsonArray();
        for (JsonObject it : items)
            if (v.has(it) && (str(it, "name").toLowerCase(Locale.ROOT).contains(kw) || str(it, "description").toLowerCase(Locale.ROOT).contains(kw)))
                res.add(reference(it));
        return res;
    }

    /**
     * Items within the radius of an item's point or line. For a route (alongRoute) only POI, SA
     * and services, with their distance to the line and the distance along it from the start,
     * sorted by the latter; otherwise also routes, sorted by distance.
     */
    private JsonArray neighbours(View v, String type, String id, double radius, boolean alongRoute) {
        JsonObject centre = byId.get(id);
        if (centre == null || !v.has(centre) || !type(centre).equals(type))
            return null;
        List<double[]> line = lines.get(id);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject it : items) {
            String t = type(it);
            if (!v.has(it) || it == centre || t.equals("tour") || (alongRoute && t.equals("track")))
                continue;
            double best = Double.MAX_VALUE, along = 0;
            for (double[] p : lines.get(str(it, "id"))) {
                double[] d = toLine(p, line);
                if (d[0] < best) {
                    best = d[0];
                    along = d[1];
                }
            }
            // To a route, its nearest vertex is not enough: measure the other way too.
            if (t.equals("track"))
                for (double[] p : line)
                    best = Math.min(best, toLine(p, lines.get(str(it, "id")))[0]);
            if (best > radius)
                continue;
            JsonObject o = reference(it);
            if (alongRoute) {
                o.addProperty("distance_from_start", round1(along));
                o.addProperty("distance_to_line", round1(best));
            } else
                o.addProperty("distance", round1(best));
            found.add(o);
        }
        found.sort(Comparator.comparingDouble(o -> o.get(alongRoute ? "distance_from_start" : "distance").getAsDouble()));
        JsonArray res = new JsonArray();
        found.forEach(res::add);
        return res;
    }

    private JsonObject appmetas(View v) {
        JsonObject counts = new JsonObject();
        for (String t : TYPES)
            counts.addProperty(t, items.stream().filter(it -> v.has(it) && type(it).equals(t)).count());
        JsonObject res = banners.deepCopy();
        res.add("count_resources", counts);
        return res;
    }

    /** The sign-in RPC: check_user or register_user; null for another method. */
    synchronized JsonObject rpc(JsonObject req) {
        JsonObject p = req.has("params") ? req.getAsJsonObject("params") : new JsonObject();
        JsonObject res = new JsonObject();
        JsonObject user = users.get(str(p, "username"));
        switch (str(req, "method")) {
            case "check_user":
                if (user == null)
                    res.addProperty("error", "NOT-FOUND");
                else if (!str(user, "password").equals(str(p, "password")))
                    res.addProperty("error", "Wrong password");
                else
                    res = profile(user);
                return res;
            case "register_user":
                boolean complete = true;
                for (String k : List.of("username", "password", "email", "first_name", "last_name"))
                    complete &= !str(p, k).isEmpty();
                if (user != null || !complete) {
                    res.addProperty("error", "NOT-REGISTERED");
                    return res;
                }
                users.put(str(p, "username"), p.deepCopy());
                return profile(p);
            default:
                return null;
        }
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject res = new JsonObject();
        for (String k : List.of("username", "email", "first_name", "last_name"))
            res.addProperty(k, str(user, k));
        return res;
    }

    /* Pieces of answers */

    private static JsonObject category(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("type");
        o.addProperty("parent_id", 0);
        return o;
    }

    private JsonArray categoriesOf(JsonObject it) {
        JsonArray res = new JsonArray();
        for (JsonObject c : categories)
            if (str(c, "type").equals(type(it)) && inCategory(it, str(c, "id")))
                res.add(category(c));
        return res;
    }

    private static JsonObject base(JsonObject it) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(it, "id"));
        o.addProperty("name", str(it, "name"));
        o.add("latitude", it.get("latitude"));
        o.add("longitude", it.get("longitude"));
        return o;
    }

    /** An item as search and neighbours give it. */
    private JsonObject reference(JsonObject it) {
        JsonObject o = base(it);
        o.addProperty("resource_type", type(it));
        o.add("categories", categoriesOf(it));
        return o;
    }

    private String tourOf(String trackId) {
        for (JsonObject it : items)
            if (it.has("tracks"))
                for (JsonElement t : it.getAsJsonArray("tracks"))
                    if (t.getAsString().equals(trackId))
                        return str(it, "id");
        return null;
    }

    private List<List<double[]>> stages(JsonObject tour) {
        List<List<double[]>> res = new ArrayList<>();
        for (JsonElement t : tour.getAsJsonArray("tracks"))
            res.add(lines.get(t.getAsString()));
        return res;
    }

    /** A GPX document with one trkseg per line. */
    private static String gpx(List<List<double[]>> segments) {
        StringBuilder b = new StringBuilder("<gpx version=\"1.1\" creator=\"gpstub\"><trk>");
        for (List<double[]> seg : segments) {
            b.append("<trkseg>");
            for (double[] p : seg)
                b.append("<trkpt lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"><ele>").append(Math.round(p[2])).append("</ele></trkpt>");
            b.append("</trkseg>");
        }
        return b.append("</trk></gpx>").toString();
    }

    private static boolean inCategory(JsonObject it, String catId) {
        for (JsonElement c : it.getAsJsonArray("cats"))
            if (c.getAsString().equals(catId))
                return true;
        return false;
    }

    private static String type(JsonObject it) {
        return str(it, "type");
    }

    /** A text value, "" when missing or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double round1(double d) {
        return Math.round(d * 10) / 10.0;
    }

    /* Geometry on the sphere */

    /** Great-circle (haversine) distance in metres. */
    static double dist(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    /**
     * {distance from p to the line, distance along the line from its start to the nearest point}.
     * The nearest point of each segment is found in the plane tangent at p, then measured on the
     * sphere.
     */
    static double[] toLine(double[] p, List<double[]> line) {
        if (line.size() == 1)
            return new double[] {dist(p, line.get(0)), 0};
        double kLat = Math.toRadians(EARTH_RADIUS), kLon = kLat * Math.cos(Math.toRadians(p[0]));
        double best = Double.MAX_VALUE, bestAlong = 0, start = 0;
        for (int i = 1; i < line.size(); i++) {
            double[] a = line.get(i - 1), b = line.get(i);
            double ax = (a[1] - p[1]) * kLon, ay = (a[0] - p[0]) * kLat;
            double dx = (b[1] - a[1]) * kLon, dy = (b[0] - a[0]) * kLat;
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
            double[] q = {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
            double d = dist(p, q);
            if (d < best) {
                best = d;
                bestAlong = start + dist(a, q);
            }
            start += dist(a, b);
        }
        return new double[] {best, bestAlong};
    }
}
