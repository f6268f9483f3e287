/*
 * Stand-in for the app's REST back end (a small local replacement, not the real service).
 * An HTTP server on loopback that answers the calls of network/NeuPlusApi.java under /api/v1/,
 * the postman (/api/v1/postman) and support_api (/v1/me/support_api) calls, a document database
 * for the diagnostics replication under /db/, uploaded pictures under /files/ and plain
 * placeholder pictures under /static/. Accounts, sessions and everything the app sends are kept
 * in memory; events and RSS entries come from data.json beside this file.
 *
 * Start: StubServer.main([port]) prints the base URL; in-process, start() / start(port) return it
 * and stop() ends the server. The app is pointed at it with -Dsolvelio.server.url=<base URL>.
 */
package com.solvelio.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvelio.stubserver.HttpCall.ApiError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class StubServer {

    /** A data file to load instead of the data.json beside this class. */
    public static final String DATA_PROPERTY = "stubserver.data";

    private static final String DATA_FILE = "data.json";
    private static final int[] PALETTE = {0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1, 0x546E7A};

    private static StubServer running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store = new Store();
    private final ApiRoutes api;
    private final EventRoutes events;
    private final DocumentRoutes documents;
    private final boolean logRequests;

    private StubServer(int port, JsonObject data, boolean logRequests) throws IOException {
        this.logRequests = logRequests;
        events = new EventRoutes(store, data);
        api = new ApiRoutes(store, events, data);
        documents = new DocumentRoutes(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free loopback port, or returns the running one's base URL. */
    public static String start() {
        return start(0);
    }

    /** Starts the server on the given loopback port (0: a free one); returns its base URL, e.g. http://127.0.0.1:41234. */
    public static synchronized String start(int port) {
        if (running == null) {
            try {
                running = new StubServer(port, loadData(), false);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running.url();
    }

    /** Stops the server; everything it kept is gone, and the next start begins empty. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The running server's base URL, or null. */
    public static synchronized String baseUrl() {
        return running == null ? null : running.url();
    }

    /** The reset_password_token last sent for an email by POST password, as a reset mail would carry it. */
    public static synchronized String resetTokenFor(String email) {
        if (running == null) return null;
        synchronized (running.store) {
            return running.api.resetTokenFor(email);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        synchronized (StubServer.class) {
            running = new StubServer(port, loadData(), true);
        }
        String url = running.url();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        System.out.println(url);
        System.out.println("Stand-in back end running; point the app at it with -Dsolvelio.server.url=" + url);
    }

    private String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The data file: the stubserver.data property, else data.json beside this class on the class path or in stubs/. */
    static JsonObject loadData() throws IOException {
        String file = System.getProperty(DATA_PROPERTY);
        if (file != null) {
            return parse(Files.readString(Path.of(file)));
        }
        try (InputStream in = StubServer.class.getResourceAsStream(DATA_FILE)) {
            if (in != null) return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Path relative = Path.of("stubs", "com", "solvelio", "stubserver", DATA_FILE);
        Path dir = Path.of("").toAbsolutePath();
        try {
            // From target/classes (or a jar) up to the project folder that holds stubs/.
            dir = Path.of(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception ignored) {
        }
        for (Path at : new Path[]{Path.of("").toAbsolutePath(), dir}) {
            for (Path p = at; p != null; p = p.getParent()) {
                if (Files.isRegularFile(p.resolve(relative))) return parse(Files.readString(p.resolve(relative)));
            }
        }
        throw new IOException("No " + relative + " found; give one with -D" + DATA_PROPERTY + "=PATH");
    }

    private static JsonObject parse(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private void handle(HttpExchange exchange) {
        HttpCall call = new HttpCall(exchange);
        try {
            synchronized (store) {
                route(call);
            }
        } catch (ApiError error) {
            answerError(call, error);
        } catch (Exception e) {
            e.printStackTrace();
            answerError(call, new ApiError(500, "", "Internal error: " + e));
        } finally {
            exchange.close();
        }
        if (logRequests) {
            System.out.println(call.method + " " + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
        }
    }

    private static void answerError(HttpCall call, ApiError error) {
        try {
            call.sendError(error);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void route(HttpCall call) throws IOException {
        List<String> s = call.segments;
        if (s.size() >= 2 && s.get(0).equals("api") && s.get(1).equals("v1")) {
            api.handle(call, s.subList(2, s.size()));
            return;
        }
        if (s.size() == 3 && s.get(0).equals("v1") && s.get(1).equals("me") && s.get(2).equals("support_api")) {
            api.supportApi(call);
            return;
        }
        if (!s.isEmpty() && s.get(0).equals("db")) {
            documents.handle(call, s.subList(1, s.size()));
            return;
        }
        if (call.method.equals("GET") || call.method.equals("HEAD")) {
            if (!s.isEmpty() && s.get(0).equals("files")) {
                Store.StoredFile file = store.files.get("/" + String.join("/", s));
                if (file == null) throw ApiError.notFound();
                call.sendBytes(200, file.contentType, file.bytes);
                return;
            }
            if (s.size() == 2 && s.get(0).equals("static") && s.get(1).endsWith(".png")) {
                call.sendBytes(200, "image/png", placeholder(s.get(1)));
                return;
            }
            if (events.page(call, s)) {
                return;
            }
        }
        throw ApiError.notFound();
    }

    /** A plain one-colour picture for banners, news images and e-bibs; "-small" names give a small square. */
    private static byte[] placeholder(String name) throws IOException {
        boolean small = name.contains("-small");
        BufferedImage image = new BufferedImage(small ? 160 : 640, small ? 160 : 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)]));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
