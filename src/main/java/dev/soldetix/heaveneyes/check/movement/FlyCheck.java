package dev.soldetix.heaveneyes.check.movement;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Counts consecutive airborne moves that do not descend and flags every such move once the count
 * is over maxAirMoves.
 */
public class FlyCheck extends AbstractCheck {
    private final Map<UUID, Integer> airMoves = new ConcurrentHashMap<>();

    private int maxAirMoves = 8;

    public FlyCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.FLIGHT, true, 0.90, CheckAction.WARN_THEN_TEMPBAN);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;

        UUID uuid = player.getUniqueId();
        double dy = event.getTo().getY() - event.getFrom().getY();

        // Ground contact, a descending move or permission to fly resets the count to 0 (no entry).
        if (player.isOnGround() || dy < 0 || player.getAllowFlight()) {
            airMoves.remove(uuid);
            return;
        }

        int count = airMoves.merge(uuid, 1, Integer::sum);
        if (count > maxAirMoves) {
            double confidence = 0.93;
            Map<String, Object> details = new HashMap<>();
            details.put("air_moves", count);
            details.put("dy", Math.round(dy * 1000.0) / 1000.0);

            String explanation = String.format("Airborne for %d consecutive moves without descending (dy %.3f)", count, dy);
            flag(player, confidence, explanation, details);
        }
    }

    @Override
    public void cleanup(UUID uuid) {
        super.cleanup(uuid);
        airMoves.remove(uuid);
    }
}
