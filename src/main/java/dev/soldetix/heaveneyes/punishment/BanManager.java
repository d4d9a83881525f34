/*
 * Tracks the current ban of each player in memory, keeps a list of ended bans, and writes both to
 * active.yml and history.yml in the bans folder under the plugin data folder. initialize must run
 * before use: it creates the folder, loads both files and registers the pre-login listener.
 * createBan, unban, unbanById and getActiveBan move records from the active map into the history
 * list and schedule an asynchronous saveBans. The pre-login handler turns away players with an
 * active ban, using the same kick message that createBan sends to online players.
 */
package dev.soldetix.heaveneyes.punishment;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.model.BanRecord;
import dev.soldetix.heaveneyes.model.CheckType;
import dev.soldetix.heaveneyes.model.PlayerProfile;
import dev.soldetix.heaveneyes.util.DurationParser;
import dev.soldetix.heaveneyes.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class BanManager implements Listener {
    private final HeavenEyesPlugin plugin;
    private final File bansFolder;
    private final File activeFile;
    private final File historyFile;

    /**
     * Holds at most one ban per player UUID. It is a ConcurrentHashMap because the asynchronous
     * pre-login handler and the async save task read it while main-thread code changes it.
     */
    private final Map<UUID, BanRecord> activeBans = new ConcurrentHashMap<>();
    /**
     * Single add calls lock on their own, but any loop over the list must hold the list's monitor.
     * saveBans, getBanById and getPlayerBanHistory all take that lock.
     */
    private final List<BanRecord> banHistory = Collections.synchronizedList(new ArrayList<>());

    /**
     * The 32 characters leave out I, O, 0 and 1. Six of them give 32^6 = 1,073,741,824 possible
     * ids.
     */
    private static final String ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public BanManager(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
        this.bansFolder = new File(plugin.getDataFolder(), "bans");
        this.activeFile = new File(bansFolder, "active.yml");
        this.historyFile = new File(bansFolder, "history.yml");
    }

    /**
     * The folder must exist before saveBans writes into it. Bans are loaded before the listener is
     * registered, so the first pre-login check already sees them.
     */
    public void initialize() {
        if (!bansFolder.exists()) {
            bansFolder.mkdirs();
        }
        loadBans();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Synchronized with saveBans so a load and a save never interleave. Both collections are
     * cleared first, so a reload replaces memory rather than merging into it. An entry that is not
     * a section or fails to parse is logged and skipped without stopping the rest. Expired entries
     * from the active file go into history as inactive and move to history.yml at the next save.
     */
    public synchronized void loadBans() {
        activeBans.clear();
        banHistory.clear();

        if (activeFile.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(activeFile);
            for (String key : config.getKeys(false)) {
                try {
                    var section = config.getConfigurationSection(key);
                    BanRecord record = BanRecord.fromMap(section.getValues(false));
                    if (record.isExpired()) {
                        record.setActive(false);
                        banHistory.add(record);
                    } else {
                        activeBans.put(record.getPlayerUuid(), record);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load active ban entry: " + key + " - " + e.getMessage());
                }
            }
        }

        // History entries are loaded as they are, with no expiry check.
        if (historyFile.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(historyFile);
            for (String key : config.getKeys(false)) {
                try {
                    var section = config.getConfigurationSection(key);
                    BanRecord record = BanRecord.fromMap(section.getValues(false));
                    banHistory.add(record);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load historical ban entry: " + key + " - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Rebuilds both files from scratch on every call, with one section per ban id. Two records
     * with the same id would write to one section, and the later one would win. An IOException is
     * logged and not rethrown; a failure while saving the active file also skips the history
     * write.
     */
    public synchronized void saveBans() {
        try {
            YamlConfiguration activeConfig = new YamlConfiguration();
            for (BanRecord record : activeBans.values()) {
                activeConfig.createSection(record.getBanId(), record.toMap());
            }
            activeConfig.save(activeFile);

            YamlConfiguration historyConfig = new YamlConfiguration();
            synchronized (banHistory) {
                for (BanRecord record : banHistory) {
                    historyConfig.createSection(record.getBanId(), record.toMap());
                }
            }
            historyConfig.save(historyFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to persist bans: " + e.getMessage());
        }
    }

    /**
     * Format is "HE-" plus six characters, e.g. "HE-7KQ2ZP". No active or past ban holds it.
     */
    public String generateBanId() {
        String id;
        // The loop redraws until getBanById, which ignores case, finds no active or past ban with
        // that id. Among a billion possible ids it almost always runs once.
        do {
            StringBuilder sb = new StringBuilder("HE-");
            for (int i = 0; i < 6; i++) {
                sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            }
            id = sb.toString();
        } while (getBanById(id) != null);
        return id;
    }

    public BanRecord createBan(UUID playerUuid, String playerName, BanRecord.Type type, String reason,
                              BanRecord.Source source, CheckType checkType, long durationMillis,
                              String actor, String evidenceId) {
        long now = System.currentTimeMillis();
        // A permanent ban stores expiresAt as 0. Otherwise it is the creation time plus the
        // duration; for example, now 1,000,000 with durationMillis 3,600,000 gives 4,600,000.
        long expiresAt = type == BanRecord.Type.PERMANENT ? 0L : now + durationMillis;
        String banId = generateBanId();

        BanRecord record = new BanRecord(banId, playerUuid, playerName, type, reason, source, checkType, now, expiresAt, actor, evidenceId);
        BanRecord previous = activeBans.put(playerUuid, record);
        // A ban that this one replaces goes to history, marked inactive.
        if (previous != null) {
            previous.setActive(false);
            banHistory.add(previous);
        }

        // The save runs off the main thread. Since saveBans is synchronized, saves scheduled close
        // together run one after another.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveBans);

        plugin.getAuditLogger().logAction(String.format(
                "BAN_ISSUED id=%s player=%s(%s) type=%s reason='%s' actor=%s", 
                banId, playerName, playerUuid, type, reason, actor));

        // The ban counter moves only when the data manager returns a profile.
        PlayerProfile profile = plugin.getPlayerDataManager().getPlayerProfile(playerUuid, playerName);
        if (profile != null) {
            profile.incrementBans();
        }

        Player onlinePlayer = Bukkit.getPlayer(playerUuid);
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            // The kick is scheduled with runTask so it runs on the server's main thread. The
            // message is built inside that task.
            Bukkit.getScheduler().runTask(plugin, () -> {
                String kickMessage = formatBanKickMessage(record);
                onlinePlayer.kick(LegacyComponentSerializer.legacySection().deserialize(kickMessage));
            });
        }

        if (plugin.getDiscordIntegration() != null) {
            plugin.getDiscordIntegration().sendBan(record);
        }

        return record;
    }

    /**
     * ConcurrentHashMap.remove hands the record to exactly one caller, so of two concurrent unbans
     * for the same player only one pardons and returns true. Returns false when the player has no
     * active ban.
     */
    public boolean unban(UUID playerUuid, String actor, String reason) {
        BanRecord active = activeBans.remove(playerUuid);
        if (active != null) {
            active.pardon(actor, reason);
            banHistory.add(active);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveBans);

            plugin.getAuditLogger().logAction(String.format(
                    "BAN_PARDONED id=%s player=%s(%s) actor=%s reason='%s'", 
                    active.getBanId(), active.getPlayerName(), playerUuid, actor, reason));

            if (plugin.getDiscordIntegration() != null) {
                plugin.getDiscordIntegration().sendUnban(active, actor, reason);
            }
            return true;
        }
        return false;
    }

    /**
     * Scans the active bans only and matches the id ignoring case, so the id of an ended ban
     * returns null. The record is removed by its player key and then handled the same way unban
     * handles it.
     */
    public BanRecord unbanById(String banId, String actor, String reason) {
        for (Map.Entry<UUID, BanRecord> entry : activeBans.entrySet()) {
            if (entry.getValue().getBanId().equalsIgnoreCase(banId)) {
                BanRecord record = entry.getValue();
                activeBans.remove(entry.getKey());
                record.pardon(actor, reason);
                banHistory.add(record);
                Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveBans);

                plugin.getAuditLogger().logAction(String.format(
                        "BAN_PARDONED id=%s player=%s(%s) actor=%s reason='%s'", 
                        record.getBanId(), record.getPlayerName(), record.getPlayerUuid(), actor, reason));

                if (plugin.getDiscordIntegration() != null) {
                    plugin.getDiscordIntegration().sendUnban(record, actor, reason);
                }
                return record;
            }
        }
        return null;
    }

    /**
     * Expiry is applied on lookup: an expired record leaves the map, goes to history as inactive
     * and a save is scheduled. Until then it still counts in getActiveBansCount and
     * getAllActiveBans.
     */
    public BanRecord getActiveBan(UUID uuid) {
        BanRecord record = activeBans.get(uuid);
        if (record != null && record.isExpired()) {
            activeBans.remove(uuid);
            record.setActive(false);
            banHistory.add(record);
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveBans);
            return null;
        }
        return record;
    }

    /**
     * Active bans are searched before history, ignoring case, so "he-7kq2zp" finds "HE-7KQ2ZP".
     */
    public BanRecord getBanById(String banId) {
        for (BanRecord r : activeBans.values()) {
            if (r.getBanId().equalsIgnoreCase(banId)) return r;
        }
        synchronized (banHistory) {
            for (BanRecord r : banHistory) {
                if (r.getBanId().equalsIgnoreCase(banId)) return r;
            }
        }
        return null;
    }

    /**
     * The active ban, if any, comes first, without an expiry check, followed by that player's
     * history records in list order.
     */
    public List<BanRecord> getPlayerBanHistory(UUID uuid) {
        List<BanRecord> list = new ArrayList<>();
        BanRecord active = activeBans.get(uuid);
        if (active != null) list.add(active);

        synchronized (banHistory) {
            for (BanRecord r : banHistory) {
                if (r.getPlayerUuid().equals(uuid)) list.add(r);
            }
        }
        return list;
    }

    public int getActiveBansCount() {
        return activeBans.size();
    }

    public Collection<BanRecord> getAllActiveBans() {
        // The result is a read-only live view of the map, not a snapshot, so it reflects later
        // bans and removals.
        return Collections.unmodifiableCollection(activeBans.values());
    }

    /**
     * HIGHEST priority runs after handlers of lower priority except MONITOR. The event arrives off
     * the main thread, which is why the lookup relies on the concurrent map; an expired ban found
     * here is moved to history and saved from this thread.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        UUID uuid = event.getUniqueId();
        BanRecord ban = getActiveBan(uuid);
        if (ban != null) {
            String msg = formatBanKickMessage(ban);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, 
                    LegacyComponentSerializer.legacySection().deserialize(msg));
        }
    }

    /**
     * duration is expiresAt minus createdAt; for example, 4,600,000 − 1,000,000 = 3,600,000 ms is
     * passed to DurationParser.format, while a permanent ban gets the literal "Permanent". The
     * template is chosen by ban type from the punishments config. The result uses legacy section
     * codes, and callers deserialize it into a component.
     */
    public String formatBanKickMessage(BanRecord record) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("ban_id", record.getBanId());
        placeholders.put("player", record.getPlayerName());
        placeholders.put("reason", record.getReason());
        placeholders.put("remaining", DurationParser.format(record.getRemainingMillis()));
        placeholders.put("duration", record.getType() == BanRecord.Type.PERMANENT ? "Permanent" : DurationParser.format(record.getExpiresAt() - record.getCreatedAt()));

        String template = record.getType() == BanRecord.Type.PERMANENT 
                ? plugin.getPunishmentsConfig().getPermbanMessage()
                : plugin.getPunishmentsConfig().getTempbanMessage();

        return TextUtil.format(template, placeholders);
    }
}
