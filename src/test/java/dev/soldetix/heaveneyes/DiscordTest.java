/*
 * Checks that the plug-in's Discord messages are delivered, using two kinds of receiver. A
 * WebhookReceiver on port 443 prints each request it gets into the shared RECEIVED buffer. The
 * first test drives a server through StandInRun and searches that buffer for embed titles. The
 * other three tests build a DiscordDeliveryQueue directly and point it at loopback HttpServers
 * that script one response status per request. Those tests cover flushing on shutdown, holding on
 * a 429, retrying a 503 and dropping a 404. The receiver and the trust-store properties are set
 * once for the class and only matter for the https URLs of the first test.
 */
package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.soldetix.heaveneyes.discord.DiscordConfig;
import dev.soldetix.heaveneyes.discord.DiscordDeliveryQueue;
import dev.soldetix.heaveneyes.discord.DiscordWebhookClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.WebhookReceiver;

/**
 * The plug-in's webhooks reach the Discord stand-in on this machine (discord.com resolves here through the
 * hosts file that the build gives the test JVM), and the delivery queue's rules hold against a scripted webhook.
 */
class DiscordTest {
    /**
     * Shared by every test in the class and never reset. Assertions therefore count occurrences
     * across the whole run or compare its length before and after a step.
     */
    private static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();
    private static WebhookReceiver receiver;

