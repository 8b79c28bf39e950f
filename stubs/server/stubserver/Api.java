// Stand-in for the app's backend scripts (portal.example, tvapp.example, www.tv.example,
// www.streaming.example, www.aurora-media.example) and for the YouTube Data API v3 search
// (www.googleapis.com): each answer is worked out from the request and the data in stubs/data.
package stubserver;

import com.google.gson.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class Api {
    record Reply(int status, String text) {
    }

    static final String GCM = "/noticias/app_android/gcm/";

    private Api() {
    }

    /** The reply to a request, or null for an unknown host or path. */
    static Reply answer(String host, String path, Map<String, String> q, String body) {
        switch (host + path) {
            case "portal.example/noticias/app_android/version/version.php":
                return ok(System.getProperty(StubServer.VERSION, json(StubServer.data("version.json"))));
            case "portal.example" + GCM + "registrar_dispositivo.php":
            case "tvapp.example" + GCM + "registrar_dispositivo.php":
                return ok(device(body, true));
            case "portal.example" + GCM + "eliminar_dispositivo.php":
            case "tvapp.example" + GCM + "eliminar_dispositivo.php":
                return ok(device(body, false));
            case "www.tv.example/app_android/listado_conferencias.php":
                return ok(json(page(list("conferencias.json", "fecha", false), q.get("pag"), StubServer.CONF_PAGE,
                        "numero_total_conferencias", "conferencias_de_esta_pagina", "titulo", "url_imagen", "id", "fecha")));
            case "portal.example/noticias/json/pantalla_inicio.php": {
                JsonArray a = new JsonArray();
                for (JsonObject o : list("pantalla_inicio.json", "fecha_publicacion", true)) { // banner first
                    a.add(pick(o, "tipo", "url_imagen", "enlace", "titulo", "id", "fecha_publicacion"));
                }
                return ok(json(a));
            }
            case "www.streaming.example/app_android/conferencia.php": {
                JsonObject c = byId("conferencias.json", q.get("id"));
                return ok(c == null ? "Error: no existe la conferencia " + q.get("id")
                        : json(pick(c, "url_imagen", "titulo", "enlace", "fecha", "fecha_hora_utc", "hora", "informacion", "id_youtube")));
            }
            case "portal.example/noticias/json/fnc_json.php":
                return ok(json(page(list("noticias.json", "fecha_pub", true), q.get("pag"), StubServer.NEWS_PAGE, "numero_total_noticias",
                        "noticias_de_esta_pagina", "fecha_pub", "enlace", "categoria", "titulo", "url_imagen", "id", "contenido")));
            case "portal.example/noticias/json/nc_json.php": {
                JsonObject n = byId("noticias.json", q.get("id"));
                return ok(n == null ? "Error: no existe la noticia " + q.get("id") : json(pick(n, "url_imagen", "enlace", "titulo", "contenido", "id")));
            }
            case "www.aurora-media.example/app_android/form_colabora.php": {
                JsonObject f = form(body);
                List<String> missing = new ArrayList<>();
                for (String k : new String[] {"nombre", "pais", "email", "colaboracion", "tlf"}) {
                    if (field(f, k).isEmpty()) {
                        missing.add(k);
                    }
                }
                return ok(missing.isEmpty() ? "Enviado correctamente. Gracias, " + field(f, "nombre") + "." : "Error: faltan campos: " + missing);
            }
            case "www.googleapis.com/youtube/v3/search":
                return youtube(q);
            default:
                return null;
        }
    }

    static Reply ok(String text) {
        return new Reply(200, text);
    }

    /** A data file's entries ordered by key, newest first or oldest first; banners always lead. */
    static List<JsonObject> list(String file, String key, boolean newestFirst) {
        List<JsonObject> l = new ArrayList<>();
        StubServer.data(file).getAsJsonArray().forEach(e -> l.add(e.getAsJsonObject()));
        Comparator<JsonObject> byKey = Comparator.comparing(o -> o.get(key).getAsString());
        l.sort(Comparator.comparing((JsonObject o) -> !"banner".equals(field(o, "tipo"))).thenComparing(newestFirst ? byKey.reversed() : byKey));
        return l;
    }

    static JsonObject byId(String file, String id) {
        return list(file, "id", false).stream().filter(o -> field(o, "id").equals(id)).findFirst().orElse(null);
    }

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, from.get(k));
        }
        return o;
    }

    /** Page pag (from 1; absent or unreadable: 1) of a list, as the backend pages its lists. */
    static JsonObject page(List<JsonObject> all, String pag, int size, String totalKey, String itemsKey, String... keys) {
        int p = 1;
        try {
            p = Math.max(1, Integer.parseInt(pag));
        } catch (NumberFormatException ignored) {
        }
        JsonArray items = new JsonArray();
        all.stream().skip((p - 1L) * size).limit(size).forEach(o -> items.add(pick(o, keys)));
        JsonObject o = new JsonObject();
        o.addProperty(totalKey, all.size());
        o.addProperty("pag_actual", p);
        o.addProperty("pag_totales", (all.size() + size - 1) / size);
        o.add(itemsKey, items);
        return o;
    }

    /** JSON with non-ASCII written as \\u escapes, as PHP's json_encode does (JsonFetcher reads ISO-8859-1). */
    static String json(JsonElement e) {
        StringBuilder sb = new StringBuilder();
        StubServer.GSON.toJson(e).chars().forEach(c -> sb.append(c < 128 ? String.valueOf((char) c) : String.format("\\u%04x", c)));
        return sb.toString();
    }

    /** The field json of a POST body in application/x-www-form-urlencoded form, "json=<JSON>&...". */
    static JsonObject form(String body) {
        try {
            String v = "";
            for (String pair : body.split("&")) {
                if (pair.startsWith("json=")) {
                    v = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            return JsonParser.parseString(v).getAsJsonObject();
        } catch (RuntimeException notJson) {
            return new JsonObject();
        }
    }

    static String field(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    static String device(String body, boolean register) {
        String id = field(form(body), "gcmregid");
        if (id.isEmpty()) {
            return "Error: falta el identificador del dispositivo.";
        }
        synchronized (Api.class) {
            Set<String> ids = StubServer.registeredIds();
            boolean changed = register ? ids.add(id) : ids.remove(id);
            System.setProperty(StubServer.REGISTERED, String.join("\n", ids));
            return register ? (changed ? "Dispositivo registrado." : "Ese dispositivo ya está registrado.")
                    : (changed ? "Dispositivo eliminado." : "Ese dispositivo no estaba registrado.");
        }
    }

    /** search.list on one channel, newest first: maxResults (at most VIDEO_PAGE) a page, pageToken paging, q matching titles. */
    static Reply youtube(Map<String, String> q) {
        String term = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : list("videos.json", "publishedAt", true)) {
            String title = field(v, "title").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
            // Here q is matched only against titles, case-insensitively after unescaping three
            // HTML entities, and results always come newest first. The YouTube search matches q
            // against more than titles and, with no order given, ranks by relevance.
            if (title.toLowerCase(Locale.ROOT).contains(term)) {
                found.add(v);
            }
        }
        int size, from;
        try {
            size = Math.min(StubServer.VIDEO_PAGE, Integer.parseInt(q.getOrDefault("maxResults", "5")));
            // Page tokens here are URL-safe Base64 of "pos=" plus an offset, so any token built
            // that way is accepted. YouTube issues opaque page tokens of its own.
            String pos = new String(Base64.getUrlDecoder().decode(q.getOrDefault("pageToken", token(0))), StandardCharsets.UTF_8);
            from = Integer.parseInt(pos.substring(pos.startsWith("pos=") ? 4 : pos.length()));
            if (size < 0 || from < 0) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            return new Reply(400, "{\"error\":{\"code\":400,\"message\":\"Invalid maxResults or pageToken\"}}");
        }
        JsonObject r = new JsonObject();
        JsonArray items = new JsonArray();
        for (JsonObject v : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            JsonObject snippet = pick(v, "publishedAt", "title", "description");
            String key = v.has("playlistId") ? "playlistId" : "videoId"; // a playlist's result carries no videoId
            // Each result gets only a medium thumbnail on a portal URL built from its id. YouTube
            // search results carry default, medium and high thumbnails.
            snippet.add("thumbnails", JsonParser.parseString("{\"medium\":{\"url\":\"https://portal.example/img/" + field(v, key) + ".png\",\"width\":320,\"height\":180}}"));
            // channelTitle is a fixed string for every result, whereas YouTube gives the title of
            // each result's channel.
            snippet.addProperty("channelTitle", "Aurora TV");
            JsonObject item = JsonParser.parseString("{\"kind\":\"youtube#searchResult\",\"id\":{\"kind\":\"youtube#" + key.replace("Id", "") + "\"}}").getAsJsonObject();
            item.getAsJsonObject("id").add(key, v.get(key));
            item.add("snippet", snippet);
            items.add(item);
        }
        r.addProperty("kind", "youtube#searchListResponse");
        r.add("pageInfo", JsonParser.parseString("{\"totalResults\":" + found.size() + ",\"resultsPerPage\":" + size + "}"));
        if (from + size < found.size()) {
            r.addProperty("nextPageToken", token(from + size));
        }
        r.add("items", items);
        return ok(json(r));
    }

    static String token(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("pos=" + offset).getBytes(StandardCharsets.UTF_8));
    }
}
