/*
 * Keeps per-player profile and mining data in memory and backs each with a YAML file under
 * data/players/<uuid>/ in the plugin folder. A lookup loads the file on first use, or creates a
 * fresh record and schedules its first write. Later changes are written by the async saves, by
 * cleanup, or by saveAllSync. The async writes share this object's monitor with the synchronized
 * lookups and the evidence appender. Names map to UUIDs case-insensitively, filled by named
 * lookups or by asking the server.
 */
package dev.soldetix.heaveneyes.storage;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.model.MiningProfile;
import dev.soldetix.heaveneyes.model.PlayerProfile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerDataManager {

    private final HeavenEyesPlugin plugin;
    private final File playersFolder;

    /**
     * Both caches hold the live objects handed to callers, so edits made through a returned
     * profile are what later saves write.
     */
    private final Map<UUID, PlayerProfile> profileCache = new ConcurrentHashMap<>();
    private final Map<UUID, MiningProfile> miningCache = new ConcurrentHashMap<>();
    /**
     * Keys are lower-cased with Locale.ROOT, so "Steve" and "steve" share an entry, and a later
     * put for the same name replaces the UUID.
     */
    private final Map<String, UUID> nameToUuidMap = new ConcurrentHashMap<>();

    public PlayerDataManager(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
        this.playersFolder = new File(plugin.getDataFolder(), "data/players");
    }

    public void initialize() {
        if (!playersFolder.exists()) {
            // Also creates the data parent folder when it is missing.
            playersFolder.mkdirs();
        }
    }

    /**
     * Creates the per-player folder as a side effect, so even read-only callers such as
     * getPlayerEvidenceList leave an empty folder behind for an unknown UUID.
     */
    public File getPlayerDirectory(UUID uuid) {
        File dir = new File(playersFolder, uuid.toString());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public synchronized PlayerProfile getPlayerProfile(UUID uuid, String playerName) {
        if (uuid == null) return null;
        if (playerName != null) {
            // The name is recorded before the cache check, so every named lookup refreshes the
            // mapping, even for players already cached.
            nameToUuidMap.put(playerName.toLowerCase(Locale.ROOT), uuid);
        }

        // The loader runs only when the UUID is absent, so disk is read at most once per cached
        // player, and that read happens on the calling thread. The async saves write under the same
        // lock, so a file is never read in the middle of a write (just after a quit, say).
        return profileCache.computeIfAbsent(uuid, id -> {
            File profileFile = new File(getPlayerDirectory(id), "profile.yml");
            if (profileFile.exists()) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(profileFile);
                return PlayerProfile.fromMap(config.getValues(false));
            } else {
                // With no name, as through the one-argument overload, the new profile is named
                // "Unknown".
                PlayerProfile created = new PlayerProfile(id, playerName != null ? playerName : "Unknown");
                // The async task needs this object's monitor to write, so it cannot save until
                // this synchronized call returns.
                saveProfileAsync(created);
                return created;
            }
        });
    }

    public PlayerProfile getPlayerProfile(UUID uuid) {
        return getPlayerProfile(uuid, null);
    }

    public UUID getUuidByName(String name) {
        if (name == null) return null;
        UUID cached = nameToUuidMap.get(name.toLowerCase(Locale.ROOT));
        if (cached != null) return cached;
        
        // On a cache miss the server resolves the name, and the result is cached under the
        // lower-cased name so the next call skips this step.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(name);
        if (offlinePlayer != null && offlinePlayer.getUniqueId() != null) {
            nameToUuidMap.put(name.toLowerCase(Locale.ROOT), offlinePlayer.getUniqueId());
            return offlinePlayer.getUniqueId();
        }
        return null;
    }

    public synchronized MiningProfile getMiningProfile(UUID uuid) {
        if (uuid == null) return null;
        // Same load-or-create flow as profiles, but keyed by UUID alone and stored in mining.yml.
        return miningCache.computeIfAbsent(uuid, id -> {
            File miningFile = new File(getPlayerDirectory(id), "mining.yml");
            if (miningFile.exists()) {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(miningFile);
                return MiningProfile.fromMap(config.getValues(false));
            } else {
                MiningProfile created = new MiningProfile(id);
                saveMiningAsync(created);
                return created;
            }
        });
    }

    public void saveProfileAsync(PlayerProfile profile) {
        // profile.toMap() runs inside the task, so the file gets the profile's state when the task
        // runs, not when this method was called.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            File profileFile = new File(getPlayerDirectory(profile.getUuid()), "profile.yml");
            YamlConfiguration config = new YamlConfiguration();
            for (Map.Entry<String, Object> entry : profile.toMap().entrySet()) {
                config.set(entry.getKey(), entry.getValue());
            }
            try {
                // Only the file write holds the lock and building the YAML stays outside it, so
                // lookups wait only for the disk write.
                synchronized (this) {
                    config.save(profileFile);
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save profile for " + profile.getUuid() + ": " + e.getMessage());
            }
        });
    }

    public void saveMiningAsync(MiningProfile profile) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            File miningFile = new File(getPlayerDirectory(profile.getUuid()), "mining.yml");
            YamlConfiguration config = new YamlConfiguration();
            for (Map.Entry<String, Object> entry : profile.toMap().entrySet()) {
                config.set(entry.getKey(), entry.getValue());
            }
            try {
                synchronized (this) {
                    config.save(miningFile);
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save mining profile for " + profile.getUuid() + ": " + e.getMessage());
            }
        });
    }

    /**
     * Runs on the calling thread and rewrites the whole incident list on each call, one call at a
     * time so that overlapping calls keep each other's entries. Each entry looks like
     * "<incidentId> (<checkName> - <epoch millis>)".
     */
    public synchronized void recordPlayerEvidence(UUID uuid, String incidentId, String checkName) {
        File evidenceFile = new File(getPlayerDirectory(uuid), "evidence.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(evidenceFile);
        // getStringList gives an empty list when no incidents key exists, so the first call for a
        // player starts a new list.
        List<String> ids = config.getStringList("incidents");
        ids.add(incidentId + " (" + checkName + " - " + System.currentTimeMillis() + ")");
        config.set("incidents", ids);
        try {
            config.save(evidenceFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to update evidence.yml for " + uuid + ": " + e.getMessage());
        }

        // The notice is sent after the write attempt, even when saving failed and was only logged.
        if (plugin.getDiscordIntegration() != null) {
            PlayerProfile profile = profileCache.get(uuid);
            // Falls back to the UUID text when the player is not cached, for instance after
            // cleanup has removed them.
            String playerName = profile != null ? profile.getLastKnownName() : uuid.toString();
            plugin.getDiscordIntegration().sendPlayerHistory(uuid, playerName, "Evidence Indexed", "Incident " + incidentId + " (" + checkName + ")");
        }
    }

    public List<String> getPlayerEvidenceList(UUID uuid) {
        File evidenceFile = new File(getPlayerDirectory(uuid), "evidence.yml");
        // A missing file yields an immutable empty list; otherwise the list is read fresh from
        // disk on each call.
        if (!evidenceFile.exists()) return Collections.emptyList();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(evidenceFile);
        return config.getStringList("incidents");
    }

    /**
     * Writes every cached profile on the calling thread and blocks until done. Write failures are
     * logged.
     */
    public void saveAllSync() {
        // Iterating the concurrent maps does not throw if entries are added or removed meanwhile,
        // and such changes may or may not be seen.
        for (PlayerProfile profile : profileCache.values()) {
            File profileFile = new File(getPlayerDirectory(profile.getUuid()), "profile.yml");
            YamlConfiguration config = new YamlConfiguration();
            for (Map.Entry<String, Object> entry : profile.toMap().entrySet()) {
                config.set(entry.getKey(), entry.getValue());
            }
            try {
                config.save(profileFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save profile for " + profile.getUuid() + ": " + e.getMessage());
            }
        }
        for (MiningProfile profile : miningCache.values()) {
            File miningFile = new File(getPlayerDirectory(profile.getUuid()), "mining.yml");
            YamlConfiguration config = new YamlConfiguration();
            for (Map.Entry<String, Object> entry : profile.toMap().entrySet()) {
                config.set(entry.getKey(), entry.getValue());
            }
            try {
                config.save(miningFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save mining profile for " + profile.getUuid() + ": " + e.getMessage());
            }
        }
    }

    public void cleanup(UUID uuid) {
        // Entries are removed before saving, so the next lookup for this UUID reads from disk; a
        // null result means nothing was cached and nothing is saved.
        PlayerProfile oldP = profileCache.remove(uuid);
        if (oldP != null) {
            saveProfileAsync(oldP);
        }
        MiningProfile oldM = miningCache.remove(uuid);
        if (oldM != null) {
            saveMiningAsync(oldM);
        }
    }
}
