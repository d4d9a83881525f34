package dev.soldetix.heaveneyes.check.movement;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Flags a single move whose horizontal distance is larger than maxDistance blocks.
 */
public class SpeedCheck extends AbstractCheck {

    private double maxDistance = 0.75;

    public SpeedCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.SPEED, true, 0.90, CheckAction.WARN_THEN_TEMPBAN);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;
        // Players allowed to fly may legitimately move faster.
        if (player.getAllowFlight()) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);

        if (distance > maxDistance) {
            // 0.90 at the limit, rising by 0.2 per block over it; 0.5 blocks over reaches 1.0.
            double excess = distance - maxDistance;
            double confidence = Math.min(1.0, 0.90 + excess * 0.2);

            Map<String, Object> details = new HashMap<>();
            details.put("distance", Math.round(distance * 1000.0) / 1000.0);
            details.put("max_distance", maxDistance);

            String explanation = String.format("Horizontal move of %.3f blocks exceeds limit %.2f", distance, maxDistance);
            flag(player, confidence, explanation, details);
        }
    }
}
