/*
 * Sends three kinds of staff notification: check violations, action notices and player reports.
 * Each fills a message template with placeholders, turns the legacy section-sign colour codes into
 * an Adventure component, and sends it to online players who hold heaveneyes.alerts. Only
 * violation alerts depend on the global alert switch, and only they are rate-limited per player
 * and check through a timestamp map. Violation and action alerts skip staff who switched alerts
 * off, while report alerts reach every staff member with the permission. cleanup removes a
 * departing player's cooldown entries.
 */
package dev.soldetix.heaveneyes.alerts;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.Violation;
import dev.soldetix.heaveneyes.util.TextUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Manages real-time staff alerts with cooldown logic and rate-limiting.
 */
public class AlertManager {

    private final HeavenEyesPlugin plugin;

    // Set of UUIDs of staff members who have toggled alerts OFF
    private final Set<UUID> disabledStaffAlerts = ConcurrentHashMap.newKeySet();

    // Maps alert keys (PlayerUUID + CheckType) to last alert timestamp
    private final Map<String, Long> lastAlertTimestamps = new ConcurrentHashMap<>();

    public AlertManager(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Staff receive alerts by default; only UUIDs added through setAlertsEnabled with false are
     * left out.
     */
    public boolean isAlertsEnabledFor(UUID staffUuid) {
        return !disabledStaffAlerts.contains(staffUuid);
    }

    public void setAlertsEnabled(UUID staffUuid, boolean enabled) {
        if (enabled) {
            disabledStaffAlerts.remove(staffUuid);
        } else {
            disabledStaffAlerts.add(staffUuid);
        }
    }

    /**
     * Drops the player's alert cooldowns when they leave.
     */
    public void cleanup(UUID uuid) {
        // sendAlert builds keys as the player UUID, a colon, then the check type, so matching the
        // UUID plus colon clears every check's cooldown for this player and for no one else.
        lastAlertTimestamps.keySet().removeIf(key -> key.startsWith(uuid + ":"));
    }

    /**
     * Sends a check violation alert to online staff.
     */
    public void sendAlert(Player player, AbstractCheck check, Violation violation) {
        // The global switch governs only violation alerts; the action and report senders below
        // never check it.
        if (!plugin.getPluginConfig().isAlertsEnabled()) {
            return;
        }

        // The cooldown is tracked per player and check type, so a player who trips two different
        // checks produces two alerts.
        String key = player.getUniqueId() + ":" + check.getType().name();
        long now = System.currentTimeMillis();
        long cooldown = plugin.getPluginConfig().getAlertCooldownMillis();

        Long lastAlert = lastAlertTimestamps.get(key);
        // With a 5000 ms cooldown and a last alert at t=1000, an alert at t=4000 is dropped (3000
        // < 5000) and one at t=6000 is sent; a zero or negative cooldown never suppresses
        // anything.
        if (lastAlert != null && (now - lastAlert) < cooldown) {
            return; // rate-limited alert
        }
        // The timestamp is updated only when an alert is actually sent, so suppressed alerts do
        // not extend the window.
        lastAlertTimestamps.put(key, now);

        // Build dynamic alert message
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("check", check.getName());
        placeholders.put("vl", String.valueOf(violation.getViolationLevel()));
        // Confidence is scaled to a percentage and truncated toward zero, so 0.876 becomes 87.
        placeholders.put("confidence", String.valueOf((int) (violation.getConfidence() * 100)));
        placeholders.put("details", violation.getExplanation());

        String template = plugin.getMessagesConfig().getStaffAlertTemplate();
        String message = TextUtil.format(template, placeholders);
        // legacySection parses the section-sign colour codes in the formatted text into styled
        // components.
        TextComponent component = LegacyComponentSerializer.legacySection().deserialize(message);

        // Broadcast to all online staff respecting their alert settings
        for (Player staff : Bukkit.getOnlinePlayers()) {
            // A staff member receives the alert only if they have the permission and have not
            // switched alerts off.
            if (staff.hasPermission("heaveneyes.alerts")) {
                if (isAlertsEnabledFor(staff.getUniqueId())) {
                    staff.sendMessage(component);
                }
            }
        }
    }

    /**
     * No cooldown and no global switch apply here, so every call is broadcast.
     */
    public void sendActionAlert(Player player, String action, String info) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("action", action);
        placeholders.put("player", player.getName());
        placeholders.put("info", info);

        String template = plugin.getMessagesConfig().getStaffAlertActionTemplate();
        String message = TextUtil.format(template, placeholders);
        TextComponent component = LegacyComponentSerializer.legacySection().deserialize(message);

        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("heaveneyes.alerts")) {
                if (isAlertsEnabledFor(staff.getUniqueId())) {
                    staff.sendMessage(component);
                }
            }
        }
    }

    public void sendReportAlert(String reporter, String target, String reason) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("reporter", reporter);
        placeholders.put("target", target);
        placeholders.put("reason", reason);

        String template = plugin.getMessagesConfig().getReportAlertTemplate();
        String message = TextUtil.format(template, placeholders);
        TextComponent component = LegacyComponentSerializer.legacySection().deserialize(message);

        // Unlike the other two senders, this loop does not check the per-staff alert setting.
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("heaveneyes.alerts")) {
                staff.sendMessage(component);
            }
        }
    }
}
