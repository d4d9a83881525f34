package dev.soldetix.heaveneyes.check.movement;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Flags a single on-ground move that rises more than maxStep blocks.
 */
public class StepCheck extends AbstractCheck {

    private double maxStep = 0.6;

    public StepCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.STEP, true, 0.90, CheckAction.WARN_THEN_TEMPBAN);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;

        if (!player.isOnGround()) return;

        double rise = event.getTo().getY() - event.getFrom().getY();
        if (rise > maxStep) {
            double confidence = Math.min(1.0, 0.90 + (rise - maxStep) * 0.2);
            Map<String, Object> details = new HashMap<>();
            details.put("rise", Math.round(rise * 1000.0) / 1000.0);
            details.put("max_step", maxStep);

            String explanation = String.format("Stepped up %.3f blocks in one move, limit %.2f", rise, maxStep);
            flag(player, confidence, explanation, details);
        }
    }
}
