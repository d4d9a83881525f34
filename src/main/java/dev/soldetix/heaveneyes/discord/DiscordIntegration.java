/*
 * Connects plugin events to Discord by loading a fresh DiscordConfig from the plugin config and
 * creating the webhook client and delivery queue only when enabled. Each send method checks that
 * the integration is active and that its category and sub-option are on. It then resolves the
 * target webhook with its fallback, builds an embed and enqueues the wrapped payload, so no
 * request is made on the caller's thread. The lifecycle methods are synchronized, which lets
 * reload run shutdown then initialize as one step. Startup and stopping notices travel the same
 * system-log path as other messages.
 */
package dev.soldetix.heaveneyes.discord;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.BanRecord;
import dev.soldetix.heaveneyes.model.Violation;
import dev.soldetix.heaveneyes.model.WarningRecord;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

public class DiscordIntegration {
    private final HeavenEyesPlugin plugin;
    private final Logger logger;
    /**
     * config is replaced on every initialize, while queue is created only when enabled and set to
     * null by shutdown; isEnabled relies on both.
     */
    private DiscordConfig config;
    private DiscordWebhookClient client;
    private DiscordDeliveryQueue queue;

    public DiscordIntegration(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    public synchronized void initialize() {
        // A new instance each time, so values removed from the file return to their defaults
        // instead of surviving a reload.
        this.config = new DiscordConfig();
        this.config.load(plugin.getConfig());

        // When disabled, client and queue are left as they are; after a shutdown queue stays null,
        // so every send method returns early.
        if (!config.isEnabled()) {
            if (plugin.isDebugEnabled()) {
                logger.info("[Discord] Discord integration is disabled in config.yml.");
            }
            return;
        }

        this.client = new DiscordWebhookClient();
        this.queue = new DiscordDeliveryQueue(client, config, logger);
        
        logger.info("[Discord] Discord Webhook integration initialized successfully.");
        if (config.isSystemLogsEnabled()) {
            // Sent only after the queue exists, because sendSystemLog checks isEnabled, which
            // requires a queue.
            sendSystemLog("Server Online", "Heaven Eyes v1.0.0 enabled on " + config.getServerName(), false);
        }
    }

    public synchronized void reload() {
        // shutdown runs first so the old queue's thread is stopped and its messages flushed before
        // a new queue replaces it.
        shutdown();
        initialize();
    }

    public synchronized void shutdown() {
        if (queue != null) {
            if (config != null && config.isSystemLogsEnabled()) {
                // Enqueued before queue.shutdown so the final flush delivers it together with any
                // remaining messages.
                sendSystemLog("Server Stopping", "Heaven Eyes v1.0.0 shutting down on " + config.getServerName(), false);
            }
            // Blocks the calling thread for up to 3 s while the remaining messages are sent.
            queue.shutdown(3000);
            queue = null;
        }
    }

    public boolean isEnabled() {
        // True only with a loaded config, the enabled flag set and a live queue.
        return config != null && config.isEnabled() && queue != null;
    }

    public void sendAlert(Player player, AbstractCheck check, Violation violation, String incidentId, String actionStatus) {
        if (!isEnabled() || !config.isAlertsEnabled()) return;

        // Levels below the configured minimum are dropped; with a minimum of 3, a level 2
        // violation sends nothing.
        if (violation.getViolationLevel() < config.getAlertsMinVl()) {
            return;
        }

        // The cooldown is per player and per check type, so one player failing two different
        // checks gets both alerts. The suppression check also records the time, so it comes after
        // the level filter to keep ignored violations from starting a cooldown.
        String key = player.getUniqueId() + ":" + check.getType().name();
        if (queue.shouldSuppressAlert(key, config.getAlertsCooldownSeconds())) {
            return;
        }

        String webhook = config.resolveAlertsWebhook();
        if (webhook == null) return;

        DiscordEmbed embed = DiscordMessageBuilder.buildAlertEmbed(
                player.getName(), player.getUniqueId(), check, violation, incidentId, actionStatus, config.getServerName()
        );
        queue.enqueue(webhook, DiscordMessageBuilder.wrapPayload(embed));
    }

    public void sendWarning(Player player, WarningRecord warning, int maxWarnings) {
        if (!isEnabled() || !config.isPunishmentsEnabled() || !config.isLogWarnings()) return;

        String webhook = config.resolvePunishmentsWebhook();
        if (webhook == null) return;

        DiscordEmbed embed = DiscordMessageBuilder.buildWarningEmbed(
                player.getName(), player.getUniqueId(), warning, maxWarnings, config.getServerName()
        );
        queue.enqueue(webhook, DiscordMessageBuilder.wrapPayload(embed));
    }

    public void sendKick(String playerName, UUID playerUuid, String reason, String incidentId, String actor) {
        if (!isEnabled() || !config.isPunishmentsEnabled() || !config.isLogKicks()) return;

        String webhook = config.resolvePunishmentsWebhook();
        if (webhook == null) return;

        DiscordEmbed embed = DiscordMessageBuilder.buildKickEmbed(playerName, playerUuid, reason, incidentId, actor, config.getServerName());
        queue.enqueue(webhook, DiscordMessageBuilder.wrapPayload(embed));
    }

    public void sendBan(BanRecord ban) {
        if (!isEnabled() || !config.isPunishmentsEnabled()) return;

        // Any type other than PERMANENT is governed by the temporary-ban switch.
        boolean isPermanent = ban.getType() == BanRecord.Type.PERMANENT;
        if (isPermanent && !config.isLogPermanentBans()) return;
        if (!isPermanent && !config.isLogTemporaryBans()) return;

        String webhook = config.resolvePunishmentsWebhook();
        if (webhook == null) return;

        DiscordEmbed embed = DiscordMessageBuilder.buildBanEmbed(ban, config.getServerName());
        queue.enqueue(webhook, DiscordMessageBuilder.wrapPayload(embed));
    }

    public void sendUnban(BanRecord ban, String actor, String reason) {
        if (!isEnabled() || !config.isPunishmentsEnabled() || !config.isLogUnbans()) return;

        String webhook = config.resolvePunishmentsWebhook();
        if (webhook == null) return;

        DiscordEmbed embed = DiscordMessageBuilder.buildUnbanEmbed(ban, actor, reason, config.getServerName());
        queue.enqueue(webhook, DiscordMessageBuilder.wrapPayload(embed));
    }

    public void sendPlayerHistory(UUID uuid, String playerName, String eventType, String summary) {
        if (!isEnabled() || !config.isPlayerHistoryEnabled()) return;

        String webhook = config.resolveHistoryWebhook();
        if (webhook == null) return;

        DiscordEmbed embed = DiscordMessageBuilder.buildPlayerHistoryEmbed(uuid, playerName, eventType, summary, config.getServerName());
        queue.enqueue(webhook, DiscordMessageBuilder.wrapPayload(embed));
    }

    public void sendSystemLog(String title, String message, boolean isError) {
        // initialize and shutdown also use this method, so turning system logs off silences the
        // startup and stopping notices too.
        if (!isEnabled() || !config.isSystemLogsEnabled()) return;

        String webhook = config.resolveSystemLogsWebhook();
        if (webhook == null) return;

        DiscordEmbed embed = DiscordMessageBuilder.buildSystemLogEmbed(title, message, isError, config.getServerName());
        queue.enqueue(webhook, DiscordMessageBuilder.wrapPayload(embed));
    }

    public DiscordConfig getConfig() {
        return config;
    }
}
