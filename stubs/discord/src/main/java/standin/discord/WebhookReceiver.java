// Stand-in for Discord's webhook endpoint, used by the Heaven Eyes plug-in's runs and tests
// (the real Discord can't be reached here). It serves HTTPS on the loopback address with a
// self-signed certificate for discord.com and friends, and prints every embed it receives.
package standin.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebhookReceiver {
    private static final String PASSWORD = "changeit";
    private static final String SAN = "SAN=dns:discord.com,dns:ptb.discord.com,dns:canary.discord.com,"
            + "dns:discordapp.com,dns:ptb.discordapp.com,dns:canary.discordapp.com";
    private static final byte[] EMPTY_MESSAGE =
            "{\"message\": \"Cannot send an empty message\", \"code\": 50006}".getBytes(StandardCharsets.UTF_8);

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File trustStore;
    private final PrintStream out;

    private WebhookReceiver(HttpsServer server, ExecutorService executor, File trustStore, PrintStream out) {
        this.server = server;
        this.executor = executor;
        this.trustStore = trustStore;
        this.out = out;
    }

    public static WebhookReceiver start(File dir, int port, PrintStream out) throws Exception {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("cannot create " + dir);
        File keyStore = new File(dir, "keystore.p12");
        File trustStore = new File(dir, "truststore.p12");
        if (!keyStore.exists()) {
            trustStore.delete(); // a trust store for an older key would be useless
            keytool("-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=discord.com", "-ext", SAN, "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
        }
        if (!trustStore.exists()) {
            File cert = new File(dir, "discord.crt");
            keytool("-exportcert", "-alias", "discord", "-rfc", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                    "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "discord", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        WebhookReceiver receiver = new WebhookReceiver(server, executor, trustStore, out);
        server.createContext("/", receiver::handle);
        server.start();
        return receiver;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = process.waitFor();
        if (code != 0) throw new IllegalStateException("keytool " + args[0] + " exited with " + code + ": " + output);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only a non-empty embeds array counts as a message here; Discord also accepts a
            // message with text content alone, and answers a GET on a webhook URL with the webhook
            // itself.
            JsonArray embeds = "POST".equals(exchange.getRequestMethod()) ? embeds(body) : null;
            if (embeds == null) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(400, EMPTY_MESSAGE.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(EMPTY_MESSAGE);
                }
                return;
            }
            // Any path is accepted here, while Discord answers 404 for a webhook id or token it
            // does not know.
            String path = exchange.getRequestURI().getPath();
            String shown = path.substring(0, path.lastIndexOf('/') + 1) + "***";
            synchronized (out) {
                for (JsonElement element : embeds) {
                    JsonObject embed = element.getAsJsonObject();
                    out.println("[discord] " + shown + " embed: " + text(embed, "title", "(no title)"));
                    if (embed.has("fields") && embed.get("fields").isJsonArray()) {
                        for (JsonElement f : embed.getAsJsonArray("fields")) {
                            if (!f.isJsonObject()) continue;
                            JsonObject field = f.getAsJsonObject();
                            out.println("[discord]   " + text(field, "name", "")
                                    + ": " + text(field, "value", "").replaceAll("\\R", " "));
                        }
                    }
                }
                out.flush();
            }
            // The reply is always 204 here; Discord returns 200 with the created message when the
            // URL asks it to wait.
            exchange.sendResponseHeaders(204, -1);
        } catch (Exception e) {
            synchronized (out) {
                out.println("[discord] error handling request: " + e);
                out.flush();
            }
        }
    }

    /** The non-empty embeds array of a webhook message, or null if the body is not such a message. */
    private static JsonArray embeds(String body) {
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) return null;
            JsonElement embeds = root.getAsJsonObject().get("embeds");
            if (embeds == null || !embeds.isJsonArray() || embeds.getAsJsonArray().isEmpty()) return null;
            for (JsonElement e : embeds.getAsJsonArray()) if (!e.isJsonObject()) return null;
            return embeds.getAsJsonArray();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject object, String key, String fallback) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? fallback : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public File getTrustStore() {
        return trustStore;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "discord");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        WebhookReceiver receiver = start(dir, port, System.out);
        System.out.println("[discord] webhook receiver listening on port " + port
                + "; trust store " + receiver.getTrustStore().getAbsolutePath());
    }
}
