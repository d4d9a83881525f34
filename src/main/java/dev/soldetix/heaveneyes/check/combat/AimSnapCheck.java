package dev.soldetix.heaveneyes.check.combat;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;
import dev.soldetix.heaveneyes.util.MathUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Flags an attack when the yaw change of the player's latest move, made at most snapWindowMs
 * before, is larger than maxAngleSnap degrees.
 */
public class AimSnapCheck extends AbstractCheck {
    // Stores previous yaw/pitch
    private final Map<UUID, Float> lastYaw = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastPitch = new ConcurrentHashMap<>();
    
    // The yaw change of the most recent move, and when that move came
    private final Map<UUID, Float> lastYawDelta = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastMoveTimes = new ConcurrentHashMap<>();

    private double maxAngleSnap = 85.0;
    private long snapWindowMs = 100; // The attack must come within 100ms of the turning move
    private int thresholdVl = 4;

    public AimSnapCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.AIM_SNAP, true, 0.95, CheckAction.WARN_THEN_TEMPBAN);
    }

    public void configure(double maxAngleSnap, int thresholdVl) {
        this.maxAngleSnap = maxAngleSnap;
        this.thresholdVl = thresholdVl;
    }

    /**
     * With ignoreCancelled, cancelled moves never update the stored yaw.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;

        UUID uuid = event.getPlayer().getUniqueId();
        float currentYaw = event.getTo().getYaw();
        // The previous yaw is where the server had the player, so a teleport or respawn facing
        // elsewhere is no turn.
        float prevYaw = event.getFrom().getYaw();

        float delta = MathUtil.getAngleDistance(prevYaw, currentYaw);
        // The stored delta stays until the next move; an attack uses it only within snapWindowMs.
        lastYawDelta.put(uuid, delta);
        lastMoveTimes.put(uuid, System.currentTimeMillis());

        lastYaw.put(uuid, currentYaw);
        lastPitch.put(uuid, event.getTo().getPitch());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!enabled) return;

        if (!(event.getDamager() instanceof Player attacker)) return;
        if (attacker.getGameMode() == GameMode.CREATIVE || attacker.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(attacker)) return;

        UUID uuid = attacker.getUniqueId();
        Float yawDelta = lastYawDelta.get(uuid);
        Long movedAt = lastMoveTimes.get(uuid);

        // Strictly greater: with the default 85, a delta of 90 flags and exactly 85 does not. It
        // is null when no move has been seen yet.
        if (yawDelta != null && System.currentTimeMillis() - movedAt <= snapWindowMs && yawDelta > maxAngleSnap) {
            double confidence = 0.92;
            Map<String, Object> details = new HashMap<>();
            // Rounded to one decimal place: 123.46 becomes 123.5.
            details.put("yaw_delta", Math.round(yawDelta * 10.0) / 10.0);
            details.put("max_snap", maxAngleSnap);

            String explanation = String.format("Instant aim snap rotation %.1f degrees on attack", yawDelta);
            flag(attacker, confidence, explanation, details);
        }
    }

    @Override
    public void cleanup(UUID uuid) {
        // Also clears the inherited VL and timestamp.
        super.cleanup(uuid);
        lastYaw.remove(uuid);
        lastPitch.remove(uuid);
        lastYawDelta.remove(uuid);
        lastMoveTimes.remove(uuid);
    }
}
