/*
 * Reads the discord section of a Bukkit FileConfiguration into plain fields and clamps the numeric
 * settings to minimums. It also decides which webhook URL each message category uses. load fills
 * the fields once, and the getters and resolve methods only read them afterwards. Webhook strings
 * are stored trimmed but not checked, and validity is decided at resolve time against a fixed URL
 * pattern. A malformed entry therefore never reaches a sender; it falls back to the alerts webhook
 * or to null.
 */
package dev.soldetix.heaveneyes.discord;

import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

public class DiscordConfig {
    /**
     * Accepts only https URLs on discord.com or discordapp.com, with an optional ptb. or canary.
     * prefix, in the form /api/webhooks/<numeric id>/<token of letters, digits, underscore or
     * hyphen>. Anything after the token, such as a trailing slash or query string, fails the
     * match.
     */
    private static final Pattern WEBHOOK_URL_PATTERN = Pattern.compile("^https://(?:ptb\\.|canary\\.)?(?:discord\\.com|discordapp\\.com)/api/webhooks/\\d+/[A-Za-z0-9_-]+$");

    /**
     * These defaults stand when load returns early or a key is absent; enabled starts false, so
     * DiscordIntegration treats an unloaded instance as disabled.
     */
    private boolean enabled = false;
    private String serverName = "Heaven Eyes Server";
    private String alertsWebhook = "";
    private String punishmentsWebhook = "";
    private String historyWebhook = "";
    private String systemLogsWebhook = "";

    private boolean alertsEnabled = true;
    private int alertsMinVl = 3;
    private int alertsCooldownSeconds = 10;
    private boolean alertsBatchRepeated = true;

    private boolean punishmentsEnabled = true;
    private boolean logWarnings = true;
    private boolean logKicks = true;
    private boolean logTemporaryBans = true;
    private boolean logPermanentBans = true;
    private boolean logUnbans = true;

    private boolean playerHistoryEnabled = true;
    private boolean systemLogsEnabled = true;

    private boolean deliveryAsync = true;
    private boolean deliveryRetryEnabled = true;
    private int deliveryMaxRetries = 5;
    private int deliveryQueueCapacity = 1000;

    public void load(FileConfiguration config) {
        // Without a discord section only enabled is reset; every other field keeps its current
        // value, which for a fresh instance is the field default.
        if (!config.contains("discord")) {
            this.enabled = false;
            return;
        }

        this.enabled = config.getBoolean("discord.enabled", false);
        this.serverName = config.getString("discord.server-name", "Heaven Eyes Server");

        this.alertsWebhook = sanitizeWebhook(config.getString("discord.webhook-urls.alerts", ""));
        this.punishmentsWebhook = sanitizeWebhook(config.getString("discord.webhook-urls.punishments", ""));
        this.historyWebhook = sanitizeWebhook(config.getString("discord.webhook-urls.history", ""));
        this.systemLogsWebhook = sanitizeWebhook(config.getString("discord.webhook-urls.system-logs", ""));

        this.alertsEnabled = config.getBoolean("discord.alerts.enabled", true);
        // A zero or negative level from the file becomes 1 (for example -5 becomes 1); the
        // cooldown floors at 0, which shouldSuppressAlert treats as no cooldown at all.
        this.alertsMinVl = Math.max(1, config.getInt("discord.alerts.minimum-violation-level", 3));
        this.alertsCooldownSeconds = Math.max(0, config.getInt("discord.alerts.cooldown-seconds", 10));
        this.alertsBatchRepeated = config.getBoolean("discord.alerts.batch-repeated-alerts", true);

        this.punishmentsEnabled = config.getBoolean("discord.punishments.enabled", true);
        this.logWarnings = config.getBoolean("discord.punishments.log-warnings", true);
        this.logKicks = config.getBoolean("discord.punishments.log-kicks", true);
        this.logTemporaryBans = config.getBoolean("discord.punishments.log-temporary-bans", true);
        this.logPermanentBans = config.getBoolean("discord.punishments.log-permanent-bans", true);
        this.logUnbans = config.getBoolean("discord.punishments.log-unbans", true);

        this.playerHistoryEnabled = config.getBoolean("discord.player-history.enabled", true);
        this.systemLogsEnabled = config.getBoolean("discord.system-logs.enabled", true);

        this.deliveryAsync = config.getBoolean("discord.delivery.asynchronous", true);
        this.deliveryRetryEnabled = config.getBoolean("discord.delivery.retry-enabled", true);
        // At least one retry is allowed and the queue holds at least 50 messages, so a configured
        // capacity of 10 becomes 50. These values size the delivery queue and cap its retry
        // attempts.
        this.deliveryMaxRetries = Math.max(1, config.getInt("discord.delivery.max-retries", 5));
        this.deliveryQueueCapacity = Math.max(50, config.getInt("discord.delivery.queue-capacity", 1000));
    }

