// Stand-in for the app's backend endpoints (PHP scripts on portal.example, tvapp.example,
// www.tv.example, www.streaming.example, www.aurora-media.example) and for the YouTube Data API v3
// search on www.googleapis.com: each answer is worked out from the request and stubs/data.
package stubserver;

import static stubserver.StubServer.byId;
import static stubserver.StubServer.json;
import static stubserver.StubServer.list;
import static stubserver.StubServer.newestFirst;
import static stubserver.StubServer.page;
import static stubserver.StubServer.pick;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import stubserver.StubServer.Reply;

final class Api {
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
                return ok(json(page(list("conferencias.json"), q.get("pag"), StubServer.CONF_PAGE,
                        "numero_total_conferencias", "conferencias_de_esta_pagina", "titulo", "url_imagen", "id", "fecha")));
            case "portal.example/noticias/json/pantalla_inicio.php": {
                List<JsonObject> entries = list("pantalla_inicio.json");
                entries.sort(Comparator.comparing((JsonObject o) -> !o.get("tipo").getAsString().equals("banner")));
                JsonArray a = new JsonArray();
                entries.forEach(o -> a.add(pick(o, "tipo", "url_imagen", "enlace", "titulo", "id", "fecha_publicacion")));
                return ok(json(a));
            }
            case "www.streaming.example/app_android/conferencia.php": {
                JsonObject c = byId(list("conferencias.json"), q.get("id"));
                return ok(c == null ? "Error: no existe la conferencia " + q.get("id")
                        : json(pick(c, "url_imagen", "titulo", "enlace", "fecha", "fecha_hora_utc", "hora", "informacion", "id_youtube")));
            }
            case "portal.example/noticias/json/fnc_json.php": {
                List<JsonObject> news = list("noticias.json");
                news.sort(newestFirst("fecha_pub"));
                return ok(json(page(news, q.get("pag"), StubServer.NEWS_PAGE, "numero_total_noticias", "noticias_de_esta_pagina",
                        "fecha_pub", "enlace", "categoria", "titulo", "url_imagen", "id", "contenido")));
            }
            case "portal.example/noticias/json/nc_json.php": {
                JsonObject n = byId(list("noticias.json"), q.get("id"));
                return ok(n == null ? "Error: no existe la noticia " + q.get("id") : json(pick(n, "url_imagen", "enlace", "titulo", "contenido", "id")));
            }
            case "www.aurora-media.example/app_android/form_colabora.php":
                return ok(volunteer(form(body)));
            case "www.googleapis.com/youtube/v3/search":
                return youtube(q);
            default:
                return null;
        }
    }

    static Reply ok(String text) {
        return new Reply(200, text);
    }

    /** The form body "json=<JSON>", sent as is by JsonPostTask (URL-encoded also accepted). */
    static JsonObject form(String body) {
        String v = body.startsWith("json=") ? body.substring(5) : body;
        for (String text : new String[] {v, URLDecoder.decode(v, StandardCharsets.UTF_8)}) {
            try {
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException notJson) {
                // try the next reading
            }
        }
        return new JsonObject();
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
        synchronized (StubServer.class) {
            Set<String> ids = StubServer.registeredIds();
            boolean changed = register ? ids.add(id) : ids.remove(id);
            System.setProperty(StubServer.REGISTERED, String.join("\n", ids));
            if (register) {
                return changed ? "Dispositivo registrado." : "Ese dispositivo ya está registrado.";
            }
            return changed ? "Dispositivo eliminado." : "Ese dispositivo no estaba registrado.";
        }
    }

    static String volunteer(JsonObject f) {
        List<String> missing = new ArrayList<>();
        for (String k : new String[] {"nombre", "pais", "email", "colaboracion", "tlf"}) {
            if (field(f, k).isEmpty()) {
                missing.add(k);
            }
        }
        return missing.isEmpty() ? "Enviado correctamente. Gracias, " + field(f, "nombre") + "."
                : "Error: faltan campos: " + String.join(", ", missing);
    }

    /** search.list of one channel, newest first: maxResults (at most VIDEO_PAGE) per page, pageToken paging, q matching titles. */
    static Reply youtube(Map<String, String> q) {
        String term = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : list("videos.json")) {
            String title = v.get("title").getAsString().replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
            if (title.toLowerCase(Locale.ROOT).contains(term)) {
                found.add(v);
            }
        }
        found.sort(newestFirst("publishedAt"));
        int size, from;
        try {
            size = Math.min(StubServer.VIDEO_PAGE, Integer.parseInt(q.getOrDefault("maxResults", "5")));
            String pos = new String(Base64.getUrlDecoder().decode(q.getOrDefault("pageToken", token(0))), StandardCharsets.UTF_8);
            from = Integer.parseInt(pos.substring(pos.startsWith("pos=") ? 4 : pos.length()));
            if (size < 0 || from < 0) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            return new Reply(400, "{\"error\":{\"code\":400,\"message\":\"Invalid maxResults or pageToken\",\"errors\":[{\"reason\":\"invalidParameter\"}]}}");
        }
        JsonArray items = new JsonArray();
        for (JsonObject v : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            String vid = v.get("videoId").getAsString();
            JsonObject id = new JsonObject(), medium = new JsonObject(), thumbs = new JsonObject(), item = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", vid);
            medium.addProperty("url", "https://portal.example/img/" + vid + ".png");
            medium.addProperty("width", 320);
            medium.addProperty("height", 180);
            thumbs.add("medium", medium);
            JsonObject snippet = pick(v, "publishedAt", "title", "description");
            snippet.add("thumbnails", thumbs);
            snippet.addProperty("channelTitle", "Aurora TV");
            item.addProperty("kind", "youtube#searchResult");
            item.add("id", id);
            item.add("snippet", snippet);
            items.add(item);
        }
        JsonObject r = new JsonObject(), info = new JsonObject();
        r.addProperty("kind", "youtube#searchListResponse");
        if (from + size < found.size()) {
            r.addProperty("nextPageToken", token(from + size));
        }
        if (from > 0) {
            r.addProperty("prevPageToken", token(Math.max(0, from - size)));
        }
        info.addProperty("totalResults", found.size());
        info.addProperty("resultsPerPage", size);
        r.add("pageInfo", info);
        r.add("items", items);
        return ok(json(r));
    }

    static String token(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("pos=" + offset).getBytes(StandardCharsets.UTF_8));
    }
}
