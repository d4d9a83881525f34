package dev.soldetix.heaveneyes.discord;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Posts JSON payloads to Discord webhooks over one shared HttpClient.
 */
public class DiscordWebhookClient {
    private static final long DEFAULT_RETRY_AFTER_MILLIS = 1000L;

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public CompletableFuture<HttpResponse<String>> sendAsync(String url, String payload) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Wait for a 429 in milliseconds: the Retry-After header (seconds), else the retry_after number
     * (seconds) in the JSON body, else 1000. Fractions round to the nearest millisecond.
     */
    public static long parseRetryAfterMillis(HttpResponse<String> response) {
        try {
            Optional<String> header = response.headers().firstValue("Retry-After");
            if (header.isPresent()) {
                return Math.round(Double.parseDouble(header.get().trim()) * 1000.0);
            }
            JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
            return Math.round(body.get("retry_after").getAsDouble() * 1000.0);
        } catch (RuntimeException e) {
            return DEFAULT_RETRY_AFTER_MILLIS;
        }
    }
}
