/*
 * Starts the anti-cheat when the server enables it. It writes the default resource files, loads
 * four config objects, then builds storage, managers, integrations and the check engine in that
 * order, and hands each one this plugin, whose getters give access to the rest. It registers
 * itself as the join and quit listener, wires the "he" command, and starts a repeating task that
 * decays violations. Join loads the player's profiles into the cache, and quit tells five managers
 * to drop that player's state. Shutdown cancels the task, stops Discord, and writes bans and
 * player data before it clears the static instance.
 */
package dev.soldetix.heaveneyes;

import dev.soldetix.heaveneyes.alerts.AlertManager;
import dev.soldetix.heaveneyes.check.CheckManager;
import dev.soldetix.heaveneyes.command.HeavenEyesCommand;
import dev.soldetix.heaveneyes.config.MessagesConfig;
import dev.soldetix.heaveneyes.config.PluginConfig;
import dev.soldetix.heaveneyes.config.PunishmentsConfig;
import dev.soldetix.heaveneyes.config.StaffConfig;
import dev.soldetix.heaveneyes.discord.DiscordIntegration;
import dev.soldetix.heaveneyes.evidence.EvidenceManager;
import dev.soldetix.heaveneyes.integration.LuckPermsIntegration;
import dev.soldetix.heaveneyes.punishment.BanManager;
import dev.soldetix.heaveneyes.punishment.PunishmentEngine;
import dev.soldetix.heaveneyes.punishment.WarningManager;
import dev.soldetix.heaveneyes.storage.AuditLogger;
import dev.soldetix.heaveneyes.storage.BackupManager;
import dev.soldetix.heaveneyes.storage.CleanupManager;
import dev.soldetix.heaveneyes.storage.ExportManager;
import dev.soldetix.heaveneyes.storage.PlayerDataManager;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main entry point and lifecycle orchestrator for Heaven Eyes Anti-Cheat Plugin.
 */
public class HeavenEyesPlugin extends JavaPlugin implements Listener {

    /**
     * Static handle that is set at the very start of onEnable and cleared at the very end of
     * onDisable, so getInstance returns null outside that window.
     */
    private static HeavenEyesPlugin instance;

    private PluginConfig pluginConfig;
    private PunishmentsConfig punishmentsConfig;
    private MessagesConfig messagesConfig;
    private StaffConfig staffConfig;

    private CheckManager checkManager;
    private PunishmentEngine punishmentEngine;
    private BanManager banManager;
    private WarningManager warningManager;
    private EvidenceManager evidenceManager;
    private PlayerDataManager playerDataManager;
    private AuditLogger auditLogger;
    private BackupManager backupManager;
    private ExportManager exportManager;
    private CleanupManager cleanupManager;
    private AlertManager alertManager;
    private LuckPermsIntegration luckPermsIntegration;
    private DiscordIntegration discordIntegration;

    /**
     * Handle of the repeating decay timer, kept so onDisable can cancel it; it is null before the
     * timer starts and after it is cancelled.
     */
    private BukkitTask decayTask;

