/*
 * Measures how far an attacking player's eye is from the nearest point of the hit entity's box and
 * flags the attacker when that distance passes a ping-widened limit. configure replaces the tuning
 * fields that onAttack reads. onAttack passes any finding to the inherited flag method with a
 * confidence, an explanation and a detail map.
 */
package dev.soldetix.heaveneyes.check.combat;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

// Validates combat reach to catch reach hacks
public class ReachCheck extends AbstractCheck {

    private double maxReachDistance = 3.8;
    private double survivalReachMargin = 0.4;
    private int thresholdVl = 4;

    public ReachCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.REACH, true, 0.95, CheckAction.WARN_THEN_TEMPBAN);
    }

    /**
     * Stores the values as given, with no range checks, and the next attack reads them directly.
     */
    public void configure(double maxReachDistance, double survivalReachMargin, int thresholdVl) {
        this.maxReachDistance = maxReachDistance;
        this.survivalReachMargin = survivalReachMargin;
        this.thresholdVl = thresholdVl;
    }

    /**
     * MONITOR with ignoreCancelled runs after other handlers and skips cancelled hits, so only
     * damage that went through is measured and the event is never altered.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!enabled) return;
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (attacker.getGameMode() == GameMode.CREATIVE || attacker.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(attacker)) return;

        Entity victim = event.getEntity();
        Location attackerEye = attacker.getEyeLocation();
        Location victimLoc = victim.getLocation();

        // Distance from the attacker's eye to the nearest point of the victim's hitbox
        double halfWidth = victim.getWidth() / 2.0;
        // Each axis clamps the eye coordinate into the victim's box, so an axis the eye already
        // lies within adds nothing: an eye at x 10 against a box spanning 12.7 to 13.3 clamps to
        // 12.7, a 2.7 gap.
        double distance = attackerEye.distance(new Location(victimLoc.getWorld(),
                Math.max(victimLoc.getX() - halfWidth, Math.min(attackerEye.getX(), victimLoc.getX() + halfWidth)),
                Math.max(victimLoc.getY(), Math.min(attackerEye.getY(), victimLoc.getY() + victim.getHeight())),
                Math.max(victimLoc.getZ() - halfWidth, Math.min(attackerEye.getZ(), victimLoc.getZ() + halfWidth))));

        int ping = attacker.getPing();
        // Adjust reach threshold by latency compensation (to avoid false positives on high lag)
        // Each 100ms of ping adds 0.15 blocks of reach leeway, capped at 0.5 blocks
        double pingAllowance = Math.min(0.5, (ping / 1000.0) * 1.5);
        double allowedReach = maxReachDistance + pingAllowance;

        if (distance > allowedReach) {
            double excess = distance - allowedReach;
            // Higher confidence when excess is large
            double confidence = Math.min(1.0, 0.8 + (excess * 0.4));

            Map<String, Object> details = new HashMap<>();
            // The value is rounded to three decimals for the report only; the comparison above
            // uses the unrounded distance.
            details.put("distance", Math.round(distance * 1000.0) / 1000.0);
            details.put("max_allowed", Math.round(allowedReach * 1000.0) / 1000.0);
            details.put("ping", ping);
            details.put("victim_type", victim.getType().name());

            String explanation = String.format("Combat reach %.2f exceeds allowed %.2f (ping %dms)", distance, allowedReach, ping);
            flag(attacker, confidence, explanation, details);
        }
    }
}