    @BeforeAll
    static void startReceiver(@TempDir File keys) throws Exception {
        // Port 443 is the https default, so a discord.com webhook URL with no port reaches this
        // receiver. The print stream flushes on each println, so lines show up in RECEIVED as soon
        // as they are written.
        receiver = WebhookReceiver.start(keys, 443, new PrintStream(RECEIVED, true, StandardCharsets.UTF_8));
        // These are process-wide JVM properties, so HTTPS connections made anywhere in this test
        // JVM check certificates against the receiver's trust store from here on.
        System.setProperty("javax.net.ssl.trustStore", receiver.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterAll
    static void stopReceiver() {
        receiver.stop();
    }

    private static String received() {
        return RECEIVED.toString(StandardCharsets.UTF_8);
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the piece count is the number of
     * occurrences plus one. For example, times = 3 waits until there are at least 4 pieces, that
     * is, at least three occurrences.
     */
    private static void awaitReceived(String fragment, int times) {
        // The fragment is quoted because titles such as "(1/3)" contain regex metacharacters.
        StandInRun.waitFor(() -> received().split(java.util.regex.Pattern.quote(fragment), -1).length > times,
                () -> times + " x '" + fragment + "' in:\n" + received());
    }

    @Test
    void violationsReachTheWebhookAndAnInvalidUrlSendsNothing(@TempDir File dir) throws Exception {
        try (StandInRun run = new StandInRun(dir)) {
            run.set("config.yml", "discord.enabled", true);
            run.set("config.yml", "discord.server-name", "Test Realm");
            run.set("config.yml", "discord.webhook-urls.alerts", "https://discord.com/api/webhooks/42/test-token");
            // Three one-block steps along z. The assertions below expect them to produce a Speed
            // embed at VL 3 with 95% confidence, a first warning and at least three incident
            // summaries.
            run.run("he reload", "join Steve", "move Steve 0.5 64 1.5", "move Steve 0.5 64 2.5", "move Steve 0.5 64 3.5");

            awaitReceived("embed: ℹ️ System: Server Online", 1);
            awaitReceived("Anti-Cheat Violation Detected", 1);
            assertTrue(received().contains("/api/webhooks/42/*** embed: 🚨 Anti-Cheat Violation Detected"), received());
            assertTrue(received().contains("Check: **Speed** (Movement)") && received().contains("Severity: VL **3** | Conf: **95%**"));
            awaitReceived("Warning Issued (1/3)", 1);
            awaitReceived("Summary: Incident INC-", 3);
            assertTrue(run.text("he status").contains("Discord Webhooks: Enabled"));

            // A reload and a stop each send the system log of the webhook that was set until then.
            run.set("config.yml", "discord.webhook-urls.alerts", "http://example.invalid/x");
            // The assertions right after this reload expect the Server Stopping embed to have
            // reached the previously set URL before the reload command returned, with no waiting.
            run.run("he reload");
            assertTrue(received().contains("embed: ℹ️ System: Server Stopping"), received());
            assertTrue(received().contains("Heaven Eyes v1.0.0 shutting down on Test Realm"), received());
            // Length snapshot: while the invalid URL is set, the ban and unban must add nothing to
            // RECEIVED.
            int before = received().length();
            run.run("he ban Steve x", "he unban Steve y");
            // Gives any asynchronous delivery a second to show up before the length is compared.
            Thread.sleep(1000);
            assertEquals(before, received().length(), received().substring(before));

            run.set("config.yml", "discord.webhook-urls.alerts", "https://discord.com/api/webhooks/42/test-token");
            run.run("he reload", "stop");
            assertEquals(2, received().split("System: Server Stopping", -1).length - 1, received());
        }
    }

    @Test
    void shutdownSendsWhatIsStillQueuedWithinItsTimeout() throws Exception {
        List<String> bodies = new ArrayList<>();
        // Port 0 lets the OS pick a free port, bound to loopback only.
        HttpServer silent = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler records the body but never sends a response, so the client is left waiting.
        // shutdown must still return within its timeout.
        silent.createContext("/", exchange -> {
            synchronized (bodies) {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        });
        silent.start();
        DiscordDeliveryQueue queue = queue();
        queue.enqueue(url(silent), "last words");
        long start = System.currentTimeMillis();
        queue.shutdown(1000);
        // Allows 500 ms over the 1000 ms passed to shutdown.
        assertTrue(System.currentTimeMillis() - start < 1500, "within the timeout");
        // The request body is exactly the text given to enqueue.
        assertEquals(List.of("last words"), bodies);
        // Once the queue has shut down, enqueue refuses new messages by returning false.
        assertFalse(queue.enqueue(url(silent), "too late"));
        silent.stop(0);
    }

    /** A webhook on this machine that answers the n-th POST with the n-th status given, and later ones with 204. */
    private static HttpServer webhook(List<String> bodies, List<Long> times, int... statuses) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int status;
            synchronized (bodies) {
                // The n-th request, counted by the bodies already recorded, gets statuses[n], and
                // any request past the end gets 204. With (204, 429), the first POST gets 204, the
                // second 429 and every later one 204. Recording under the lock keeps bodies and
                // times aligned by index.
                status = bodies.size() < statuses.length ? statuses[bodies.size()] : 204;
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                times.add(System.currentTimeMillis());
            }
            // A one-second Retry-After. The rate-limit test expects the queue to honour it.
            if (status == 429) exchange.getResponseHeaders().add("Retry-After", "1");
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // Built from the numeric loopback address and the ephemeral port, over plain http, with a
        // path shaped like a webhook.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/api/webhooks/1/t";
    }

    private static DiscordDeliveryQueue queue() {
        // Each call gives a fresh queue with a default DiscordConfig. The tests shut it down
        // themselves.
        return new DiscordDeliveryQueue(new DiscordWebhookClient(), new DiscordConfig(), Logger.getAnonymousLogger());
    }

    @Test
    void aRateLimitHoldsTheQueueAndTheMessageStillArrives() throws Exception {
        List<String> bodies = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // The warm-up gets 204, "first" gets 429, and "second" and the resent "first" get 204.
        HttpServer server = webhook(bodies, times, 204, 429);
        DiscordDeliveryQueue queue = queue();
        // A first delivery warms the client up, so that the 429 is back before the queue's next tick.
        queue.enqueue(url(server), "warm-up");
        StandInRun.waitFor(() -> bodies.size() == 1, "the warm-up");
        queue.enqueue(url(server), "first");
        queue.enqueue(url(server), "second");
        StandInRun.waitFor(() -> bodies.size() == 4, () -> "four requests: " + bodies);
        // "second" goes out before "first" is resent, so the 429 pauses the whole queue rather
        // than just that message.
        assertEquals(List.of("warm-up", "first", "second", "first"), bodies);
        // times[1] is the 429 answer to "first" and times[2] is "second", so nothing was sent for
        // at least the one-second Retry-After.
        assertTrue(times.get(2) - times.get(1) >= 1000, "held for Retry-After");
        queue.shutdown(1000);
        server.stop(0);
    }

    @Test
    void aServerErrorIsRetriedAndAnotherClientErrorIsDropped() throws Exception {
        List<String> failing = new ArrayList<>(), refused = new ArrayList<>();
        List<Long> failingTimes = new ArrayList<>(), refusedTimes = new ArrayList<>();
        // The first request to failingServer gets 503 and later ones 204. refusingServer answers
        // its first request with 404.
        HttpServer failingServer = webhook(failing, failingTimes, 503);
        HttpServer refusingServer = webhook(refused, refusedTimes, 404);
        DiscordDeliveryQueue queue = queue();
        queue.enqueue(url(failingServer), "again");
        queue.enqueue(url(refusingServer), "once");
        StandInRun.waitFor(() -> failing.size() == 2, () -> "a retry: " + failing);
        // The retry of "again" comes at least two seconds after the 503.
        assertTrue(failingTimes.get(1) - failingTimes.get(0) >= 2000, "after a 2 s backoff");
        // Checked only after the two-second retry wait, and "once" appears a single time: the 404
        // was not resent.
        assertEquals(List.of("once"), refused);
        queue.shutdown(1000);
        failingServer.stop(0);
        refusingServer.stop(0);
    }
}
