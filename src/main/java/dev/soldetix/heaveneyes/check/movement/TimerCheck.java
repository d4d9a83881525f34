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
 * Counts moves in windows of at least one second and flags a closed window with more than
 * maxMoves moves.
 */
public class TimerCheck extends AbstractCheck {
    private final Map<UUID, MoveData> moveMap = new ConcurrentHashMap<>();

    private int maxMoves = 22;

    public TimerCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.TIMER, true, 0.90, CheckAction.WARN_THEN_TEMPBAN);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // A player's first move opens a window with moves = 1 and is not counted again below.
        MoveData data = moveMap.get(uuid);
        if (data == null) {
            moveMap.put(uuid, new MoveData(now));
            return;
        }

        if (now - data.windowStart >= 1000) {
            // Closed lazily by the next move; the closing move opens the new window.
            int moves = data.moves;
            data.windowStart = now;
            data.moves = 1;

            if (moves > maxMoves) {
                double confidence = Math.min(1.0, 0.90 + (moves - maxMoves) * 0.01);
                Map<String, Object> details = new HashMap<>();
                details.put("moves", moves);
                details.put("max_moves", maxMoves);

                String explanation = String.format("Movement rate %d moves per second exceeds limit %d", moves, maxMoves);
                flag(player, confidence, explanation, details);
            }
        } else {
            data.moves++;
        }
    }

    @Override
    public void cleanup(UUID uuid) {
        super.cleanup(uuid);
        moveMap.remove(uuid);
    }

    private static class MoveData {
        long windowStart;
        int moves;

        MoveData(long windowStart) {
            this.windowStart = windowStart;
            this.moves = 1;
        }
    }
}
