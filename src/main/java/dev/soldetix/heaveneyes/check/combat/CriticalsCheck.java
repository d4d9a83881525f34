/*
 * Flags an attack by a player outside creative and spectator mode whose fall distance is above
 * zero while the server reports them on the ground. Exempt players are skipped before any test.
 * Each hit is judged alone, with no per-player state kept beyond the shared violation level.
 */
package dev.soldetix.heaveneyes.check.combat;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class CriticalsCheck extends AbstractCheck {
    private boolean requireAirFall = true;
    private int thresholdVl = 3;

    public CriticalsCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.CRITICALS, true, 0.95, CheckAction.WARN_THEN_TEMPBAN);
    }

    public void configure(boolean requireAirFall, int thresholdVl) {
        this.requireAirFall = requireAirFall;
        this.thresholdVl = thresholdVl;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!enabled) return;

        if (!(event.getDamager() instanceof Player attacker)) return;
        if (attacker.getGameMode() == GameMode.CREATIVE || attacker.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(attacker)) return;

        // Vanilla critical check: fallDistance > 0 and onGround == false
        // When spoofing critical on ground, client sets FallDistance > 0 while OnGround is true
        if (attacker.getFallDistance() > 0.0f && attacker.isOnGround()) {
            // Verify surrounding block conditions (must not be climbing or in liquids)
            Material mat = attacker.getLocation().getBlock().getType();
            // Only the block at the player's feet is tested. A ladder, vine, water or cobweb there
            // ends the handler without a flag.
            if (mat == Material.LADDER || mat == Material.VINE ||
                mat == Material.WATER || mat == Material.COBWEB) {
                return;
            }

            // Fixed confidence; the details record the fall distance that set off the flag.
            double confidence = 0.94;
            Map<String, Object> details = new HashMap<>();
            details.put("fall_distance", attacker.getFallDistance());
            details.put("is_on_ground", true);

            String explanation = String.format("Spoofed critical strike while standing on solid ground (fallDistance %.2f)", attacker.getFallDistance());
            flag(attacker, confidence, explanation, details);
        }
    }
}
