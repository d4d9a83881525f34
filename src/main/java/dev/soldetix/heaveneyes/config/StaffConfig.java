/*
 * Keeps the staff members as a UUID-to-name map backed by staff.yml in the plugin data folder.
 * load replaces the map's contents from the file. addStaff and removeStaff change the map and
 * immediately rewrite the whole file through save, which also records each member's alert setting
 * as reported by the plugin's alert manager.
 */
package dev.soldetix.heaveneyes.config;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class StaffConfig {

    private final HeavenEyesPlugin plugin;
    private final File file;
    /**
     * ConcurrentHashMap rejects null keys and values, so a null uuid or name passed to addStaff
     * throws NullPointerException.
     */
    private final Map<UUID, String> staffMembers = new ConcurrentHashMap<>();

    public StaffConfig(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "staff.yml");
    }

    public void load() {
        // Cleared first so that members dropped from the file do not linger. When no file exists,
        // the map stays empty.
        staffMembers.clear();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        List<Map<?, ?>> list = config.getMapList("staff.members");
        for (Map<?, ?> entry : list) {
            try {
                // A non-string value fails the cast and a malformed UUID fails fromString, and
                // either way only that entry is skipped. An entry without a uuid is ignored, and a
                // missing name becomes Staff.
                String uuidStr = (String) entry.get("uuid");
                String name = (String) entry.get("name");
                if (uuidStr != null) {
                    staffMembers.put(UUID.fromString(uuidStr), name != null ? name : "Staff");
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void save() {
        YamlConfiguration config = new YamlConfiguration();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<UUID, String> entry : staffMembers.entrySet()) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uuid", entry.getKey().toString());
            map.put("name", entry.getValue());
            map.put("alerts", plugin.getAlertManager().isAlertsEnabledFor(entry.getKey()));
            list.add(map);
        }
        config.set("staff.members", list);
        try {
            config.save(file);
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory change stays in place.
            plugin.getLogger().warning("Failed to save staff.yml: " + e.getMessage());
        }
    }

    public boolean addStaff(UUID uuid, String name) {
        // Returns false for an existing member without updating the stored name.
        if (staffMembers.containsKey(uuid)) {
            return false;
        }
        staffMembers.put(uuid, name);
        save();
        return true;
    }

    public boolean removeStaff(UUID uuid) {
        if (staffMembers.remove(uuid) != null) {
            save();
            return true;
        }
        return false;
    }

    public boolean isStaff(UUID uuid) {
        return staffMembers.containsKey(uuid);
    }

    public Map<UUID, String> getStaffMembers() {
        // The returned map is a read-only view: callers cannot modify it, but it reflects later
        // additions and removals.
        return Collections.unmodifiableMap(staffMembers);
    }
}