    @Override
    public void onEnable() {
        // This is assigned before anything else, so getInstance already returns this plugin while
        // the components below are being built.
        instance = this;
        long startTime = System.currentTimeMillis();

        // 1. Save default resources
        saveDefaultConfig();
        // Each bundled file is copied only when it is absent, so edits made on disk survive
        // restarts.
        saveResourceIfNotExists("checks.yml");
        saveResourceIfNotExists("punishments.yml");
        saveResourceIfNotExists("messages.yml");
        saveResourceIfNotExists("staff.yml");

        // 2. Load Configurations
        this.pluginConfig = new PluginConfig();
        this.punishmentsConfig = new PunishmentsConfig();
        this.messagesConfig = new MessagesConfig();
        this.staffConfig = new StaffConfig(this);
        // The config objects must exist before this call because loadConfigurations fills them in
        // place; reloadAll reuses the same method.
        loadConfigurations();

        // 3. Initialize Storage modules
        this.auditLogger = new AuditLogger(this);
        this.playerDataManager = new PlayerDataManager(this);
        this.playerDataManager.initialize();

        this.evidenceManager = new EvidenceManager(this);
        this.evidenceManager.initialize();

        this.backupManager = new BackupManager(this);
        this.backupManager.initialize();

        this.exportManager = new ExportManager(this);
        this.exportManager.initialize();

        // Unlike the storage managers above, this one is only constructed and gets no initialize
        // call here.
        this.cleanupManager = new CleanupManager(this);

        // 4. Initialize Managers
        this.alertManager = new AlertManager(this);
        this.warningManager = new WarningManager(this);
        this.banManager = new BanManager(this);
        this.banManager.initialize();

        this.punishmentEngine = new PunishmentEngine(this);

        // 5. Initialize Integrations
        this.luckPermsIntegration = new LuckPermsIntegration(this);
        this.discordIntegration = new DiscordIntegration(this);
        this.discordIntegration.initialize();

        // 6. Initialize Checks Core Engine
        this.checkManager = new CheckManager(this);
        // Checks are registered first so the settings read from checks.yml just below have
        // registered checks to apply to.
        this.checkManager.registerAll();
        
        File checksFile = new File(getDataFolder(), "checks.yml");
        // checks.yml is parsed here rather than in loadConfigurations because the check manager
        // does not exist yet when that method first runs; reloadAll repeats these same two steps.
        org.bukkit.configuration.file.YamlConfiguration checksConfig = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(checksFile);
        this.checkManager.loadConfigurations(checksConfig);

        // 7. Register Events
        Bukkit.getPluginManager().registerEvents(this, this);
        HeavenEyesCommand commandExecutor = new HeavenEyesCommand(this);
        org.bukkit.command.PluginCommand heCmd = getCommand("he");
        // Bukkit's getCommand returns null when "he" is not declared in the plugin descriptor, and
        // then the command is left unwired rather than failing the enable.
        if (heCmd != null) {
            heCmd.setExecutor(commandExecutor);
            heCmd.setTabCompleter(commandExecutor);
        }

        // 8. Schedule background engines (like Violation Decay)
        startDecayTask();

        // Wall-clock milliseconds since the start of onEnable, reported in the banner below.
        long loadTime = System.currentTimeMillis() - startTime;
        getLogger().info("=================================================");
        getLogger().info("  Heaven Eyes Anti-Cheat v1.0.0 Enabled");
        getLogger().info("  Author: HollowLark");
        // Prints the enabled checks out of all registered ones, for example 18/22.
        getLogger().info("  Enabled Checks: " + checkManager.getEnabledCount() + "/" + checkManager.getAllChecks().size());
        getLogger().info("  LuckPerms Integration: " + (luckPermsIntegration.isAvailable() ? "Connected" : "Unavailable (Soft-Depend)"));
        getLogger().info("  Initialization completed in " + loadTime + "ms");
        getLogger().info("=================================================");

        auditLogger.logAction("PLUGIN_ENABLED version=1.0.0 author=HollowLark");
    }

    @Override
    public void onDisable() {
        // Cancel background tasks
        if (decayTask != null) {
            // The timer is cancelled first so no decay run fires while data is being written
            // below.
            decayTask.cancel();
            decayTask = null;
        }

        // Shut down the Discord integration
        if (discordIntegration != null) {
            discordIntegration.shutdown();
        }

        // Flush persistent data cleanly
        if (banManager != null) {
            // Every component is null-checked because onDisable can run after an enable that
            // stopped partway, which leaves the later fields unset.
            banManager.saveBans();
        }
        if (playerDataManager != null) {
            playerDataManager.saveAllSync();
        }

        // Log closure
        if (auditLogger != null) {
            auditLogger.logAction("PLUGIN_DISABLED");
        }

        getLogger().info("Heaven Eyes Anti-Cheat disabled safely. Records persisted.");
        // Cleared last so getInstance returns null once the plugin is disabled.
        instance = null;
    }

