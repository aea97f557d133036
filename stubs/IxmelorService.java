/*
 * STAND-IN for the SDK's service (config and stats), which can't be had. JDK only, run as its own
 * process:
 *
 *     java stubs/IxmelorService.java PORT CONFIG_DIR STATE_DIR
 *
 * On start it makes, with keytool, its keystore (CN=localhost) and the truststore that the SDK's
 * process is given (javax.net.ssl.trustStore), both in STATE_DIR with the password "changeit".
 * - POST /sdk/v3/init: checks that Authorization is "Basic base64(ClientKey:)" and that
 *   CONFIG_DIR/ClientKey.json exists, and answers that config with SessionInit's EpochTime set to
 *   now and ClientIP to the caller's address; anything else gets 403.
 * - POST /sdk/v3/stats: gunzips the body, checks the key the same way, and appends the batch as one
 *   line to STATE_DIR/stats.jsonl; anything else gets 403.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IxmelorService {
    private static final String PASSWORD = "changeit";
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    private static final Pattern STATS_KEY = Pattern.compile("\"clientkey\"\\s*:\\s*\"([^\"]*)\"");

    private final Path configs;
    private final Path stats;

    IxmelorService(Path configs, Path state) {
        this.configs = configs;
        this.stats = state.resolve("stats.jsonl");
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path state = Paths.get(args[2]);
        Files.createDirectories(state);
        Path keystore = makeStores(state);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        IxmelorService service = new IxmelorService(Paths.get(args[1]), state);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/sdk/v3/init", service::init);
        server.createContext("/sdk/v3/stats", service::stats);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("IxmelorService listening on https://localhost:" + port);
    }

    /**
     * Makes the keystore and the truststore once; they are moved into place only when complete.
     */
    private static Path makeStores(Path state) throws Exception {
        Path keystore = state.resolve("keystore.p12");
        Path truststore = state.resolve("truststore.p12");
        if (Files.exists(keystore) && Files.exists(truststore)) {
            return keystore;
        }
        Path work = Files.createTempDirectory(state, "stores");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(keytool, "-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", work.resolve("keystore.p12").toString(), "-storepass", PASSWORD);
        keytool(keytool, "-exportcert", "-alias", "service", "-keystore", work.resolve("keystore.p12").toString(),
                "-storepass", PASSWORD, "-file", work.resolve("service.crt").toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "service", "-file", work.resolve("service.crt").toString(),
                "-storetype", "PKCS12", "-keystore", work.resolve("truststore.p12").toString(), "-storepass", PASSWORD);
        Files.move(work.resolve("keystore.p12"), keystore, StandardCopyOption.REPLACE_EXISTING);
        Files.move(work.resolve("truststore.p12"), truststore, StandardCopyOption.REPLACE_EXISTING);
        return keystore;
    }

    private static void keytool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    /**
     * The config file of a key whose Authorization matches it, or null.
     */
    private Path authorizedConfig(HttpExchange exchange, String key) {
        if (key == null || !KEY.matcher(key).matches()) {
            return null;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8));
        Path config = configs.resolve(key + ".json");
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) && Files.isRegularFile(config) ? config : null;
    }

    private void init(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = null;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("ClientKey")) {
                key = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        Path config = authorizedConfig(exchange, key);
        if (!"POST".equals(exchange.getRequestMethod()) || config == null) {
            send(exchange, 403, "");
            return;
        }
        String session = "\"SessionInit\": {\"EpochTime\": " + System.currentTimeMillis() / 1000
                + ", \"ClientIP\": \"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\", ";
        String json = new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
                .replaceFirst("\"SessionInit\"\\s*:\\s*\\{\\s*", Matcher.quoteReplacement(session));
        send(exchange, 200, json);
    }

    private void stats(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String batch;
        try {
            batch = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            send(exchange, 400, "");
            return;
        }
        Matcher key = STATS_KEY.matcher(batch);
        if (!"POST".equals(exchange.getRequestMethod()) || !key.find() || authorizedConfig(exchange, key.group(1)) == null) {
            send(exchange, 403, "");
            return;
        }
        synchronized (this) {
            Files.write(stats, (batch.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(exchange, 204, null);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
