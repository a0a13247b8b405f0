/*
 * Stand-in for the promotion (game) server, for the tests and the example only; it is not part of the SDK.
 *
 * It serves the canned answers in a content folder (stubs/content) over HTTPS on loopback, with a
 * self-signed certificate for api.sdk-host.example and staging.sdk-host.example. A tiny CONNECT proxy on
 * loopback sends every tunnel to that server, and start() points the JVM's https proxy and trust store
 * at the two, so the SDK reaches it through its real URLs without being changed.
 */
package com.briviria.apcp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * Answers the SDK's HTTPS calls with canned JSON files from a content folder rather than real
 * promotion data, and records each request so tests can wait for, count or clear them. start()
 * loads or creates a self-signed keystore, runs an HTTPS server and a loopback CONNECT proxy that
 * tunnels every connection to it, then sets the JVM's https proxy and trust store properties so
 * the SDK's unchanged URLs reach it. Init returns init.json plus a session token numbered per
 * server. Interstitials are picked by the location in the request body. Tracking, session end and
 * token updates just return ok, and anything else gets 404.
 */
public final class PromoServer {

    private static final String PASSWORD = "changeit";
    private static final Pattern LOCATION = Pattern.compile("\"location\"\\s*:\\s*\"([^\"]*)\"");

    /** One request as the server saw it. */
    public static final class Request {
        public final String method, host, path, body;

        Request(String method, String host, String path, String body) {
            this.method = method; this.host = host; this.path = path; this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + body;
        }
    }

    private final File content;
    private final List<Request> requests = new ArrayList<>();
    private final AtomicInteger inits = new AtomicInteger();
    private HttpsServer https;
    private ExecutorService workers;
    private ServerSocket proxy;

    private PromoServer(File content) {
        this.content = content;
    }

    public static File defaultContent() {
        return new File("stubs/content");
    }

    /** Starts the HTTPS server and the proxy, and points the https proxy and trust store properties at them. */
    public static PromoServer start(File contentDir) throws Exception {
        PromoServer s = new PromoServer(contentDir);
        File keys = keystore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        s.https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.https.createContext("/", s::handle);
        s.workers = Executors.newCachedThreadPool(r -> daemon(r, "promo-stub-http"));
        s.https.setExecutor(s.workers);
        s.https.start();
        s.proxy = new ServerSocket(0, 50, loopback);
        daemon(s::acceptLoop, "promo-stub-proxy").start();
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(s.proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", keys.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return s;
    }

    /** Stops both servers and removes the proxy properties (the trust store ones stay). */
    public void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        https.stop(0);
        workers.shutdown();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public Request waitFor(String pathSuffix, String bodyPart, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) {
                    if (r.path.endsWith(pathSuffix) && (bodyPart == null || r.body.contains(bodyPart))) return r;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                requests.wait(left);
            }
        }
    }

    public int count(String pathSuffix) {
        return (int) requests().stream().filter(r -> r.path.endsWith(pathSuffix)).count();
    }

    public void clear() {
        synchronized (requests) {
            requests.clear();
        }
    }

    // ---- HTTPS side

    private void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (IOException | RuntimeException e) {
            json(ex, 500, "{\"error\":\"Stub failed: " + e.toString().replace('"', '\'') + "\"}");
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(new Request(method, host, path, body));
            requests.notifyAll();
        }
        String base = "https://" + host;
        if (method.equals("GET") && path.startsWith("/v1/images/")) {
            image(ex, path.substring("/v1/images/".length()));
        } else if (!method.equals("POST")) {
            json(ex, 404, "{\"error\":\"Unknown endpoint\"}");
        } else if (path.equals("/v1/init")) {
            String init = read("init.json").trim();
            int close = init.lastIndexOf('}');
            json(ex, 200, init.substring(0, close).stripTrailing()
                    + ", \"sessionToken\": \"session-" + inits.incrementAndGet() + "\"}");
        } else if (path.equals("/v1/moregame")) {
            json(ex, 200, read("moregame.json").replace("${base}", base));
        } else if (path.equals("/v1/interstitial")) {
            Matcher m = LOCATION.matcher(body);
            String key = m.find() ? m.group(1) : "";
            String found = member(read("interstitial.json"), key);
            if (found != null) json(ex, 200, found.replace("${base}", base));
            else json(ex, 404, "{\"error\":\"No interstitial for location " + key + "\"}");
        } else if (path.equals("/v1/tracking") || path.equals("/v1/session_end")
                || path.equals("/v1/notification/update-token")) {
            json(ex, 200, "{\"status\":\"ok\"}");
        } else {
            json(ex, 404, "{\"error\":\"Unknown endpoint\"}");
        }
    }

    private void image(HttpExchange ex, String name) throws IOException {
        File f = new File(new File(content, "images"), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
            json(ex, 404, "{\"error\":\"No image " + name + "\"}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".gif") ? "image/gif" : "image/png");
        send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    private static void json(HttpExchange ex, int status, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(content, name).toPath(), StandardCharsets.UTF_8);
    }

    /** The text of the object value of top-level member {@code key} of a JSON object, or null. */
    static String member(String json, String key) {
        int depth = 0, start = -1;
        String last = null; // the latest string seen: the member name when a value starts
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                int from = ++i;
                while (json.charAt(i) != '"') i += json.charAt(i) == '\\' ? 2 : 1;
                last = json.substring(from, i);
            } else if (c == '{' || c == '[') {
                if (depth == 1 && c == '{' && key.equals(last)) start = i;
                depth++;
            } else if (c == '}' || c == ']') {
                if (--depth == 1 && start >= 0) return json.substring(start, i + 1);
            } else if (c == ',') {
                last = null;
            }
        }
        return null;
    }

    // ---- proxy side

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client), "promo-stub-tunnel").start();
            } catch (IOException e) { // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder(); // request line and headers, byte by byte up to the blank line
            for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1; ) head.append((char) b);
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(server, client), "promo-stub-pipe").start();
            pipe(client, server);
        } catch (IOException ignored) { // client or server went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try (from; to) { // when one direction ends, both sockets close, which ends the other direction too
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) { // a side closed
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---- certificate

    /** The keystore with the self-signed certificate, made once with keytool and kept in java.io.tmpdir. */
    private static synchronized File keystore() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "apcp-promo-stub-v1.p12");
        if (file.isFile()) return file;
        File dir = Files.createTempDirectory("apcp-promo-stub").toFile();
        File made = new File(dir, "stub.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=sdk-host.example", "-ext", "SAN=dns:api.sdk-host.example,dns:staging.sdk-host.example",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", made.getAbsolutePath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        try { // a link, not a move: if another JVM got there first, its file stays and everyone trusts one certificate
            Files.createLink(file.toPath(), made.toPath());
        } catch (FileAlreadyExistsException lost) { // use theirs
        }
        Files.delete(made.toPath());
        Files.delete(dir.toPath());
        return file;
    }
}
