/*
 * Counts what each player mines into a per-player MiningProfile from the player data manager. It
 * flags the player when the diamond or ancient debris ratio reported by that profile passes its
 * threshold, once the profile holds a minimum sample of base blocks. onBlockBreak sorts each
 * broken block into one category, updates the profile, and for the two rare ores calls
 * handleOreFind, which decides whether to flag. consecutiveOres is keyed by player UUID and is
 * emptied for a player when a base block is mined or when cleanup runs.
 */
package dev.soldetix.heaveneyes.check.mining;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.CheckAction;
import dev.soldetix.heaveneyes.model.CheckType;
import dev.soldetix.heaveneyes.model.MiningProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;

// Validates statistical mining frequencies (handles X-ray hacks using raw stats)
public class MiningAnalyticsCheck extends AbstractCheck {

    /**
     * The number of base blocks needed before any ratio is judged; below it handleOreFind returns
     * without flagging.
     */
    private int minSampleBlocks = 60;
    private double diamondRatioThreshold = 0.18;
    private double debrisRatioThreshold = 0.12;
    private boolean straightLineAlert = true;

    // Per-player straight-path state, cleared when base blocks are mined
    private final Map<UUID, Long> consecutiveOres = new ConcurrentHashMap<>();

    public MiningAnalyticsCheck(HeavenEyesPlugin plugin) {
        super(plugin, CheckType.MINING_ANALYTICS, true, 0.95, CheckAction.REVIEW);
    }

    /**
     * Thresholds are stored as given, with no range checks.
     */
    public void configure(int minSampleBlocks, double diamondRatioThreshold, double debrisRatioThreshold, boolean straightLineAlert) {
        this.minSampleBlocks = minSampleBlocks;
        this.diamondRatioThreshold = diamondRatioThreshold;
        this.debrisRatioThreshold = debrisRatioThreshold;
        this.straightLineAlert = straightLineAlert;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) return;
        if (plugin.getPunishmentEngine().isExempt(player)) return;

        Block block = event.getBlock();
        Material type = block.getType();
        UUID uuid = player.getUniqueId();

        MiningProfile profile = plugin.getPlayerDataManager().getMiningProfile(uuid);
        // Players without a profile are skipped entirely, including the timestamp update below.
        if (profile == null) return;

        // Record blocks
        boolean isStone = isBaseStone(type);
        boolean isDeepslate = isBaseDeepslate(type);
        boolean isDiamond = (type == Material.DIAMOND_ORE || type == Material.DEEPSLATE_DIAMOND_ORE);
        boolean isDebris = (type == Material.ANCIENT_DEBRIS);
        boolean isGold = (type == Material.GOLD_ORE || type == Material.DEEPSLATE_GOLD_ORE || type == Material.NETHER_GOLD_ORE);
        boolean isIron = (type == Material.IRON_ORE || type == Material.DEEPSLATE_IRON_ORE);
        boolean isEmerald = (type == Material.EMERALD_ORE || type == Material.DEEPSLATE_EMERALD_ORE);

        // The else-if chain puts each block in one category only; blocks that match none, such as
        // dirt or coal ore, change no counter but still update the timestamp.
        if (isStone) {
            profile.addStone(1);
            consecutiveOres.remove(uuid); // reset straight path
        } else if (isDeepslate) {
            profile.addDeepslate(1);
            consecutiveOres.remove(uuid);
        } else if (isDiamond) {
            profile.addDiamond(1);
            // The count is added before the ratio is read, so the ratio passed in already includes
            // this ore.
            handleOreFind(player, profile, "Diamond", profile.getDiamondRatio(), diamondRatioThreshold);
        } else if (isDebris) {
            profile.addAncientDebris(1);
            handleOreFind(player, profile, "Ancient Debris", profile.getAncientDebrisRatio(), debrisRatioThreshold);
        } else if (isGold) {
            profile.addGold(1);
        } else if (isIron) {
            profile.addIron(1);
        } else if (isEmerald) {
            profile.addEmerald(1);
        }

        profile.setLastMinedTimestamp(System.currentTimeMillis());
    }

    private void handleOreFind(Player player, MiningProfile profile, String oreName, double ratio, double threshold) {
        long totalBase = profile.getTotalBaseBlocks();
        // The window only gates flagging; ores found before it is reached are still counted and
        // weigh on later ratios.
        if (totalBase < minSampleBlocks) return; // collect sample block window before flagging

        if (ratio > threshold) {
            // Statistical deviation exceeds threshold
            double confidence = Math.min(0.98, 0.7 + (ratio * 1.5));

            Map<String, Object> details = new HashMap<>();
            details.put("ore_type", oreName);
            // The ratio is rounded to three decimals for the report only; the threshold comparison
            // uses the raw value.
            details.put("ratio", Math.round(ratio * 1000.0) / 1000.0);
            details.put("threshold", threshold);
            details.put("total_base_blocks", totalBase);
            details.put("diamond_count", profile.getDiamondOreMined());
            details.put("debris_count", profile.getAncientDebrisMined());

            String explanation = String.format("Statistical mining anomaly: %s ratio %.1f%% exceeds threshold %.1f%% over %d base blocks",
                    oreName, ratio * 100.0, threshold * 100.0, totalBase);
            flag(player, confidence, explanation, details);
        }
    }

    private boolean isBaseStone(Material mat) {
        // Netherrack is counted with stone, so digging in the nether adds to the stone count.
        return mat == Material.STONE || mat == Material.COBBLESTONE || mat == Material.ANDESITE
                || mat == Material.DIORITE || mat == Material.GRANITE || mat == Material.NETHERRACK;
    }

    private boolean isBaseDeepslate(Material mat) {
        // Tuff and basalt are counted with deepslate.
        return mat == Material.DEEPSLATE || mat == Material.COBBLED_DEEPSLATE || mat == Material.TUFF || mat == Material.BASALT;
    }

    @Override
    public void cleanup(UUID uuid) {
        // The parent's per-player cleanup runs first, and then this check's own entry for the
        // player is dropped.
        super.cleanup(uuid);
        consecutiveOres.remove(uuid);
    }
}
