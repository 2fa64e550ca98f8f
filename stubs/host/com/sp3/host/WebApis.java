// Stand-in for the web services the app's code calls by their fixed host names, which cannot be had
// here: a small working replacement of the Spotify Web API over stubs/data/spotify.json (the
// user's profile, tracks by id, search by ISRC or by title and artist) and of the Facebook Graph
// endpoint for custom updates. It listens on 127.0.0.1:443 over HTTPS with a certificate made at
// build time; stubs/hosts points the host names here and the JVM trusts that certificate.
package com.sp3.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebApis {
    private static HttpsServer server;
    private static final List<JSONObject> customUpdates = Collections.synchronizedList(new ArrayList<>());
    /** The gaming contexts that exist, as the Facebook app's chooser makes them. */
    public static final List<String> contexts = Collections.synchronizedList(new ArrayList<>());

    private WebApis() {}

    /** Starts the replacement once per process. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            char[] password = "sp3-local".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("sp3.webapis.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            // Each Robolectric sandbox has its own copy of this class; the port is the process's.
            Object previous = System.getProperties().get("sp3.webapis.server");
            if (previous != null) ((HttpsServer) previous).stop(0);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            System.getProperties().put("sp3.webapis.server", server);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", WebApis::handle);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("The local web APIs cannot start", e);
        }
    }

    /** The custom updates posted to the Graph replacement, newest last. */
    public static List<JSONObject> customUpdates() {
        synchronized (customUpdates) {
            return new ArrayList<>(customUpdates);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            body = host.equals("api.spotify.com") ? spotify(exchange) : graph(exchange, form(type, request));
        } catch (ApiError error) {
            status = error.status;
            body = error.json();
        } catch (JSONException e) {
            status = 500;
            body = e.getMessage();
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JSONObject data() throws JSONException, IOException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/data/spotify.json")), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        return urlEncoded(raw == null ? "" : raw);
    }

    /** The fields of a URL-encoded text, as in a query or a form body. */
    private static Map<String, String> urlEncoded(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) fields.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        return fields;
    }

    private static Object spotify(HttpExchange exchange) throws ApiError, JSONException, IOException {
        JSONObject data = data();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // Unlike the Web API, which takes OAuth tokens that expire, a token here is valid only if
        // it is a key under users in the data file, and it never expires.
        JSONObject user = data.getJSONObject("users").optJSONObject(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) throw new ApiError(401, "Invalid access token");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        JSONArray tracks = data.getJSONArray("tracks");
        if (path.equals("/v1/me")) return user;
        if (path.equals("/v1/tracks")) {
            JSONArray found = new JSONArray();
            // No cap is put on the number of ids here, where the Web API takes at most 50 per
            // request.
            for (String id : query.getOrDefault("ids", "").split(",")) {
                JSONObject track = find(tracks, "id", id);
                found.put(track == null ? JSONObject.NULL : track(track));
            }
            return new JSONObject().put("tracks", found);
        }
        if (path.startsWith("/v1/tracks/")) {
            JSONObject track = find(tracks, "id", path.substring("/v1/tracks/".length()));
            if (track == null) throw new ApiError(400, "invalid id");
            return track(track);
        }
        if (path.equals("/v1/search") && "track".equals(query.get("type"))) {
            String q = query.getOrDefault("q", "");
            JSONArray items = new JSONArray();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Search here is exact and case-insensitive: q must be isrc: followed by the code,
                // or exactly the name, " artist:" and the artist. The Web API matches loosely, and
                // its limit, offset and next paging fields are absent here.
                boolean matches = q.startsWith("isrc:")
                        ? track.getString("isrc").equalsIgnoreCase(q.substring(5))
                        : q.equalsIgnoreCase(track.getString("name") + " artist:" + track.getString("artist"));
                if (matches) items.put(track(track));
            }
            return new JSONObject().put("tracks", new JSONObject().put("items", items).put("total", items.length()));
        }
        throw new ApiError(404, "Service not found");
    }

    private static JSONObject find(JSONArray tracks, String key, String value) throws JSONException {
        for (int i = 0; i < tracks.length(); i++) {
            if (tracks.getJSONObject(i).getString(key).equals(value)) return tracks.getJSONObject(i);
        }
        return null;
    }

    /** A catalog entry in the shape of the Web API's track object. */
    private static JSONObject track(JSONObject entry) throws JSONException {
        String id = entry.getString("id");
        // Only a few of the Web API's track fields are given, with a single 640-pixel album image
        // whose URL is built from the id.
        return new JSONObject().put("id", id).put("uri", "spotify:track:" + id).put("name", entry.getString("name"))
                .put("artists", new JSONArray().put(new JSONObject().put("name", entry.getString("artist"))))
                .put("external_ids", new JSONObject().put("isrc", entry.getString("isrc")))
                .put("duration_ms", entry.getInt("duration_ms")).put("is_playable", entry.getBoolean("is_playable"))
                .put("album", new JSONObject().put("images", new JSONArray().put(new JSONObject()
                        .put("width", 640).put("height", 640).put("url", "https://i.scdn.co/image/" + id))));
    }

    /** The fields of a POST body, multipart (as the Graph SDK sends it) or URL-encoded. */
    private static Map<String, String> form(String contentType, String body) throws IOException {
        int boundaryAt = contentType.indexOf("boundary=");
        if (boundaryAt < 0) return urlEncoded(body);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split("--" + contentType.substring(boundaryAt + 9).trim())) {
            int name = part.indexOf("name=\"");
            int value = part.indexOf("\r\n\r\n");
            if (name < 0 || value < 0) continue;
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    part.substring(value + 4).replaceFirst("\r\n$", ""));
        }
        return fields;
    }

    private static Object graph(HttpExchange exchange, Map<String, String> form) throws ApiError, JSONException {
        if (!exchange.getRequestURI().getPath().endsWith("/me/custom_update")) throw new ApiError(404, "Unknown path");
        // Only the context token is checked; the access token the Graph API requires is not looked
        // at.
        if (!contexts.contains(form.get("context_token_id"))) throw new ApiError(400, "Invalid context");
        customUpdates.add(new JSONObject(form));
        return new JSONObject().put("success", true);
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }

        String json() {
            // Graph requests get this same Spotify-style error body, whereas real Graph errors
            // carry a code and a type rather than a status.
            return "{\"error\":{\"status\":" + status + ",\"message\":" + JSONObject.quote(getMessage()) + "}}";
        }
    }
}