    /**
     * Loads all configuration files safely.
     */
    public void loadConfigurations() {
        // reloadConfig rereads config.yml from disk; without it, getConfig would keep returning
        // the copy cached in memory.
        reloadConfig();
        pluginConfig.load(getConfig());

        File punFile = new File(getDataFolder(), "punishments.yml");
        // YamlConfiguration.loadConfiguration returns an empty configuration when the file is
        // missing or cannot be parsed, so load receives empty sections rather than null.
        punishmentsConfig.load(org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(punFile));

        File msgFile = new File(getDataFolder(), "messages.yml");
        messagesConfig.load(org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(msgFile));

        // StaffConfig reads its own source through the plugin it was given, unlike the other
        // configs, which are handed parsed YAML.
        staffConfig.load();
    }

    /**
     * Reloads all configurations, check settings and persisted bans.
     */
    public synchronized void reloadAll() {
        // The method is synchronized so two reloads cannot interleave, but it does not block code
        // that reads the configs during a reload.
        loadConfigurations();
        File checksFile = new File(getDataFolder(), "checks.yml");
        org.bukkit.configuration.file.YamlConfiguration checksConfig = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(checksFile);
        checkManager.loadConfigurations(checksConfig);
        // Bans are read again from their stored form, so edits made to the stored ban data take
        // effect.
        banManager.loadBans(); // reload persisted bans
        
        if (discordIntegration != null) {
            discordIntegration.reload();
        }
        
        auditLogger.logAction("CONFIGURATION_RELOADED");
    }

    private void startDecayTask() {
        // The configured value is used both as the first delay and as the period, in server ticks;
        // at 20 ticks per second, 100 runs decay every 5 seconds.
        int interval = pluginConfig.getTickInterval();
        decayTask = Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                // Passes 1 to decayAllViolations on each run; runTaskTimer runs this on the main
                // server thread.
                checkManager.decayAllViolations(1);
            }
        }, interval, interval);
    }

    private void saveResourceIfNotExists(String resourcePath) {
        File file = new File(getDataFolder(), resourcePath);
        // The file is checked first because saveResource with replace set to false logs a warning
        // when the target already exists.
        if (!file.exists()) {
            saveResource(resourcePath, false);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Preload player profiles into the cache
        playerDataManager.getPlayerProfile(player.getUniqueId(), player.getName());
        playerDataManager.getMiningProfile(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Release per-player state on quit
        checkManager.cleanupPlayer(player.getUniqueId());
        punishmentEngine.cleanup(player.getUniqueId());
        warningManager.cleanup(player.getUniqueId());
        playerDataManager.cleanup(player.getUniqueId());
        alertManager.cleanup(player.getUniqueId());
    }

    public boolean isDebugEnabled() {
        return pluginConfig.isDebug();
    }

    /**
     * Returns null before enable and after disable.
     */
    public static HeavenEyesPlugin getInstance() {
        return instance;
    }

    public PluginConfig getPluginConfig() { return pluginConfig; }
    public PunishmentsConfig getPunishmentsConfig() { return punishmentsConfig; }
    public MessagesConfig getMessagesConfig() { return messagesConfig; }
    public StaffConfig getStaffConfig() { return staffConfig; }
    public CheckManager getCheckManager() { return checkManager; }
    public PunishmentEngine getPunishmentEngine() { return punishmentEngine; }
    public BanManager getBanManager() { return banManager; }
    public WarningManager getWarningManager() { return warningManager; }
    public EvidenceManager getEvidenceManager() { return evidenceManager; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public AuditLogger getAuditLogger() { return auditLogger; }
    public BackupManager getBackupManager() { return backupManager; }
    public ExportManager getExportManager() { return exportManager; }
    public CleanupManager getCleanupManager() { return cleanupManager; }
    public AlertManager getAlertManager() { return alertManager; }
    public LuckPermsIntegration getLuckPermsIntegration() { return luckPermsIntegration; }
    public DiscordIntegration getDiscordIntegration() { return discordIntegration; }
}
