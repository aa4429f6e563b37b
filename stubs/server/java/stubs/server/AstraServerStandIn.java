/*
 * Stand-in for the game's backend (policy and integrity services) and its release CDN, written
 * for this project so that tests and the start command can run without the real servers. It is
 * an HTTPS server (the JDK's HttpsServer) on 127.0.0.1:443; the hosts file beside it points the
 * client's host names here and truststore.p12 trusts its certificate (server.p12).
 *
 * It works like a licence server that admits nobody: challenges are real (random, remembered,
 * checked once), but every verify and every device review is refused with 403 and a reason
 * class. The policy answers mode FULL; only a test's own call changes a field. The CDN serves a
 * folder a run chooses and builds the channel from its files.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class AstraServerStandIn {
    private static final String BACKEND_HOST = "www.backend.example";
    private static final String POLICY_HOST = "www.policy-backend.example";
    private static final String CDN_HOST = "cdn.release-host.example";
    private static final String ROUTES = "/integrity/v1/android/";
    private static final String CDN_ROOT = "/mobile/client/";
    private static final String CHANNEL = "releases/production/channel-v3.tsv";
    private static final String LEGACY_CHANNEL = "channels/astra-mobile-v2.tsv";
    private static final long CHALLENGE_MILLIS = 120_000L;
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Object> POLICY = new LinkedHashMap<String, Object>();
    private static final Map<String, Challenge> CHALLENGES = new ConcurrentHashMap<String, Challenge>();
    private static HttpsServer server;
    private static volatile File cdnFolder;
    private static volatile boolean legacyChannelOnly;

    static {
        resetPolicy();
    }

    private static final class Challenge {
        final boolean huawei;
        final long serverId;
        final long appVersion;
        final String signer;
        final long expiresAt;

        Challenge(boolean huawei, long serverId, long appVersion, String signer) {
            this.huawei = huawei;
            this.serverId = serverId;
            this.appVersion = appVersion;
            this.signer = signer;
            this.expiresAt = System.currentTimeMillis() + CHALLENGE_MILLIS;
        }
    }

    private AstraServerStandIn() {
    }

    /** Binds 127.0.0.1:443 once per class loader, with the key of stubs/server/server.p12. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File("stubs/server/server.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        final HttpsServer created = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        created.setHttpsConfigurator(new HttpsConfigurator(context));
        created.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "AstraServerStandIn");
                thread.setDaemon(true);
                return thread;
            }
        }));
        created.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception failure) {
                    send(exchange, 500, "text/plain", new byte[0]);
                } finally {
                    exchange.close();
                }
            }
        });
        // The dispatcher thread inherits the daemon flag of the thread that starts the server.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                created.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        server = created;
    }

    /** Forgets challenges and returns the policy and the CDN to their defaults. */
    public static void reset() {
        resetPolicy();
        CHALLENGES.clear();
        cdnFolder = null;
        legacyChannelOnly = false;
    }

    /** Sets a field of the policy answer (server_id and schema included); null removes it. */
    public static void setPolicyField(String name, Object value) {
        synchronized (POLICY) {
            if (value == null) {
                POLICY.put(name, JSONObject.NULL);
            } else {
                POLICY.put(name, value);
            }
        }
    }

    public static void resetPolicy() {
        synchronized (POLICY) {
            POLICY.clear();
            POLICY.put("mode", "FULL");
            POLICY.put("self_update_enabled", false);
            POLICY.put("version_policy_available", true);
            POLICY.put("minimum_client_version", 1);
            POLICY.put("minimum_protocol", 1);
            POLICY.put("minimum_attested_build", 1);
            POLICY.put("require_hello", true);
        }
    }

    /** The folder whose files the CDN serves; null serves nothing. */
    public static void serveCdnFolder(File folder) {
        cdnFolder = folder;
    }

    /** When true the channel is only at the legacy path and the current path answers 404. */
    public static void setLegacyChannelOnly(boolean legacyOnly) {
        legacyChannelOnly = legacyOnly;
    }

    private static void route(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":443$", "").toLowerCase(Locale.US);
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (POLICY_HOST.equals(host) && post && path.equals(ROUTES + "policy")) {
            policy(exchange, readJson(exchange));
        } else if (BACKEND_HOST.equals(host) && post && path.equals(ROUTES + "integrity/challenge")) {
            challenge(exchange, readJson(exchange), false);
        } else if (BACKEND_HOST.equals(host) && post && path.equals(ROUTES + "integrity/huawei/challenge")) {
            challenge(exchange, readJson(exchange), true);
        } else if (BACKEND_HOST.equals(host) && post && path.equals(ROUTES + "integrity/verify")) {
            verify(exchange, readJson(exchange), false);
        } else if (BACKEND_HOST.equals(host) && post && path.equals(ROUTES + "integrity/huawei/verify")) {
            verify(exchange, readJson(exchange), true);
        } else if (BACKEND_HOST.equals(host) && post && path.equals(ROUTES + "integrity/review")) {
            refuse(exchange, "DEVICE_INTEGRITY");
        } else if (CDN_HOST.equals(host) && "GET".equals(exchange.getRequestMethod())
                && path.startsWith(CDN_ROOT)) {
            cdn(exchange, path.substring(CDN_ROOT.length()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void policy(HttpExchange exchange, JSONObject request) throws Exception {
        long serverId = request.optLong("server_id", 0L);
        if (request.optLong("schema", 0L) != 1L || serverId <= 0L || serverId > 255L
                || request.optLong("app_version", 0L) <= 0L) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        JSONObject answer = new JSONObject();
        answer.put("schema", 1);
        answer.put("server_id", serverId);
        synchronized (POLICY) {
            for (Map.Entry<String, Object> field : POLICY.entrySet()) {
                if (field.getValue() == JSONObject.NULL) {
                    answer.remove(field.getKey());
                } else {
                    answer.put(field.getKey(), field.getValue());
                }
            }
        }
        sendJson(exchange, 200, answer);
    }

    private static void challenge(HttpExchange exchange, JSONObject request, boolean huawei)
            throws Exception {
        long serverId = request.optLong("server_id", 0L);
        long appVersion = request.optLong("app_version", 0L);
        String signer = request.optString("signer_sha256", "");
        if (serverId <= 0L || serverId > 255L || appVersion <= 0L || (huawei
                && (request.optLong("schema", 0L) != 1L || !"sideload".equals(request.optString("distribution"))
                        || !signer.matches("[A-Za-z0-9_-]{43}")))) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        byte[] idBytes = new byte[16];
        byte[] nonceBytes = new byte[32];
        RANDOM.nextBytes(idBytes);
        RANDOM.nextBytes(nonceBytes);
        String id = hex(idBytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
        CHALLENGES.put(id, new Challenge(huawei, serverId, appVersion, signer));
        JSONObject answer = new JSONObject();
        if (huawei) {
            answer.put("schema", 1);
            answer.put("expires_in", CHALLENGE_MILLIS / 1000L);
        }
        answer.put("challenge_id", id);
        answer.put("nonce", nonce);
        sendJson(exchange, 200, answer);
    }

    private static void verify(HttpExchange exchange, JSONObject request, boolean huawei)
            throws Exception {
        // A challenge is checked once: it is consumed whatever the outcome.
        Challenge issued = CHALLENGES.remove(request.optString("challenge_id", ""));
        if (issued == null || issued.huawei != huawei || issued.expiresAt < System.currentTimeMillis()
                || issued.serverId != request.optLong("server_id", -1L)
                || (request.has("app_version") && issued.appVersion != request.optLong("app_version"))
                || (request.has("signer_sha256") && !issued.signer.isEmpty()
                        && !issued.signer.equals(request.optString("signer_sha256")))) {
            refuse(exchange, "RELEASE_OR_REQUEST");
        } else if (!huawei && request.optString("compatibility_code", "").length() > 0) {
            refuse(exchange, "COMPATIBILITY_CODE");
        } else if (!huawei && request.optString("integrity_token", "").length() > 0) {
            refuse(exchange, "DEVICE_INTEGRITY");
        } else if (huawei && request.optString("jws", "").length() > 0) {
            refuse(exchange, "DEVICE_INTEGRITY");
        } else {
            refuse(exchange, "RELEASE_OR_REQUEST");
        }
    }

    private static void refuse(HttpExchange exchange, String reasonClass) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("reason_class", reasonClass);
        sendJson(exchange, 403, answer);
    }

    private static void cdn(HttpExchange exchange, String relative) throws Exception {
        File folder = cdnFolder;
        boolean channel = relative.equals(legacyChannelOnly ? LEGACY_CHANNEL : CHANNEL);
        if (folder == null || relative.equals(CHANNEL) || relative.equals(LEGACY_CHANNEL)) {
            if (folder != null && channel) {
                send(exchange, 200, "text/tab-separated-values", channel(folder));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        File file = new File(folder, relative);
        if (relative.isEmpty() || !file.isFile()
                || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static byte[] channel(File folder) throws Exception {
        List<String> paths = new ArrayList<String>();
        collect(folder, "", paths);
        Collections.sort(paths);
        StringBuilder lines = new StringBuilder();
        for (String path : paths) {
            byte[] content = Files.readAllBytes(new File(folder, path).toPath());
            lines.append(path).append('\t').append(content.length).append('\t')
                    .append(hex(MessageDigest.getInstance("SHA-256").digest(content))).append('\n');
        }
        return lines.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) {
            hex.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    private static void collect(File directory, String prefix, List<String> paths) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + '/', paths);
            } else if (child.isFile()) {
                paths.add(prefix + child.getName());
            }
        }
    }

    private static JSONObject readJson(HttpExchange exchange) throws Exception {
        try (InputStream input = exchange.getRequestBody()) {
            byte[] body = input.readNBytes(65_536);
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }
}
