/*
 * Keeps each player's warnings in a memory cache backed by one YAML file per player, and drops
 * warnings older than the configured reset period whenever they are read or added. A player's list
 * is loaded from disk on first access, and every add or reset rewrites the whole file. Reading,
 * adding and resetting are synchronized on the manager, so a prune and an add never interleave.
 */
package dev.soldetix.heaveneyes.punishment;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.model.CheckType;
import dev.soldetix.heaveneyes.model.WarningRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class WarningManager {
    private final HeavenEyesPlugin plugin;
    private final Map<UUID, List<WarningRecord>> playerWarnings = new ConcurrentHashMap<>();

    public WarningManager(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized List<WarningRecord> getActiveWarnings(UUID uuid) {
        // computeIfAbsent reads from disk only on a cache miss; a missing file yields an empty
        // list.
        List<WarningRecord> list = playerWarnings.computeIfAbsent(uuid, this::loadWarningsFromDisk);
        long resetPeriod = plugin.getPunishmentsConfig().getWarningResetMillis();
        long now = System.currentTimeMillis();

        // Remove expired warnings automatically
        list.removeIf(w -> (now - w.getTimestamp()) > resetPeriod);
        // Pruning changes the cached list but not the file, which catches up on the next add or
        // reset. A copy is returned so callers cannot change the cache.
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    public int getActiveWarningCount(UUID uuid) {
        return getActiveWarnings(uuid).size();
    }

    public synchronized WarningRecord addWarning(UUID uuid, CheckType checkType, String evidenceId, String reason) {
        List<WarningRecord> list = playerWarnings.computeIfAbsent(uuid, this::loadWarningsFromDisk);
        long resetPeriod = plugin.getPunishmentsConfig().getWarningResetMillis();
        long now = System.currentTimeMillis();

        // Cleanup expired warnings first
        list.removeIf(w -> (now - w.getTimestamp()) > resetPeriod);

        // Example: if 2 unexpired warnings remain after pruning, the new record is numbered 3.
        // Numbering restarts from 1 once old warnings expire or are reset.
        int nextCount = list.size() + 1;
        WarningRecord warning = new WarningRecord(uuid, nextCount, checkType, now, evidenceId, reason);
        list.add(warning);

        saveWarningsToDisk(uuid, list);
        return warning;
    }

    public synchronized void resetWarnings(UUID uuid) {
        // A new mutable list replaces the cache entry, so later adds work on it, and the file is
        // rewritten empty.
        playerWarnings.put(uuid, new ArrayList<>());
        saveWarningsToDisk(uuid, Collections.emptyList());
    }

    private List<WarningRecord> loadWarningsFromDisk(UUID uuid) {
        List<WarningRecord> list = new ArrayList<>();
        File file = getWarningFile(uuid);
        if (!file.exists()) {
            return list;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // Top-level keys are the warning-N sections that saveWarningsToDisk writes. A section that
        // fails to parse is logged and skipped, and the rest of the load continues.
        for (String key : config.getKeys(false)) {
            try {
                Map<String, Object> map = config.getConfigurationSection(key).getValues(false);
                list.add(WarningRecord.fromMap(map));
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to parse warning for " + uuid + ": " + e.getMessage());
            }
        }
        return list;
    }

    private void saveWarningsToDisk(UUID uuid, List<WarningRecord> list) {
        File file = getWarningFile(uuid);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        YamlConfiguration config = new YamlConfiguration();
        // Sections are renumbered from 1 on every save, so keys follow list order, not each
        // record's own count.
        int idx = 1;
        for (WarningRecord record : list) {
            config.createSection("warning-" + idx, record.toMap());
            idx++;
        }

        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save warnings for " + uuid + ": " + e.getMessage());
        }
    }

    private File getWarningFile(UUID uuid) {
        File playerDir = new File(new File(plugin.getDataFolder(), "data/players"), uuid.toString());
        return new File(playerDir, "warnings.yml");
    }

    /**
     * Drops only the cached list; the file remains, and the next access reloads from it.
     */
    public void cleanup(UUID uuid) {
        playerWarnings.remove(uuid);
    }
}
