/*
 * Runs two tests on each hit a player deals, apart from sweep damage. First it measures the angle
 * between the attacker's look direction and the line from their eyes to the victim's mid-height. A
 * hit beyond maxHitAngle is flagged and ends the handler. Otherwise the hit is compared with the
 * attacker's previous one, and a change of target faster than multiTargetWindowMs is flagged. The
 * last target and time for each attacker are kept in lastHits and dropped by cleanup.
 */
package dev.soldetix.heaveneyes.check.combat;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

public class KillAuraCheck extends AbstractCheck {
    /**
     * Holds only the most recent hit that passed the angle test.
     */
    private final Map<UUID, LastHitData> lastHits = new ConcurrentHashMap<>();

    private double maxHitAngle = 90.0; // Max angle between look vector and victim
    private long multiTargetWindowMs = 50; // Attacking 2 different targets within 50ms
    private int thresholdVl = 5;

    public KillAuraCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.KILL_AURA, true, 0.95, CheckAction.WARN_THEN_TEMPBAN);
    }

    public void configure(double maxHitAngle, long multiTargetWindowMs, int thresholdVl) {
        this.maxHitAngle = maxHitAngle;
        this.multiTargetWindowMs = multiTargetWindowMs;
        this.thresholdVl = thresholdVl;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!enabled) return;

        if (!(event.getDamager() instanceof Player attacker)) return;
        // Sweep damage lands on several targets at once and is no switch by the player.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        if (attacker.getGameMode() == GameMode.CREATIVE || attacker.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(attacker)) return;

        Entity victim = event.getEntity();
        UUID uuid = attacker.getUniqueId();
        long now = System.currentTimeMillis();

        // 1. Line of Sight angle-check verification server-side
        Location eye = attacker.getEyeLocation();
        Vector look = eye.getDirection().normalize();
        // Aims at the victim's location raised by half its height, the middle of its body. Both
        // vectors are normalized, so the angle reflects direction alone.
        Vector toVictim = victim.getLocation().clone().add(0, victim.getHeight() / 2.0, 0).toVector().subtract(eye.toVector()).normalize();
        
        // Vector.angle returns radians from 0 to pi, so the angle here lies between 0 and 180
        // degrees.
        double angle = Math.toDegrees(look.angle(toVictim));
        if (angle > maxHitAngle) {
            // Confidence rises linearly past the limit. At the default 90 degrees, a 135 degree
            // hit gives 0.85 + 45/90 × 0.15 = 0.925, and 180 degrees reaches 1.0.
            double confidence = Math.min(1.0, 0.85 + (angle - maxHitAngle) / 90.0 * 0.15);
            Map<String, Object> details = new HashMap<>();
            details.put("angle", Math.round(angle * 10.0) / 10.0);
            details.put("max_angle", maxHitAngle);
            details.put("victim_id", victim.getUniqueId().toString());

            String explanation = String.format("Attack angle %.1f exceeds line-of-sight threshold %.1f", angle, maxHitAngle);
            flag(attacker, confidence, explanation, details);
            // Returning here skips the switch test and leaves lastHits unchanged, so the next hit
            // is compared against the hit before this one.
            return;
        }

        // 2. Multi-target instant switch detection
        LastHitData lastHit = lastHits.get(uuid);
        if (lastHit != null) {
            long diff = now - lastHit.timestamp;
            // Repeated hits on the same target never count, however close together. A gap equal to
            // the window does not count either.
            if (diff < multiTargetWindowMs && !lastHit.targetUuid.equals(victim.getUniqueId())) {
                double confidence = 0.96;
                Map<String, Object> details = new HashMap<>();
                details.put("switch_time_ms", diff);
                details.put("prev_target", lastHit.targetUuid.toString());
                details.put("curr_target", victim.getUniqueId().toString());

                String explanation = String.format("Instantaneous target switch within %dms", diff);
                flag(attacker, confidence, explanation, details);
            }
        }

        // Recorded whether or not this hit flagged, so a chain of quick switches is judged one
        // pair at a time.
        lastHits.put(uuid, new LastHitData(victim.getUniqueId(), now));
    }

    @Override
    public void cleanup(UUID uuid) {
        super.cleanup(uuid);
        lastHits.remove(uuid);
    }

    private static class LastHitData {
        final UUID targetUuid;
        final long timestamp;

        LastHitData(UUID targetUuid, long timestamp) {
            this.targetUuid = targetUuid;
            this.timestamp = timestamp;
        }
    }
}
