/*
 * Watches right-clicks on chests, barrels, ender chests and shulker boxes. It flags the player
 * when the eye is farther than the configured reach from the container's centre, or when two or
 * more sampled points between eye and centre fall inside opaque non-container blocks. The reach
 * test runs first and returns after flagging, so a click raises at most one flag. The occlusion
 * test runs only when it is enabled and the container is more than two blocks away, and uses
 * countSolidBlocksBetween, which relies on isContainer to skip containers.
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
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

// Identifies container ESP by checking container access distance and walls in between
public class ContainerEspCheck extends AbstractCheck {

    private boolean wallOcclusionCheck = true;
    private double maxContainerReach = 5.2;
    private int thresholdVl = 3;

    public ContainerEspCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.CONTAINER_ESP, true, 0.85, CheckAction.REVIEW);
    }

    public void configure(boolean wallOcclusionCheck, double maxContainerReach, int thresholdVl) {
        this.wallOcclusionCheck = wallOcclusionCheck;
        this.maxContainerReach = maxContainerReach;
        this.thresholdVl = thresholdVl;
    }

    /**
     * As a MONITOR handler that ignores cancelled events, it sees only interactions that other
     * handlers let stand, and it does not change them.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (!enabled) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block clicked = event.getClickedBlock();
        if (clicked == null) return;

        Material type = clicked.getType();
        if (!isContainer(type)) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;

        // Verify distance
        Location eye = player.getEyeLocation();
        // Cloning leaves the block's own location untouched while shifting to the block centre
        // used by both tests.
        Location target = clicked.getLocation().clone().add(0.5, 0.5, 0.5);
        double distance = eye.distance(target);

        if (distance > maxContainerReach) {
            // Container opened from beyond normal reach
            double confidence = 0.88;

            Map<String, Object> details = new HashMap<>();
            details.put("distance", Math.round(distance * 1000.0) / 1000.0);
            details.put("max_reach", maxContainerReach);
            details.put("container", type.name());

            String explanation = String.format("Container interaction at distance %.2f exceeding limit %.2f", distance, maxContainerReach);
            flag(player, confidence, explanation, details);
            // Returning here keeps an out-of-reach click from also being scored for occlusion.
            return;
        }

        // Within two blocks there is little room for a wall between eye and container, so the
        // sampling is skipped.
        if (wallOcclusionCheck && distance > 2.0) {
            // Check if there are solid (opaque) blocks obscuring line of sight to container
            // Sample blocks between player eye and container
            int solidBlocksBetween = countSolidBlocksBetween(eye, target);
            
            // Flag interaction with a container while at least 2 opaque blocks are in between
            if (solidBlocksBetween >= 2) {
                double confidence = 0.82;

                Map<String, Object> details = new HashMap<>();
                details.put("occluding_blocks", solidBlocksBetween);
                details.put("container", type.name());
                details.put("distance", Math.round(distance * 10.0) / 10.0);

                String explanation = String.format("Container interacted through %d solid occluding blocks (heuristic review)", solidBlocksBetween);
                flag(player, confidence, explanation, details);
            }
        }
    }

    private boolean isContainer(Material mat) {
        // Coloured shulker boxes are matched by their enum name suffix, and the plain SHULKER_BOX
        // by identity.
        return mat == Material.CHEST || mat == Material.TRAPPED_CHEST || mat == Material.BARREL
                || mat == Material.SHULKER_BOX || mat == Material.ENDER_CHEST || mat.name().endsWith("_SHULKER_BOX");
    }

    private int countSolidBlocksBetween(Location start, Location end) {
        int solidCount = 0;
        // Interpolate along line at 10 steps
        int steps = 10;
        // Each step is a tenth of the eye-to-target vector, so at distance 5 a step is 0.5 blocks
        // long.
        double dx = (end.getX() - start.getX()) / steps;
        double dy = (end.getY() - start.getY()) / steps;
        double dz = (end.getZ() - start.getZ()) / steps;

        Location curr = start.clone();
        // The loop samples points from 1/10 to 8/10 of the way, which leaves out the eye's own
        // position and the stretch next to the container; a block holding several sample points is
        // counted once per point.
        for (int i = 1; i < steps - 1; i++) {
            curr.add(dx, dy, dz);
            Block b = curr.getBlock();
            // Container blocks are excluded so that a neighbouring chest is not counted as a wall.
            if (b.getType().isOccluding() && !isContainer(b.getType())) {
                solidCount++;
            }
        }
        return solidCount;
    }
}
