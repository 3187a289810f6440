// Stand-in for the two servers the app calls, which cannot be had here: the reader website
// https://reader-feed.example (files under ROOT: content/latest.json, content/latest.sig, pack
// files, releases/latest.json and releases/*.apk) and the usage service
// https://usage-reports.example (POST /api/usage/register, POST /api/usage). It listens on
// 127.0.0.1:443 with TLS; stubs/hosts maps both names there. Run: java stubs/ReaderWebsite.java ROOT
// (-Dstub.keystore and -Dstub.password name the certificate that the build makes with keytool).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReaderWebsite {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Path root;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ReaderWebsite(Path root) { this.root = root; }

    public static void main(String[] args) throws Exception {
        char[] password = System.getProperty("stub.password", "reader-stand-in").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.keystore", "target/stubs/server.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ReaderWebsite site = new ReaderWebsite(Path.of(args[0]).toAbsolutePath().normalize());
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
                if (host.equals("usage-reports.example")) site.usage(exchange); else site.file(exchange);
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        });
        server.start();
        System.out.println("Reader website stand-in listening on 127.0.0.1:443, serving " + site.root);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    private static void json(HttpExchange exchange, int status, String body) throws Exception {
        answer(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws Exception {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(root) || !Files.isRegularFile(file)) {
            answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        answer(exchange, 200, name.endsWith(".html") ? "text/html" : name.endsWith(".json") ? "application/json"
                : "application/octet-stream", Files.readAllBytes(file));
    }

    private static String field(String body, String name, String value) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*(" + value + ")").matcher(body);
        return match.find() ? match.group(1) : null;
    }

    private void usage(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readNBytes(4096), StandardCharsets.UTF_8);
        if (!exchange.getRequestMethod().equals("POST")) { json(exchange, 405, "{\"error\":\"POST only\"}"); return; }
        if (path.equals("/api/usage/register")) {
            if (field(body, "installationId", "\"[^\"]{1,100}\"") == null) { json(exchange, 400, "{\"error\":\"installationId\"}"); return; }
            byte[] raw = new byte[32];
            random.nextBytes(raw);
            String token = HexFormat.of().formatHex(raw);
            long expiresAt = System.currentTimeMillis() + DAY;
            tokens.put(token, expiresAt);
            json(exchange, 200, "{\"token\":\"" + token + "\",\"expiresAt\":" + expiresAt + "}");
        } else if (path.equals("/api/usage")) {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Long expiresAt = tokens.get(authorization.replaceFirst("^Bearer ", ""));
            if (!authorization.startsWith("Bearer ") || expiresAt == null || expiresAt <= System.currentTimeMillis()) {
                json(exchange, 401, "{\"error\":\"token\"}");
                return;
            }
            String code = field(body, "versionCode", "[0-9]+"), name = field(body, "versionName", "\"[^\"]{1,40}\"");
            String day = field(body, "day", "\"[0-9]{4}-[0-9]{2}-[0-9]{2}\"");
            if (code == null || name == null || day == null) { json(exchange, 400, "{\"error\":\"report\"}"); return; }
            System.out.println("usage report: versionCode=" + code + " versionName=" + name + " day=" + day);
            json(exchange, 200, "{\"ok\":true}");
        } else {
            json(exchange, 404, "{\"error\":\"not found\"}");
        }
    }
}
