/*
 * Shared base for the detection listeners. Each subclass watches Bukkit events and calls flag when
 * it sees a suspect action. flag raises that player's violation level by one and passes a
 * Violation, with location and diagnostics, to the plugin's punishment engine. Per-player levels
 * live in a concurrent map keyed by UUID, so event handlers and a decay pass can touch them at the
 * same time. The enabled flag, action and minimum confidence have setters so the check manager can
 * reapply configuration after construction. Levels are lowered by decayAll and dropped per player
 * by cleanup.
 */
package dev.soldetix.heaveneyes.check;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckCategory;
import dev.soldetix.heaveneyes.model.CheckType;
import dev.soldetix.heaveneyes.model.Violation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public abstract class AbstractCheck implements Listener {
    protected final HeavenEyesPlugin plugin;
    protected final CheckType type;
    protected boolean enabled;
    protected double minimumConfidence;
    protected CheckAction action;

    // Tracking state for violation levels and decay
    protected final Map<UUID, Integer> violationLevels = new ConcurrentHashMap<>();
    protected final Map<UUID, Long> lastViolationTimestamps = new ConcurrentHashMap<>();

    public AbstractCheck(HeavenEyesPlugin plugin, CheckType type, boolean enabled, double minimumConfidence, CheckAction action) {
        this.plugin = plugin;
        this.type = type;
        this.enabled = enabled;
        this.minimumConfidence = minimumConfidence;
        this.action = action;
    }

    public CheckType getType() {
        return type;
    }

    public String getName() {
        return type.getIdentifier();
    }

    public CheckCategory getCategory() {
        return type.getCategory();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getMinimumConfidence() {
        return minimumConfidence;
    }

    public void setMinimumConfidence(double minimumConfidence) {
        this.minimumConfidence = minimumConfidence;
    }

    public CheckAction getAction() {
        return action;
    }

    public void setAction(CheckAction action) {
        this.action = action;
    }

    public int getViolationLevel(UUID uuid) {
        return violationLevels.getOrDefault(uuid, 0);
    }

    public void setViolationLevel(UUID uuid, int vl) {
        // Levels of zero or below are stored as absence. getViolationLevel then reports 0, and the
        // map holds only players with a positive level.
        if (vl <= 0) {
            violationLevels.remove(uuid);
        } else {
            violationLevels.put(uuid, vl);
        }
    }

    public void decayViolationLevel(UUID uuid, int decayAmount) {
        // Returning null from computeIfPresent deletes the entry. A level of 3 with decay 2
        // becomes 1, while with decay 5 the player is removed.
        violationLevels.computeIfPresent(uuid, (id, currentVl) -> {
            int newVl = currentVl - decayAmount;
            return newVl > 0 ? newVl : null;
        });
    }

    public void cleanup(UUID uuid) {
        violationLevels.remove(uuid);
        lastViolationTimestamps.remove(uuid);
    }

    public void decayAll(int decayAmount) {
        // The concurrent map's key view tolerates entries being removed by the decay while the
        // loop runs.
        for (UUID uuid : violationLevels.keySet()) {
            decayViolationLevel(uuid, decayAmount);
        }
    }

    /**
     * Child checks call this method to register a detection.
     * Increments the VL, builds the violation and hands it to the punishment engine.
     */
    protected void flag(Player player, double confidence, String explanation, Map<String, Object> diagnosticData) {
        // A disabled check records nothing and passes nothing on.
        if (!enabled) return;

        UUID uuid = player.getUniqueId();
        // compute increments atomically per player, so two flags at once both count; a player's
        // first flag yields level 1.
        int newVl = violationLevels.compute(uuid, (k, current) -> (current == null ? 0 : current) + 1);
        lastViolationTimestamps.put(uuid, System.currentTimeMillis());

        Location loc = player.getLocation();
        // A location without a world is recorded under the name "world".
        Violation violation = new Violation(
                uuid,
                player.getName(),
                type,
                newVl,
                confidence,
                System.currentTimeMillis(),
                loc.getWorld() != null ? loc.getWorld().getName() : "world",
                loc.getX(),
                loc.getY(),
                loc.getZ(),
                explanation,
                diagnosticData
        );

        if (plugin.isDebugEnabled()) {
            plugin.getLogger().info(String.format("[DEBUG-FLAG] %s flagged %s (VL: %d, Conf: %.2f) - %s",
                    getName(), player.getName(), newVl, confidence, explanation));
        }

        // Hands off the violation together with this check; what happens to the player is decided
        // there.
        plugin.getPunishmentEngine().handleViolation(player, this, violation);
    }
}
