/*
 * Turns a check's reported violation into alerts, evidence records and, when automation allows, a
 * warning, a kick or a temporary ban. handleViolation passes each violation through a fixed chain
 * of gates: exemption, the check's action, confidence, review-only, the automation switch, a
 * per-check debounce and a per-player lock. Only a violation that clears all of them reaches
 * executePunishmentPolicy. The per-player, per-check timestamp map is shared by the debounce gate
 * and the policy, which writes the current time back whenever it acts. cleanup removes both
 * per-player structures for a player.
 */
package dev.soldetix.heaveneyes.punishment;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.BanRecord;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;
import dev.soldetix.heaveneyes.model.PlayerProfile;
import dev.soldetix.heaveneyes.model.Violation;
import dev.soldetix.heaveneyes.model.WarningRecord;
import dev.soldetix.heaveneyes.util.TextUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class PunishmentEngine {
    private final HeavenEyesPlugin plugin;
    
    /**
     * Runtime exemptions changed through setExempt. isExempt(Player) checks them together with the
     * permission and game-mode rules, while isExempt(UUID) looks only at this set.
     */
    private final Set<UUID> exemptPlayers = ConcurrentHashMap.newKeySet();
    
    // Anti-duplication debounce block
    private final Map<UUID, Map<CheckType, Long>> lastActionTimestamps = new ConcurrentHashMap<>();
    /**
     * Players with a punishment decision in progress. When add returns false, another call for the
     * same player holds the entry, and the later call gives up instead of waiting.
     */
    private final Set<UUID> pendingPunishments = ConcurrentHashMap.newKeySet();

    public PunishmentEngine(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on the first rule that matches: the exempt permission, the runtime set, or
     * creative or spectator mode when the config exempts that mode.
     */
    public boolean isExempt(Player player) {
        if (player.hasPermission("heaveneyes.exempt")) return true;
        if (exemptPlayers.contains(player.getUniqueId())) return true;
        if (plugin.getPluginConfig().isExemptCreative() && player.getGameMode() == GameMode.CREATIVE) return true;
        if (plugin.getPluginConfig().isExemptSpectator() && player.getGameMode() == GameMode.SPECTATOR) return true;
        return false;
    }

    public void setExempt(UUID uuid, boolean exempt) {
        if (exempt) exemptPlayers.add(uuid);
        else exemptPlayers.remove(uuid);
    }

    /**
     * Looks only at the runtime set, so a player who is exempt by permission or game mode still
     * reads false here.
     */
    public boolean isExempt(UUID uuid) {
        return exemptPlayers.contains(uuid);
    }

    /**
     * Steps 1 to 3 drop a violation with no side effects. From step 4 on, the alert, the saved
     * incident and the violation count happen even when no punishment follows, so REVIEW actions
     * and disabled automation still leave a record.
     */
    public void handleViolation(Player player, AbstractCheck check, Violation violation) {
        UUID uuid = player.getUniqueId();

        // 1. Bypass/exemption check
        if (isExempt(player)) {
            return;
        }

        // 2. Action flags check
        CheckAction action = check.getAction();
        if (action == CheckAction.NONE) {
            return;
        }

        // 3. Confidence Threshold Verification
        if (plugin.getPunishmentsConfig().isRequireConfidenceThreshold() && violation.getConfidence() < check.getMinimumConfidence()) {
            if (plugin.isDebugEnabled()) {
                plugin.getLogger().info(String.format("[DEBUG] Violation for %s on %s dropped: confidence %.2f < %.2f",
                        player.getName(), check.getName(), violation.getConfidence(), check.getMinimumConfidence()));
            }
            return;
        }

        // 4. Alerts Dispatch
        plugin.getAlertManager().sendAlert(player, check, violation);

        // 5. Record evidence to file
        String incidentId = plugin.getEvidenceManager().saveIncident(violation, action.name(), null);
        // The profile may be null; the count is then skipped, but processing continues.
        PlayerProfile profile = plugin.getPlayerDataManager().getPlayerProfile(uuid, player.getName());
        if (profile != null) {
            profile.incrementViolations();
        }

        // 6. Discord Notification
        if (plugin.getDiscordIntegration() != null) {
            plugin.getDiscordIntegration().sendAlert(player, check, violation, incidentId, action.name());
        }

        // 7. Review only
        if (action == CheckAction.REVIEW) {
            return;
        }

        // 8. Automation gate
        if (!plugin.getPunishmentsConfig().isAutomaticEnabled()) {
            return;
        }

        // 9. Debounce duplicates detection window
        long now = System.currentTimeMillis();
        // Example: with a 30000 ms window, a check that acted at t=100000 blocks further action on
        // that same check until t=130000. Other check types for the same player are timed
        // separately.
        long window = plugin.getPunishmentsConfig().getRepeatedDetectionWindowMillis();
        
        // Each player's inner map is created once and the same instance is passed to
        // executePunishmentPolicy, so the timestamps it writes are the ones later debounce reads
        // see.
        Map<CheckType, Long> playerTimestamps = lastActionTimestamps.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        Long lastAction = playerTimestamps.get(check.getType());
        if (lastAction != null && (now - lastAction) < window) {
            return; // Prevent firing too many warnings in quick succession
        }

        // 10. Anti-Race Lock
        if (plugin.getPunishmentsConfig().isPreventDuplicatePunishments()) {
            // add on a concurrent key set is atomic, so only one thread per player gets past this
            // point at a time.
            if (!pendingPunishments.add(uuid)) {
                return; // Ongoing process of evaluating or punishing is active
            }
        }

        try {
            // Checked again under the lock: a call that passed the test above may have acted since.
            Long recorded = playerTimestamps.get(check.getType());
            if (recorded != null && (now - recorded) < window) return;
            // Execute decision logic
            executePunishmentPolicy(player, check, violation, incidentId, playerTimestamps, now);
        } finally {
            // Released in finally, so an exception in the policy cannot leave the player
            // permanently locked out of later punishments.
            pendingPunishments.remove(uuid);
        }
    }

    /**
     * Chooses among three outcomes in order: a severe kick, otherwise a warning while active
     * warnings are below the limit, otherwise a temporary ban that clears the warnings. Every
     * branch stamps the check's timestamp with now, which starts the debounce window.
     */
    private void executePunishmentPolicy(Player player, AbstractCheck check, Violation violation, String incidentId, Map<CheckType, Long> playerTimestamps, long now) {
        UUID uuid = player.getUniqueId();
        WarningManager wm = plugin.getWarningManager();

        int maxWarnings = plugin.getPunishmentsConfig().getWarningsBeforeTempban();
        // Counted before any branch runs; expired warnings are pruned during this call.
        int activeWarningCount = wm.getActiveWarningCount(uuid);

        // Severe Kick Action (only if enabled and confidence is at least 0.98)
        if (plugin.getPunishmentsConfig().isSevereKickEnabled() && violation.getConfidence() >= 0.98) {
            // A kick leaves the warning count unchanged but still records the timestamp, so the
            // debounce window covers it like any other action.
            playerTimestamps.put(check.getType(), now);
            executeKick(player, "Severe suspicious activity: " + check.getName(), incidentId);
            return;
        }

        // Example: with a limit of 3 and 2 active warnings, this branch issues warning 3, and the
        // next qualifying violation finds 3 active and takes the tempban branch. With a limit of
        // 0, every qualifying violation goes straight to a tempban.
        if (activeWarningCount < maxWarnings) {
            // Issue warning
            WarningRecord warning = wm.addWarning(uuid, check.getType(), incidentId, check.getName() + " violation");
            playerTimestamps.put(check.getType(), now);
            PlayerProfile profile = plugin.getPlayerDataManager().getPlayerProfile(uuid, player.getName());
            if (profile != null) {
                profile.incrementWarnings();
            }
            
            // Send warning message
            Map<String, String> placeholders = new HashMap<>();
            // The count comes from the new record, which is the number of unexpired warnings plus
            // one, not the lifetime total kept in the profile.
            placeholders.put("count", String.valueOf(warning.getCount()));
            placeholders.put("maximum", String.valueOf(maxWarnings));
            placeholders.put("player", player.getName());
            placeholders.put("check", check.getName());
            
            String msg = TextUtil.format(plugin.getPunishmentsConfig().getWarningMessage(), placeholders);
            // The formatted message is parsed with section-sign legacy colour codes.
            player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(msg));
            
            // Alert staff
            plugin.getAlertManager().sendActionAlert(player, "WARNING " + warning.getCount() + "/" + maxWarnings, check.getName());
            
            // Discord warning notification
            if (plugin.getDiscordIntegration() != null) {
                plugin.getDiscordIntegration().sendWarning(player, warning, maxWarnings);
            }
        } else {
            // Exhausted warnings -> Temp Ban
            playerTimestamps.put(check.getType(), now);
            long tempbanDuration = plugin.getPunishmentsConfig().getTempbanDurationMillis();
            
            String reason = String.format("Automated detection: repeated %s violations", check.getName());
            
            BanRecord ban = plugin.getBanManager().createBan(
                    uuid,
                    player.getName(),
                    BanRecord.Type.TEMPORARY,
                    reason,
                    BanRecord.Source.AUTOMATIC,
                    check.getType(),
                    tempbanDuration,
                    "HeavenEyes",
                    incidentId
            );
            
            // Reset warnings post-punishment
            wm.resetWarnings(uuid);
            
            // Warnings were cleared just before this line, so the next violation after the ban
            // starts counting again from warning 1.
            plugin.getAlertManager().sendActionAlert(player, "TEMPBAN (" + plugin.getPunishmentsConfig().getTempbanDurationString() + ")", "Ban ID: " + ban.getBanId());
        }
    }

    /**
     * The kick itself is scheduled onto the main server thread, while the audit entry and the
     * notification are sent immediately, so they can come before the actual disconnect. A null
     * incidentId shows as N/A in the player message, but the audit line formats it as null.
     */
    public void executeKick(Player player, String reason, String incidentId) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("reason", reason);
        placeholders.put("incident_id", incidentId != null ? incidentId : "N/A");
        
        String msg = TextUtil.format(plugin.getPunishmentsConfig().getKickMessage(), placeholders);
        
        // Kick on the main server thread
        Bukkit.getScheduler().runTask(plugin, () -> player.kick(LegacyComponentSerializer.legacySection().deserialize(msg)));
        
        plugin.getAuditLogger().logAction(String.format("KICK_EXECUTED player=%s(%s) reason='%s' incident=%s",
                player.getName(), player.getUniqueId(), reason, incidentId));
                
        if (plugin.getDiscordIntegration() != null) {
            plugin.getDiscordIntegration().sendKick(player.getName(), player.getUniqueId(), reason, incidentId, "HeavenEyes");
        }
    }

    /**
     * Removes the player's debounce timestamps and any lock they hold; runtime exemptions are
     * kept.
     */
    public void cleanup(UUID uuid) {
        lastActionTimestamps.remove(uuid);
        pendingPunishments.remove(uuid);
    }
}
