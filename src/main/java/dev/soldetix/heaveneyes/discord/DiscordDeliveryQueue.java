/*
 * Buffers webhook payloads in a bounded queue and sends them one at a time from a single daemon
 * scheduler thread that polls every 100 ms. Callers add work through enqueue, and processNext
 * takes one message per tick and hands it to the client. The response callback then decides
 * whether the message is done, paused for a rate limit, dropped, or rescheduled with exponential
 * backoff. Caller threads, the scheduler thread and the response callbacks all share the queue,
 * the running flag and the pause timestamp. The class also keeps per-key alert timestamps for
 * throttling, and shutdown stops polling and flushes what is left.
 */
package dev.soldetix.heaveneyes.discord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class DiscordDeliveryQueue {
    private final DiscordWebhookClient client;
    private final DiscordConfig config;
    private final Logger logger;
    private final BlockingQueue<QueuedMessage> queue;
    private final ScheduledExecutorService scheduler;
    
    /**
     * Cleared only by shutdown; once false, enqueue refuses work, processNext stops taking
     * messages and scheduled retries no longer re-add themselves.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Lets only one processNext body run at a time; a run that loses the compareAndSet returns
     * without polling.
     */
    private final AtomicBoolean isProcessing = new AtomicBoolean(false);
    private final Map<String, Long> alertCooldowns = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds before which no message is taken; the 429 callback writes it and the
     * scheduler thread reads it, hence volatile.
     */
    private volatile long pausedUntilTimestamp = 0;

    public DiscordDeliveryQueue(DiscordWebhookClient client, DiscordConfig config, Logger logger) {
        this.client = client;
        this.config = config;
        this.logger = logger;
        // Capacity comes from the config, already clamped to at least 50.
        this.queue = new LinkedBlockingQueue<>(config.getDeliveryQueueCapacity());
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "HeavenEyes-DiscordQueue");
            t.setDaemon(true);
            return t;
        });

        // With a fixed delay the 100 ms gap counts from the end of each run, so at most about ten
        // sends start per second; processNext only starts a send and does not wait for its
        // response.
        this.scheduler.scheduleWithFixedDelay(this::processNext, 100, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true when the key was recorded less than cooldownSeconds ago. The timestamp is
     * updated only when an alert passes, so the window counts from the last alert let through.
     * With a 10 s cooldown, alerts at 0 s, 5 s and 10 s give pass, suppress, pass, because 10000
     * ms is not below 10000.
     */
    public boolean shouldSuppressAlert(String alertKey, int cooldownSeconds) {
        if (cooldownSeconds <= 0) return false;
        long now = System.currentTimeMillis();
        Long lastAlert = alertCooldowns.get(alertKey);
        if (lastAlert != null && (now - lastAlert) < (cooldownSeconds * 1000L)) {
            return true;
        }
        alertCooldowns.put(alertKey, now);
        return false;
    }

    public boolean enqueue(String webhookUrl, String payload) {
        // offer never blocks, so when the queue is full the message is lost with a warning and the
        // calling thread is not stalled.
        if (!running.get() || webhookUrl == null || payload == null) return false;
        QueuedMessage msg = new QueuedMessage(webhookUrl, payload, 0);
        boolean offered = queue.offer(msg);
        if (!offered) {
            logger.warning("[Discord] Delivery queue full (capacity: " + config.getDeliveryQueueCapacity() + "). Dropping message to protect server memory.");
        }
        return offered;
    }

    private void processNext() {
        if (!running.get() || !isProcessing.compareAndSet(false, true)) {
            return;
        }

        try {
            long now = System.currentTimeMillis();
            // While a rate-limit pause is active, messages stay in the queue untouched.
            if (now < pausedUntilTimestamp) {
                return;
            }

            // poll removes a single message, so each tick sends at most one.
            QueuedMessage msg = queue.poll();
            if (msg == null) {
                return;
            }

            dispatchMessage(msg);
        } catch (Exception e) {
            logger.warning("[Discord] Unexpected error processing delivery queue: " + e.getMessage());
        } finally {
            isProcessing.set(false);
        }
    }

    private void dispatchMessage(QueuedMessage msg) {
        // processNext does not wait for this callback, so further messages can be polled and sent
        // while this one is still pending.
        client.sendAsync(msg.webhookUrl, msg.payload).thenAccept(response -> {
            int status = response.statusCode();
            if (status >= 200 && status < 300) {
                return;
            }

            // On 429 all delivery pauses for the server's retry-after plus a 100 ms margin. The
            // message is re-added at the tail of the queue, behind anything queued since, and this
            // does not count as a retry.
            if (status == 429) {
                long retryAfter = DiscordWebhookClient.parseRetryAfterMillis(response);
                pausedUntilTimestamp = System.currentTimeMillis() + retryAfter + 100;
                logger.info("[Discord] Rate limit encountered. Pausing delivery for " + retryAfter + "ms.");
                if (!queue.offer(msg)) {
                    logger.warning("[Discord] Queue full while requeuing rate-limited payload.");
                }
                return;
            }

            // Other 4xx codes are treated as unrecoverable and dropped without retry; 5xx and
            // every remaining non-2xx code fall through to the backoff path.
            if (status >= 400 && status < 500) {
                logger.warning("[Discord] Permanent delivery error (HTTP " + status + "). Dropping message. Body: " + response.body());
                return;
            }

            handleTransientFailure(msg, "HTTP " + status);
        }).exceptionally(ex -> {
            handleTransientFailure(msg, ex.getMessage());
            return null;
        });
    }

    private void handleTransientFailure(QueuedMessage msg, String errorReason) {
        // retryCount counts retries already made, so with a maximum of 5 a message is sent at most
        // six times before it is dropped here.
        if (config.isDeliveryRetryEnabled() && msg.retryCount < config.getDeliveryMaxRetries()) {
            int nextRetry = msg.retryCount + 1;
            // The delay doubles per retry and caps at 30 s: retries 1 to 4 wait 2, 4, 8 and 16 s,
            // and retry 5 would be 32 s but is cut to 30 s.
            long backoffDelayMs = (long) Math.min(30000, Math.pow(2, nextRetry) * 1000);
            
            // The delayed task re-enters the normal queue instead of sending directly, so it still
            // obeys rate-limit pauses; it does nothing once shutdown has begun.
            scheduler.schedule(() -> {
                if (running.get()) {
                    QueuedMessage retryMsg = new QueuedMessage(msg.webhookUrl, msg.payload, nextRetry);
                    queue.offer(retryMsg);
                }
            }, backoffDelayMs, TimeUnit.MILLISECONDS);
        } else {
            logger.warning("[Discord] Webhook delivery failed after " + msg.retryCount + " attempts: " + errorReason + ". Dropping.");
        }
    }

    /**
     * Sends the messages still queued, once each, and waits for them and the scheduler together
     * for at most timeoutMillis.
     */
    public void shutdown(long timeoutMillis) {
        // Clearing running first stops processNext and the retry tasks from touching the queue
        // while it is drained below.
        running.set(false);
        scheduler.shutdown();
        List<CompletableFuture<?>> sends = new ArrayList<>();
        // Each remaining message gets one direct send with no status check, retry or rate-limit
        // pause.
        for (QueuedMessage msg; (msg = queue.poll()) != null; ) {
            sends.add(client.sendAsync(msg.webhookUrl, msg.payload));
        }
        // One deadline covers both waits, so the scheduler gets only what the flush left over.
        // With 3000 ms and a flush taking 2500 ms, it waits at most 500 ms.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            CompletableFuture.allOf(sends.toArray(new CompletableFuture<?>[0])).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | TimeoutException e) {
            logger.warning("[Discord] Queued messages were not all delivered before shutdown: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (!scheduler.awaitTermination(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) {
                // If scheduler tasks are still running after the deadline, they are asked to stop
                // by interruption.
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Immutable; a retry builds a new instance with the next count instead of changing this one.
     */
    private static class QueuedMessage {
        final String webhookUrl;
        final String payload;
        final int retryCount;

        QueuedMessage(String webhookUrl, String payload, int retryCount) {
            this.webhookUrl = webhookUrl;
            this.payload = payload;
            this.retryCount = retryCount;
        }
    }
}
