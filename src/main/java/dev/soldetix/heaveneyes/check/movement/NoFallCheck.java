package dev.soldetix.heaveneyes.check.movement;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Flags a descending move that the client claims is on the ground while the block just under its
 * feet is not solid.
 */
public class NoFallCheck extends AbstractCheck {

    public NoFallCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.NO_FALL, true, 0.90, CheckAction.WARN_THEN_TEMPBAN);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;

        double dy = event.getTo().getY() - event.getFrom().getY();
        if (dy >= 0 || !player.isOnGround()) return;

        Block below = event.getTo().clone().add(0, -0.1, 0).getBlock();
        if (!below.getType().isSolid()) {
            double confidence = 0.95;
            Map<String, Object> details = new HashMap<>();
            details.put("dy", Math.round(dy * 1000.0) / 1000.0);
            details.put("block", below.getType().name());

            String explanation = String.format("On-ground claimed while falling (dy %.3f) above non-solid %s", dy, below.getType().name());
            flag(player, confidence, explanation, details);
        }
    }
}
