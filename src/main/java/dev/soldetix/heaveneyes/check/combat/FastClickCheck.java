/*
 * Counts arm swings per player in windows that start at a swing and close when a swing arrives at
 * least 1000 ms later. A closed window with at least maxCps swings is flagged, with a confidence
 * that rises with the excess. A window still open is flagged as soon as its count reaches
 * burstThreshold. Creative, spectator and exempt players are ignored.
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;

public class FastClickCheck extends AbstractCheck {
    // Map UUID to its click counter for the current one-second window
    private final Map<UUID, ClickData> clickMap = new ConcurrentHashMap<>();

    private int maxCps = 20;
    private int burstThreshold = 24;
    private int thresholdVl = 5;

    public FastClickCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.FAST_CLICK, true, 0.95, CheckAction.WARN_THEN_TEMPBAN);
    }

    public void configure(int maxCps, int burstThreshold, int thresholdVl) {
        this.maxCps = maxCps;
        this.burstThreshold = burstThreshold;
        this.thresholdVl = thresholdVl;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onArmAnimation(PlayerAnimationEvent event) {
        if (!enabled) return;
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // The first swing creates the window with a count of 1 and returns here, so no test runs
        // on it.
        ClickData data = clickMap.putIfAbsent(uuid, new ClickData(now));
        if (data == null) return;

        // If window is over 1000ms, reset and record current click
        if (now - data.windowStart >= 1000) {
            int cps = data.clicks;
            data.windowStart = now;
            // The swing that closes a window becomes the first swing of the next one.
            data.clicks = 1;

            if (cps >= maxCps) {
                // Confidence grows 0.04 per click over the limit. With a limit of 20, 22 clicks
                // give 0.93, and 24 or more would pass 1.0 and are capped there.
                double confidence = Math.min(1.0, 0.85 + ((cps - maxCps) * 0.04));
                Map<String, Object> details = new HashMap<>();
                details.put("cps", cps);
                details.put("max_cps", maxCps);

                String explanation = String.format("Autoclicker detected: %d CPS exceeds limit %d", cps, maxCps);
                flag(player, confidence, explanation, details);
            }
        } else {
            data.clicks++;
            // Once the count reaches the threshold, each further swing in the same window flags
            // again.
            if (data.clicks >= burstThreshold) {
                // If sub-second burst exceeds threshold instantly
                double confidence = 0.98;
                Map<String, Object> details = new HashMap<>();
                details.put("burst_clicks", data.clicks);
                details.put("threshold", burstThreshold);

                String explanation = String.format("Extreme autoclicker burst: %d clicks in sub-second window", data.clicks);
                flag(player, confidence, explanation, details);
            }
        }
    }

    @Override
    public void cleanup(UUID uuid) {
        super.cleanup(uuid);
        clickMap.remove(uuid);
    }

    /**
     * Mutable per-player window. The handler changes its fields in place, and only creating the
     * map entry is atomic.
     */
    private static class ClickData {
        long windowStart;
        int clicks;

        ClickData(long windowStart) {
            this.windowStart = windowStart;
            this.clicks = 1;
        }
    }
}