    /**
     * Only trims and maps null to empty; format checking is left to isValidWebhookUrl, so a bad
     * URL is kept as typed and simply never resolves.
     */
    private String sanitizeWebhook(String url) {
        if (url == null) return "";
        return url.trim();
    }

    public static boolean isValidWebhookUrl(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        return WEBHOOK_URL_PATTERN.matcher(url.trim()).matches();
    }

    public static String maskWebhookUrl(String url) {
        if (url == null || url.trim().isEmpty()) return "<none>";
        String trimmed = url.trim();
        int lastSlash = trimmed.lastIndexOf('/');
        if (lastSlash != -1 && lastSlash > 30) {
            String prefix = trimmed.substring(0, lastSlash);
            return prefix + "/***";
        }
        return "https://discord.com/api/webhooks/***";
    }

    /**
     * Alerts is the root of the fallback chain: it returns null instead of falling back, and every
     * caller skips sending on null.
     */
    public String resolveAlertsWebhook() {
        if (isValidWebhookUrl(alertsWebhook)) return alertsWebhook;
        return null;
    }

    /**
     * Uses the dedicated URL when it matches the pattern, otherwise the alerts URL. A blank
     * punishments entry with a valid alerts entry sends punishments to the alerts channel; if both
     * are invalid the result is null.
     */
    public String resolvePunishmentsWebhook() {
        if (isValidWebhookUrl(punishmentsWebhook)) return punishmentsWebhook;
        return resolveAlertsWebhook();
    }

    /**
     * Same fallback to the alerts webhook as punishments, applied to the history URL.
     */
    public String resolveHistoryWebhook() {
        if (isValidWebhookUrl(historyWebhook)) return historyWebhook;
        return resolveAlertsWebhook();
    }

    public String resolveSystemLogsWebhook() {
        if (isValidWebhookUrl(systemLogsWebhook)) return systemLogsWebhook;
        return resolveAlertsWebhook();
    }

    public boolean isEnabled() { return enabled; }
    public String getServerName() { return serverName; }
    public boolean isAlertsEnabled() { return alertsEnabled; }
    public int getAlertsMinVl() { return alertsMinVl; }
    public int getAlertsCooldownSeconds() { return alertsCooldownSeconds; }
    public boolean isAlertsBatchRepeated() { return alertsBatchRepeated; }
    public boolean isPunishmentsEnabled() { return punishmentsEnabled; }
    public boolean isLogWarnings() { return logWarnings; }
    public boolean isLogKicks() { return logKicks; }
    public boolean isLogTemporaryBans() { return logTemporaryBans; }
    public boolean isLogPermanentBans() { return logPermanentBans; }
    public boolean isLogUnbans() { return logUnbans; }
    public boolean isPlayerHistoryEnabled() { return playerHistoryEnabled; }
    public boolean isSystemLogsEnabled() { return systemLogsEnabled; }
    public boolean isDeliveryAsync() { return deliveryAsync; }
    public boolean isDeliveryRetryEnabled() { return deliveryRetryEnabled; }
    public int getDeliveryMaxRetries() { return deliveryMaxRetries; }
    public int getDeliveryQueueCapacity() { return deliveryQueueCapacity; }
}
