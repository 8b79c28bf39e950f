// Stand-in for the servers the app calls: its JSON backend hosts and the
// YouTube search on HTTPS 127.0.0.1:443 (reached through target/tls/hosts and truststore.p12), and
// the radio streams of 203.0.113.10:8020 and :8010 on http://127.0.0.1:8020/live and :8010/live.
// Api computes the answers from the data files in stubs/data (system property stub.data).
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class StubServer {
    // Robolectric sandboxes may each load their own copy of this class: the running server is the
    // thread of this name, and the state tests may change lives in system properties.
    static final String KEEPER = "stub-server", REGISTERED = "stub.registered", VERSION = "stub.versionReply";
    static final int CONF_PAGE = 4, NEWS_PAGE = 5, VIDEO_PAGE = 5;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Set<Socket> LISTENERS = ConcurrentHashMap.newKeySet();

    private StubServer() {
    }

    /** Starts HTTPS and both radio streams, unless they already run in this JVM (or another process holds the ports). */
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
                pool.execute(() -> accept(ss, pool, port == 8020 ? 441 : 882));
            }
            open.add(() -> LISTENERS.forEach(StubServer::closeQuietly));
        } catch (Exception e) {
            open.forEach(StubServer::closeQuietly);
            if (!(e instanceof BindException)) {
                throw new IllegalStateException("StubServer could not start", e);
            }
            System.err.println("StubServer: port taken (" + e.getMessage() + "), taking it for a stub server already running");
            return;
        }
        Thread keeper = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException stop) {
                open.forEach(StubServer::closeQuietly);
            }
        }, KEEPER);
        keeper.setDaemon(true);
        keeper.start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
    }

    /** Stops what ensureStarted started, whichever copy of the class started it. */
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

    /** version.php answers this body instead of data/version.json, until reset(). */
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
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(KEEPER) && t.isAlive()).findFirst().orElse(null);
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
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.hashCode()));
                return;
            }
            Api.Reply r = Api.answer(host, path, query(ex.getRequestURI().getRawQuery()), body);
            r = r != null ? r : new Api.Reply(404, "Not Found");
            String type = r.text().matches("(?s)[\\[{].*") ? "application/json" : "text/html";
            send(ex, r.status(), type + "; charset=UTF-8", r.text().getBytes("UTF-8"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Error interno".getBytes("UTF-8"));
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
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.putIfAbsent(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** A data file of stubs/data, read on each request. */
    static JsonElement data(String name) {
        try {
            return JsonParser.parseString(Files.readString(Paths.get(System.getProperty("stub.data", "stubs/data"), name)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A plain 320x180 placeholder of a colour taken from the name. */
    static byte[] png(int hash) throws IOException {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((java.awt.image.DataBufferInt) img.getRaster().getDataBuffer()).getData(), Color.HSBtoRGB((hash & 0xff) / 255f, 0.5f, 0.8f));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // The radios: each listener, on its own thread, gets an endless WAV stream of a sine tone until it goes.
    static void accept(ServerSocket ss, ExecutorService pool, int toneHz) {
        try {
            while (true) {
                Socket s = ss.accept();
                pool.execute(() -> stream(s, toneHz));
            }
        } catch (IOException | RejectedExecutionException closed) {
            // stopped
        }
    }

    static void stream(Socket s, int toneHz) {
        LISTENERS.add(s);
        try (s) {
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            int c;
            while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
                head.append((char) c);
            }
            OutputStream out = s.getOutputStream();
            if (!head.toString().matches("(?s)GET /live[ ?].*")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            // RIFF header of 16-bit mono PCM at 44.1 kHz, its sizes 0xFFFFFFFF (unknown), as live streams send
            ByteBuffer wav = ByteBuffer.allocate(44 + 88200).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes("US-ASCII")).putInt(-1).put("WAVEfmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1);
            wav.putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(-1);
            for (int i = 0; i < 44100; i++) { // one second; toneHz divides 44100, so the seconds join smoothly
                wav.putShort((short) (8000 * Math.sin(2 * Math.PI * toneHz * i / 44100)));
            }
            out.write(wav.array());
            while (true) {
                out.write(wav.array(), 44, 88200);
            }
        } catch (IOException gone) {
            // the listener went away
        } finally {
            LISTENERS.remove(s);
        }
    }
}
