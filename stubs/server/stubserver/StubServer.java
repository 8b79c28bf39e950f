// Stand-in for the servers the app calls (../shared/NOTES.md, "The servers"): the JSON backend on
// portal.example, tvapp.example, www.tv.example, www.streaming.example and www.aurora-media.example,
// the YouTube Data API search on www.googleapis.com (all over HTTPS on 127.0.0.1:443, found through
// the hosts file and trust store that the build makes in target/tls), and the two live radio
// streams of 203.0.113.10:8020 and :8010 (plain HTTP on 127.0.0.1:8020 and :8010, path /live).
// Every answer is computed from the data files in stubs/data (system property stub.data).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** The running server is this thread; Robolectric sandboxes each load their own copy of the class, so find it by name. */
    static final String KEEPER = "stub-server";
    /** Shared state lives in system properties, which every copy of the class sees. */
    static final String REGISTERED = "stub.registered", VERSION = "stub.versionReply";
    static final int CONF_PAGE = 4, NEWS_PAGE = 5, VIDEO_PAGE = 5;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private StubServer() {
    }

    /** Starts the HTTPS server and both radio streams, unless they already run in this JVM (or another process holds the ports). */
    public static synchronized void ensureStarted() {
        if (keeper() != null) {
            return;
        }
        List<AutoCloseable> open = new ArrayList<>();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-worker");
            t.setDaemon(true);
            return t;
        });
        open.add(pool::shutdownNow);
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            open.add(() -> https.stop(0));
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.setExecutor(pool);
            https.createContext("/", StubServer::handle);
            https.start();
            for (int port : new int[] {8020, 8010}) {
                ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
                open.add(ss);
                pool.execute(() -> Radio.accept(ss, pool, port == 8020 ? 441 : 882));
            }
            open.add(() -> Radio.listeners.forEach(StubServer::closeQuietly));
        } catch (BindException e) {
            System.err.println("StubServer: port taken (" + e.getMessage() + "), assuming a stub server already runs there");
            closeAll(open);
            return;
        } catch (Exception e) {
            closeAll(open);
            throw new IllegalStateException("StubServer could not start", e);
        }
        Thread keeper = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException stop) {
                closeAll(open);
            }
        }, KEEPER);
        keeper.setDaemon(true);
        keeper.start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
    }

    /** Stops everything ensureStarted started, whichever copy of the class started it. */
    public static synchronized void stop() {
        Thread keeper = keeper();
        if (keeper != null) {
            keeper.interrupt();
            try {
                keeper.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Forgets the registered devices and serves data/version.json again. */
    public static void reset() {
        System.clearProperty(REGISTERED);
        System.clearProperty(VERSION);
    }

    /** Serves this body from version.php instead of data/version.json, until reset(). */
    public static void setVersionReply(String body) {
        System.setProperty(VERSION, body);
    }

    /** The device ids registered now. */
    public static Set<String> registeredIds() {
        Set<String> ids = new LinkedHashSet<>(Arrays.asList(System.getProperty(REGISTERED, "").split("\n")));
        ids.remove("");
        return ids;
    }

    static Thread keeper() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(KEEPER) && t.isAlive()) {
                return t;
            }
        }
        return null;
    }

    static void closeAll(List<AutoCloseable> open) {
        open.forEach(StubServer::closeQuietly);
    }

    static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.serverKeystore", "target/tls/server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path));
                return;
            }
            Reply r = Api.answer(host, path, query(ex.getRequestURI().getRawQuery()), body);
            if (r == null) {
                r = new Reply(404, "Not Found");
            }
            boolean json = r.text.startsWith("{") || r.text.startsWith("[");
            send(ex, r.status, (json ? "application/json" : "text/html") + "; charset=UTF-8", r.text.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Error interno".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.putIfAbsent(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** A data file of stubs/data, read on each request. */
    static JsonElement data(String name) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/data"), name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<JsonObject> list(String name) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : data(name).getAsJsonArray()) {
            l.add(e.getAsJsonObject());
        }
        return l;
    }

    /** JSON text with every non-ASCII character as a \\u escape, as PHP's json_encode writes it (JsonFetcher reads ISO-8859-1). */
    static String json(JsonElement e) {
        StringBuilder sb = new StringBuilder();
        for (char c : GSON.toJson(e).toCharArray()) {
            sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, from.get(k));
        }
        return o;
    }

    /** One page (1-based; absent or unreadable = 1) of a list: {total, pag_actual, pag_totales, items}. */
    static JsonObject page(List<JsonObject> all, String pag, int size, String totalKey, String itemsKey, String... keys) {
        int p = 1;
        try {
            p = Math.max(1, Integer.parseInt(pag));
        } catch (NumberFormatException ignored) {
        }
        JsonArray items = new JsonArray();
        for (int i = (p - 1) * size; i < Math.min(all.size(), p * size); i++) {
            items.add(pick(all.get(i), keys));
        }
        JsonObject o = new JsonObject();
        o.addProperty(totalKey, all.size());
        o.addProperty("pag_actual", p);
        o.addProperty("pag_totales", (all.size() + size - 1) / size);
        o.add(itemsKey, items);
        return o;
    }

    static JsonObject byId(List<JsonObject> all, String id) {
        return all.stream().filter(o -> o.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    static Comparator<JsonObject> newestFirst(String key) {
        return Comparator.comparing((JsonObject o) -> o.get(key).getAsString()).reversed();
    }

    /** A plain 320x180 placeholder, its colour taken from the file name. */
    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.fillOval(130, 60, 60, 60);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static final class Reply {
        final int status;
        final String text;

        Reply(int status, String text) {
            this.status = status;
            this.text = text;
        }
    }

    /** The endless WAV streams of the two radios: one thread per listener, until it goes. */
    static final class Radio {
        static final Set<Socket> listeners = java.util.concurrent.ConcurrentHashMap.newKeySet();

        static void accept(ServerSocket ss, ExecutorService pool, int toneHz) {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    pool.execute(() -> serve(s, toneHz));
                } catch (IOException | java.util.concurrent.RejectedExecutionException closed) {
                    return;
                }
            }
        }

        static void serve(Socket s, int toneHz) {
            listeners.add(s);
            try (s) {
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0 && !head.toString().endsWith("\r\n\r\n")) {
                    head.append((char) c);
                }
                OutputStream out = s.getOutputStream();
                String[] line = head.toString().split(" ");
                if (line.length < 2 || !line[1].split("\\?")[0].equals("/live")) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(wavHeader(44100));
                byte[] second = tone(44100, toneHz);
                while (true) {
                    out.write(second);
                }
            } catch (IOException gone) {
                // the listener went away
            } finally {
                listeners.remove(s);
            }
        }

        /** RIFF/WAVE header of 16-bit mono PCM whose sizes say "unknown" (0xFFFFFFFF), as live streams do. */
        static byte[] wavHeader(int rate) {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
            b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            return b.array();
        }

        /** One second of a sine tone; hz divides the rate, so seconds join without a click. */
        static byte[] tone(int rate, int hz) {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(rate * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < rate; i++) {
                b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
            }
            return b.array();
        }
    }
}
