/*
 * Flags players who break or click a block while their eye is farther from the block's centre than
 * a configured distance. Both handlers share the same skip rules (check disabled, creative or
 * spectator mode, exemption in the punishment engine) and pass findings to the inherited flag
 * method. The click handler allows half a block more than the break handler and uses a lower
 * confidence.
 */
package dev.soldetix.heaveneyes.check.esp;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;

// Checks whether blocks are broken or interacted with from unnatural remote distances
public class FreecamCheck extends AbstractCheck {

    private double maxInteractionDistance = 6.0;
    private double bodyMovementDistance = 0.1;
    private int thresholdVl = 3;

    public FreecamCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.FREECAM, true, 0.85, CheckAction.REVIEW);
    }

    /**
     * Values are stored without checks and read on the next event.
     */
    public void configure(double maxInteractionDistance, double bodyMovementDistance, int thresholdVl) {
        this.maxInteractionDistance = maxInteractionDistance;
        this.bodyMovementDistance = bodyMovementDistance;
        this.thresholdVl = thresholdVl;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;

        Block block = event.getBlock();
        Location eye = player.getEyeLocation();
        // The block centre is the target, so even a block touching the player's face measures
        // about half a block away.
        Location target = block.getLocation().clone().add(0.5, 0.5, 0.5);

        double distance = eye.distance(target);
        // With the default 6.0 limit, a break is flagged once the eye is more than six blocks from
        // the block centre.
        if (distance > maxInteractionDistance) {
            // Unnatural distance flag
            double confidence = 0.85;

            Map<String, Object> details = new HashMap<>();
            details.put("distance", Math.round(distance * 100.0) / 100.0);
            details.put("max_allowed", maxInteractionDistance);
            details.put("block", block.getType().name());

            String explanation = String.format("Block broken at distance %.2f exceeding standard range %.2f", distance, maxInteractionDistance);
            flag(player, confidence, explanation, details);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Unlike the break handler, this runs for any interaction that carries a clicked block,
        // both left and right clicks; clicks on air return at the null check.
        if (!enabled) return;
        Block block = event.getClickedBlock();
        if (block == null) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;

        Location eye = player.getEyeLocation();
        Location target = block.getLocation().clone().add(0.5, 0.5, 0.5);
        double distance = eye.distance(target);

        // The extra 0.5 widens the default limit to 6.5, but the detail map still records the base
        // limit without that margin.
        if (distance > maxInteractionDistance + 0.5) {
            double confidence = 0.82;

            Map<String, Object> details = new HashMap<>();
            details.put("distance", Math.round(distance * 100.0) / 100.0);
            details.put("max_allowed", maxInteractionDistance);
            details.put("block", block.getType().name());

            String explanation = String.format("Interaction at remote distance %.2f without physical approach", distance);
            flag(player, confidence, explanation, details);
        }
    }
}
