/*
 * Handles the /he command tree. onCommand lowercases the first argument and sends the sender and
 * raw arguments to a private handler. onTabComplete suggests values for the same tree, narrowed by
 * the sender's permissions and by the text typed so far. Each handler checks its permission and
 * argument count, usually turns a typed name into a UUID through the player data manager, then
 * calls one of the plugin's managers or integrations and reports the outcome as legacy-coloured
 * text. The class keeps no mutable state of its own: it holds the plugin reference and a fixed
 * suggestion list. Several handlers reply later, from future callbacks.
 */
package dev.soldetix.heaveneyes.command;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.BanRecord;
import dev.soldetix.heaveneyes.model.MiningProfile;
import dev.soldetix.heaveneyes.model.PlayerProfile;
import dev.soldetix.heaveneyes.model.WarningRecord;
import dev.soldetix.heaveneyes.storage.CleanupManager;
import dev.soldetix.heaveneyes.util.DurationParser;
import dev.soldetix.heaveneyes.util.PermissionValidator;
import dev.soldetix.heaveneyes.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer. onCommand returns true on every path, so the
 * server never prints the plugin.yml usage text; each handler sends its own usage and error lines
 * instead.
 */
public class HeavenEyesCommand implements CommandExecutor, TabCompleter {

    /**
     * Used to reach every manager, config and integration. The handlers call its getters on each
     * command instead of caching the returned objects in fields here.
     */
    private final HeavenEyesPlugin plugin;

    /**
     * Suggestions for the fourth argument of /he perm add, remove or check. The list only affects
     * tab completion; a node outside it can still be typed and is then checked by the validation
     * in handlePerm.
     */
    private static final List<String> COMMON_PERMS = List.of(
            "heaveneyes.help", "heaveneyes.version", "heaveneyes.report",
            "heaveneyes.status", "heaveneyes.alerts", "heaveneyes.inspect",
            "heaveneyes.violations", "heaveneyes.evidence", "heaveneyes.mining",
            "heaveneyes.ban", "heaveneyes.unban", "heaveneyes.kick", "heaveneyes.checks"
    );

    public HeavenEyesCommand(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every reply goes through here. TextUtil.colorize runs first, and the section-sign legacy
     * serializer then turns the result into the Adventure component that is sent. Strings from the
     * messages config follow the same path as the & coded literals in this class.
     */
    private void sendMessage(CommandSender sender, String msg) {
        sender.sendMessage(LegacyComponentSerializer.legacySection().deserialize(TextUtil.colorize(msg)));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // An empty argument array and 'help' in any case both show the help page. This test runs
        // before args[0] is read below, so an empty array never reaches the switch.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            handleHelp(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale.
        // Under some locales, lowercasing 'I' in 'INSPECT' with default rules would not yield
        // 'inspect'.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Each case receives the full args array, so handlers read their own arguments from index
        // 1 onward. 'punishments' has its own case, but that handler only forwards to the history
        // handler.
        switch (sub) {
            case "version" -> handleVersion(sender);
            case "status" -> handleStatus(sender);
            case "report" -> handleReport(sender, args);
            case "reload" -> handleReload(sender);
            case "checks" -> handleChecksList(sender);
            case "check" -> handleCheckToggle(sender, args);
            case "alerts" -> handleAlerts(sender, args);
            case "inspect" -> handleInspect(sender, args);
            case "violations" -> handleViolations(sender, args);
            case "evidence" -> handleEvidence(sender, args);
            case "history" -> handleHistory(sender, args);
            case "mining" -> handleMining(sender, args);
            case "baninfo" -> handleBanInfo(sender, args);
            case "punishments" -> handlePunishments(sender, args);
            case "kick" -> handleKick(sender, args);
            case "ban" -> handleBan(sender, args);
            case "tempban" -> handleTempban(sender, args);
            case "unban" -> handleUnban(sender, args);
            case "pardon" -> handlePardon(sender, args);
            case "exempt" -> handleExempt(sender, args);
            case "unexempt" -> handleUnexempt(sender, args);
            case "staff" -> handleStaff(sender, args);
            case "perm" -> handlePerm(sender, args);
            case "backup" -> handleBackup(sender);
            case "export" -> handleExport(sender, args);
            case "cleanup" -> handleCleanup(sender, args);
            // Any word that matches no case, including a misspelt subcommand, gets the configured
            // unknown-command message rather than the help page.
            default -> sendMessage(sender, plugin.getMessagesConfig().getUnknownCommand());
        }

        return true;
    }

    /**
     * Anyone holding heaveneyes.help sees the header and the first four entries. Each later block
     * appears only when the sender also holds the permission tested for that block, so the page
     * shrinks with the sender's rights.
     */
    private void handleHelp(CommandSender sender) {
        if (!sender.hasPermission("heaveneyes.help")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        sendMessage(sender, "&8&m----------------&r &cHeaven Eyes Commands &8&m----------------");
        sendMessage(sender, "&e/he help &8- &7View available commands");
        sendMessage(sender, "&e/he version &8- &7Display plugin version information");
        sendMessage(sender, "&e/he status &8- &7View anti-cheat system status");
        sendMessage(sender, "&e/he report <player> <reason> &8- &7Submit player report");
        
        if (sender.hasPermission("heaveneyes.inspect")) {
            sendMessage(sender, "&e/he inspect <player> &8- &7Inspect real-time player data");
            sendMessage(sender, "&e/he violations <player> &8- &7View violation levels");
            sendMessage(sender, "&e/he history <player> &8- &7View player history and warnings");
            sendMessage(sender, "&e/he mining <player> &8- &7Inspect mining analytics & ratios");
        }
        if (sender.hasPermission("heaveneyes.evidence")) {
            sendMessage(sender, "&e/he evidence <player> &8- &7List recorded incidents");
        }
        if (sender.hasPermission("heaveneyes.alerts")) {
            sendMessage(sender, "&e/he alerts [on|off] &8- &7Toggle staff violation alerts");
        }
        if (sender.hasPermission("heaveneyes.checks")) {
            sendMessage(sender, "&e/he checks &8- &7List all detection modules");
            sendMessage(sender, "&e/he check <name> <on|off> &8- &7Toggle individual checks");
        }
        if (sender.hasPermission("heaveneyes.kick")) {
            sendMessage(sender, "&e/he kick <player> <reason> &8- &7Kick player with anti-cheat reason");
        }
        if (sender.hasPermission("heaveneyes.ban")) {
            sendMessage(sender, "&e/he ban <player> <reason> &8- &7Permanently ban player");
            sendMessage(sender, "&e/he tempban <player> <duration> <reason> &8- &7Temporarily ban player");
        }
        if (sender.hasPermission("heaveneyes.unban")) {
            sendMessage(sender, "&e/he unban <player> <reason> &8- &7Unban player by name");
            sendMessage(sender, "&e/he pardon <ban-id> <reason> &8- &7Pardon ban by Ban ID");
        }
        if (sender.hasPermission("heaveneyes.exempt")) {
            sendMessage(sender, "&e/he exempt <player> &8- &7Exempt player from checks");
            sendMessage(sender, "&e/he unexempt <player> &8- &7Remove exemption from player");
        }
        if (sender.hasPermission("heaveneyes.staff")) {
            sendMessage(sender, "&e/he staff <add|remove|list> &8- &7Manage staff alert members");
        }
        if (sender.hasPermission("heaveneyes.permissions")) {
            sendMessage(sender, "&e/he perm <add|remove|list|check> &8- &7Manage LuckPerms permissions");
        }
        if (sender.hasPermission("heaveneyes.backup")) {
            sendMessage(sender, "&e/he backup &8- &7Generate compressed archive backup");
            sendMessage(sender, "&e/he export <player> &8- &7Export full audit file for player");
            sendMessage(sender, "&e/he cleanup <preview|run> &8- &7Evaluate or execute data cleanup");
        }
        if (sender.hasPermission("heaveneyes.reload")) {
            sendMessage(sender, "&e/he reload &8- &7Reload anti-cheat configuration files");
        }
        sendMessage(sender, "&8&m----------------------------------------------------");
    }

    /**
     * Fills the 'version' and 'author' placeholders of the configured version message from the
     * plugin description. Only the first declared author is shown, and a fixed fallback name is
     * used when the author list is empty.
     */
    private void handleVersion(CommandSender sender) {
        if (!sender.hasPermission("heaveneyes.version")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        Map<String, String> placeholders = Map.of(
                "version", plugin.getDescription().getVersion(),
                "author", plugin.getDescription().getAuthors().isEmpty() ? "ExampleAuthor" : plugin.getDescription().getAuthors().get(0)
        );
        sendMessage(sender, TextUtil.format(plugin.getMessagesConfig().getVersion(), placeholders));
    }

    private void handleStatus(CommandSender sender) {
        // With public status turned on in the plugin config, anyone may view this page. Otherwise
        // the sender needs heaveneyes.status.
        if (!plugin.getPluginConfig().isPublicStatus() && !sender.hasPermission("heaveneyes.status")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }

        sendMessage(sender, "&8&m----------------&r &cHeaven Eyes Status &8&m----------------");
        // The platform label is fixed text. Only the Java version is read at runtime, from the
        // java.version system property.
        sendMessage(sender, "&7Platform: &fPaper 1.21.x &8| &7Java: &f" + System.getProperty("java.version"));
        // Shown as enabled over total. For example, 14/18 means four of eighteen registered checks
        // are currently turned off.
        sendMessage(sender, "&7Status: &aActive &8| &7Active Checks: &a" + plugin.getCheckManager().getEnabledCount() + 
                "&7/&f" + plugin.getCheckManager().getAllChecks().size());
        sendMessage(sender, "&7Active Bans: &c" + plugin.getBanManager().getActiveBansCount() + 
                " &8| &7Cached Incidents: &e" + plugin.getEvidenceManager().getCachedIncidentsCount());
        
        sendMessage(sender, "&7LuckPerms Integration: " + 
                (plugin.getLuckPermsIntegration().isAvailable() ? "&aConnected" : "&7Unavailable (Soft-Depend)"));
        
        // The integration object is null-checked before isEnabled is called, so the page still
        // renders and shows Disabled when no Discord integration object exists.
        String discordStatus = plugin.getDiscordIntegration() != null && plugin.getDiscordIntegration().isEnabled() ? "&aEnabled" : "&7Disabled";
        sendMessage(sender, "&7Discord Webhooks: " + discordStatus);
        sendMessage(sender, "&8&m----------------------------------------------------");
    }

    private void handleReport(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.report")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }

        // Needs the player and at least one reason word. For example, '/he report Steve fly' gives
        // an args array of length 3.
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /he report <player> <reason>");
            return;
        }

        String targetName = args[1];
        // Bukkit.getPlayer only returns online players, so a report against an offline name is
        // refused here. Most other handlers resolve names through stored data instead.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sendMessage(sender, "&cPlayer &e" + targetName + " &cmust be online to submit a report.");
            return;
        }

        // Rejoins every word after the name into one reason. For example, [report, Steve, flying,
        // fast] yields 'flying fast'.
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // target.getName() is used instead of the typed text, so the alert and the confirmation
        // carry the player's actual name even when the typed name differs in case.
        plugin.getAlertManager().sendReportAlert(sender.getName(), target.getName(), reason);

        Map<String, String> placeholders = Map.of("target", target.getName(), "reason", reason);
        sendMessage(sender, TextUtil.format(plugin.getMessagesConfig().getReportSent(), placeholders));
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("heaveneyes.reload")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }

        // Wall-clock milliseconds around reloadAll alone. If reloadAll throws, the exception
        // leaves this method and no success message is sent.
        long start = System.currentTimeMillis();
        plugin.reloadAll();
        long diff = System.currentTimeMillis() - start;

        Map<String, String> placeholders = Map.of("time", String.valueOf(diff));
        sendMessage(sender, TextUtil.format(plugin.getMessagesConfig().getReloadSuccess(), placeholders));
    }

    private void handleChecksList(CommandSender sender) {
        if (!sender.hasPermission("heaveneyes.checks")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }

        sendMessage(sender, "&8&m----------------&r &cHeaven Eyes Checks &8&m----------------");
        // One line per registered check. %.2f prints the minimum confidence with two decimals, so
        // 0.8 appears as 0.80.
        for (AbstractCheck c : plugin.getCheckManager().getAllChecks()) {
            String status = c.isEnabled() ? "&a[ENABLED]" : "&c[DISABLED]";
            sendMessage(sender, String.format("&e%s &8(%s) %s &7- Action: &f%s&7, MinConf: &b%.2f",
                    c.getName(), c.getCategory().getDisplayName(), status, c.getAction(), c.getMinimumConfidence()));
        }
        sendMessage(sender, "&8&m----------------------------------------------------");
    }

    private void handleCheckToggle(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.checks")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }

        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /he check <check> <on|off>");
            return;
        }

        // The check is looked up by the name exactly as typed. A null result is the only not-found
        // case reported here.
        AbstractCheck check = plugin.getCheckManager().getCheck(args[1]);
        if (check == null) {
            sendMessage(sender, "&cCheck &e" + args[1] + " &cwas not found. Type &e/he checks &cfor a list.");
            return;
        }

        String stateStr = args[2].toLowerCase(Locale.ROOT);
        // Only 'on', 'true' or 'enable', in any case, turn the check on. Every other word turns it
        // off, so 'off', 'false' and 'disable' all disable it, and so does any unrecognised word.
        boolean enable = stateStr.equals("on") || stateStr.equals("true") || stateStr.equals("enable");
        check.setEnabled(enable);

        String state = enable ? "&aenabled" : "&cdisabled";
        sendMessage(sender, "&7Check &e" + check.getName() + " &7is now " + state + "&7.");
        
        // Each toggle is written to the audit log with the check's own name, the new state and the
        // sender's name. A console sender is recorded under its sender name.
        plugin.getAuditLogger().logAction(String.format("CHECK_TOGGLED check=%s enabled=%b actor=%s",
                check.getName(), enable, sender.getName()));
    }

    private void handleAlerts(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.alerts")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }

        // Alert preferences are stored per player UUID, so only a Player sender can hold one.
        // Other senders get a players-only reply.
        if (sender instanceof Player player) {
            UUID uuid = player.getUniqueId();
            boolean newState;
            if (args.length >= 2) {
                // Any second word other than 'on', compared without case, turns alerts off. '/he
                // alerts off' and '/he alerts x' therefore behave the same.
                newState = args[1].equalsIgnoreCase("on");
            } else {
                // With no argument, the current state read from the alert manager is flipped.
                newState = !plugin.getAlertManager().isAlertsEnabledFor(uuid);
            }
            plugin.getAlertManager().setAlertsEnabled(uuid, newState);
            String state = newState ? "&aenabled" : "&cdisabled";
            sendMessage(sender, "&7Staff violation alerts are now " + state + "&7.");
        } else {
            sendMessage(sender, "&cThis command can only be used by players.");
        }
    }

    private void handleInspect(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.inspect")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he inspect <player>");
            return;
        }

        // The name is resolved through the player data manager rather than the online list. The
        // offline branch below shows that a player who is not online can still resolve here. A
        // null result means the name is unknown.
        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(args[1]);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + args[1] + " &cwas not found.");
            return;
        }

        Player onlineTarget = Bukkit.getPlayer(targetUuid);
        // The typed name is passed along with the UUID. The profile can still be null, so the
        // total-violation and ban lines below fall back to 0.
        PlayerProfile profile = plugin.getPlayerDataManager().getPlayerProfile(targetUuid, args[1]);

        sendMessage(sender, "&8&m----------------&r &cHeaven Eyes Inspection &8&m----------------");
        // The live name is preferred when the player is online, because the typed name may differ
        // from it in case.
        sendMessage(sender, "&7Player: &e" + (onlineTarget != null ? onlineTarget.getName() : args[1]) + " &8(UUID: &7" + targetUuid + "&8)");
        sendMessage(sender, "&7Status: " + (onlineTarget != null ? "&aOnline &8(Ping: " + onlineTarget.getPing() + "ms)" : "&7Offline"));
        sendMessage(sender, "&7Exempt: " + (plugin.getPunishmentEngine().isExempt(targetUuid) ? "&aYes" : "&cNo"));
        sendMessage(sender, "&7Total Violations: &e" + (profile != null ? profile.getTotalViolations() : 0));
        sendMessage(sender, "&7Active Warnings: &c" + plugin.getWarningManager().getActiveWarningCount(targetUuid));
        sendMessage(sender, "&7Total Bans: &c" + (profile != null ? profile.getTotalBans() : 0));
        sendMessage(sender, "&8&m----------------------------------------------------");
    }

    private void handleViolations(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.violations")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he violations <player>");
            return;
        }

        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(args[1]);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + args[1] + " &cwas not found.");
            return;
        }

        sendMessage(sender, "&8&m----------------&r &cViolations for &e" + args[1] + " &8&m----------------");
        boolean hasVl = false;
        // Walks every registered check and prints only positive levels. hasVl records whether any
        // line was printed, so an empty result gets an explicit message instead of a bare frame.
        for (AbstractCheck c : plugin.getCheckManager().getAllChecks()) {
            int vl = c.getViolationLevel(targetUuid);
            if (vl > 0) {
                hasVl = true;
                sendMessage(sender, String.format("&7- &e%s&7: VL &c%d", c.getName(), vl));
            }
        }
        if (!hasVl) {
            sendMessage(sender, "&aNo active violation levels recorded.");
        }
        sendMessage(sender, "&8&m----------------------------------------------------");
    }

    private void handleEvidence(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.evidence")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he evidence <player>");
            return;
        }

        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(args[1]);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + args[1] + " &cwas not found.");
            return;
        }

        // An empty list gets the no-incident message. Otherwise each entry is printed as the
        // string it is stored as, one per line.
        List<String> list = plugin.getPlayerDataManager().getPlayerEvidenceList(targetUuid);
        sendMessage(sender, "&8&m----------------&r &cEvidence Files for &e" + args[1] + " &8&m----------------");
        if (list.isEmpty()) {
            sendMessage(sender, "&aNo recorded incidents found for this player.");
        } else {
            for (String item : list) {
                sendMessage(sender, "&7- &f" + item);
            }
        }
        sendMessage(sender, "&8&m----------------------------------------------------");
    }

    private void handleHistory(CommandSender sender, String[] args) {
        // This handler and the punishments alias are both gated by heaveneyes.history.
        if (!sender.hasPermission("heaveneyes.history")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he history <player>");
            return;
        }

        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(args[1]);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + args[1] + " &cwas not found.");
            return;
        }

        // Only active warnings are listed, while the ban section shows the player's whole ban
        // history. isActive then tags each ban as active or pardoned/expired.
        List<WarningRecord> warnings = plugin.getWarningManager().getActiveWarnings(targetUuid);
        List<BanRecord> bans = plugin.getBanManager().getPlayerBanHistory(targetUuid);

        sendMessage(sender, "&8&m----------------&r &cHistory for &e" + args[1] + " &8&m----------------");
        sendMessage(sender, "&eActive Warnings (" + warnings.size() + "):");
        for (WarningRecord w : warnings) {
            // The warning's count is printed as its number, followed by the check identifier and
            // the evidence ID it references.
            sendMessage(sender, String.format("&7- Warning #%d: &c%s &8(&7Evidence: &e%s&8)", w.getCount(), w.getCheckType().getIdentifier(), w.getEvidenceId()));
        }

        sendMessage(sender, "&eBans Record (" + bans.size() + "):");
        for (BanRecord b : bans) {
            String status = b.isActive() ? "&c[ACTIVE]" : "&a[PARDONED/EXPIRED]";
            sendMessage(sender, String.format("&7- %s &e%s &7(%s) - &f'%s'", status, b.getBanId(), b.getType(), b.getReason()));
        }
        sendMessage(sender, "&8&m----------------------------------------------------");
    }

    private void handleMining(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.mining")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he mining <player>");
            return;
        }

        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(args[1]);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + args[1] + " &cwas not found.");
            return;
        }

        // A null profile means no mining data exists for this UUID, and it is reported as such
        // rather than as zero counts.
        MiningProfile mining = plugin.getPlayerDataManager().getMiningProfile(targetUuid);
        sendMessage(sender, "&8&m----------------&r &cMining Analytics for &e" + args[1] + " &8&m----------------");
        if (mining == null) {
            sendMessage(sender, "&7No mining data recorded.");
        } else {
            long totalBase = mining.getTotalBaseBlocks();
            sendMessage(sender, String.format("&7Base Blocks Broken: &f%d &8(Stone: %d, Deepslate: %d)", 
                    totalBase, mining.getStoneMined(), mining.getDeepslateMined()));
            // The ratio getters' values are multiplied by 100 and printed with a literal percent
            // sign (%% in the format). For example, 0.0125 shows as 1.25%.
            sendMessage(sender, String.format("&7Diamonds Mined: &b%d &8(Ratio: &e%.2f%%&8)", 
                    mining.getDiamondOreMined(), mining.getDiamondRatio() * 100.0));
            sendMessage(sender, String.format("&7Ancient Debris Mined: &d%d &8(Ratio: &e%.2f%%&8)", 
                    mining.getAncientDebrisMined(), mining.getAncientDebrisRatio() * 100.0));
            sendMessage(sender, String.format("&7Gold: &6%d &8| &7Iron: &f%d &8| &7Emerald: &a%d", 
                    mining.getGoldOreMined(), mining.getIronOreMined(), mining.getEmeraldOreMined()));
            sendMessage(sender, "&7Suspicious Direct Veins: &c" + mining.getSuspiciousVeinDiscoveries());
        }
        sendMessage(sender, "&8&m----------------------------------------------------");
    }

    private void handleBanInfo(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.baninfo")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he baninfo <player|ban-id>");
            return;
        }

        String input = args[1];
        // The argument is tried as a ban ID first, and only if no ban has that ID is it treated as
        // a player name. A name lookup only returns the player's active ban, so a player whose
        // bans are all pardoned or expired is reported as not found by name.
        BanRecord ban = plugin.getBanManager().getBanById(input);
        if (ban == null) {
            UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(input);
            if (targetUuid != null) {
                ban = plugin.getBanManager().getActiveBan(targetUuid);
            }
        }

        if (ban == null) {
            sendMessage(sender, "&cNo active or historical ban found for &e" + input + "&c.");
            return;
        }

        sendMessage(sender, "&8&m----------------&r &cBan Information: &e" + ban.getBanId() + " &8&m----------------");
        sendMessage(sender, "&7Target Player: &e" + ban.getPlayerName() + " &8(" + ban.getPlayerUuid() + "&8)");
        sendMessage(sender, "&7Type: &f" + ban.getType() + " &8| &7Source: &f" + ban.getSource());
        sendMessage(sender, "&7Reason: &f" + ban.getReason());
        sendMessage(sender, "&7Actor: &f" + ban.getActor());
        sendMessage(sender, "&7Active: " + (ban.isActive() ? "&cYes" : "&aNo (Pardoned/Expired)"));
        // Only a positive expiry timestamp gets a remaining-time line. A zero or negative value is
        // treated as having no expiry.
        if (ban.getExpiresAt() > 0) {
            sendMessage(sender, "&7Remaining: &e" + DurationParser.format(ban.getRemainingMillis()));
        }
        // Pardon details need both an inactive ban and a recorded unbanning actor, so an inactive
        // ban with no actor shows no pardon line.
        if (!ban.isActive() && ban.getUnbannedBy() != null) {
            sendMessage(sender, "&7Pardoned By: &f" + ban.getUnbannedBy() + " &8(Reason: " + ban.getUnbanReason() + ")");
        }
        sendMessage(sender, "&8&m----------------------------------------------------");
    }

    /**
     * Same arguments and output as history, including that handler's permission check.
     */
    private void handlePunishments(CommandSender sender, String[] args) {
        handleHistory(sender, args);
    }

    private void handleKick(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.kick")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /he kick <player> <reason>");
            return;
        }

        // Kicking needs an online target, and no stored-data lookup is attempted.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sendMessage(sender, "&cPlayer &e" + args[1] + " &cis not online.");
            return;
        }

        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // The joined reason and the fixed label MANUAL-KICK are handed to the punishment engine,
        // which carries out the kick.
        plugin.getPunishmentEngine().executeKick(target, reason, "MANUAL-KICK");
        sendMessage(sender, "&aPlayer &e" + target.getName() + " &awas kicked for &f'" + reason + "'&a.");
    }

    private void handleBan(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.ban")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /he ban <player> <reason>");
            return;
        }

        String playerName = args[1];
        // Only confirms that the name resolves to a UUID. The name as typed, not a canonical one,
        // is what goes into the ban record below.
        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(playerName);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + playerName + " &cwas not found.");
            return;
        }

        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // A permanent manual ban passes 0 as the duration, null for the two optional arguments,
        // and the sender's name as the actor. The returned record supplies the ban ID echoed back
        // to the sender.
        BanRecord ban = plugin.getBanManager().createBan(targetUuid, playerName, BanRecord.Type.PERMANENT, reason, BanRecord.Source.MANUAL, null, 0, sender.getName(), null);
        sendMessage(sender, "&aPlayer &e" + playerName + " &awas permanently banned with Ban ID &e" + ban.getBanId() + "&a.");
    }

    private void handleTempban(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.ban")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        // Needs the name, the duration and at least one reason word, so args must have at least 4
        // entries.
        if (args.length < 4) {
            sendMessage(sender, "&cUsage: /he tempban <player> <duration> <reason>");
            return;
        }

        String playerName = args[1];
        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(playerName);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + playerName + " &cwas not found.");
            return;
        }

        long durationMillis;
        try {
            // DurationParser reports a bad token with IllegalArgumentException. The exception is
            // caught so the sender gets example formats and no ban is created.
            durationMillis = DurationParser.parseMillis(args[2]);
        } catch (IllegalArgumentException e) {
            sendMessage(sender, "&cInvalid duration format: &e" + args[2] + "&c. Example: 30m, 1h, 7d.");
            return;
        }

        // The reason starts at index 3 because index 2 holds the duration token.
        String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        BanRecord ban = plugin.getBanManager().createBan(targetUuid, playerName, BanRecord.Type.TEMPORARY, reason, BanRecord.Source.MANUAL, null, durationMillis, sender.getName(), null);
        // The confirmation formats the parsed millisecond value back with DurationParser, so it
        // shows the duration the way the parser read it.
        sendMessage(sender, "&aPlayer &e" + playerName + " &awas temporarily banned for &e" + DurationParser.format(durationMillis) + " &awith Ban ID &e" + ban.getBanId() + "&a.");
    }

    private void handleUnban(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.unban")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /he unban <player> <reason>");
            return;
        }

        String playerName = args[1];
        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(playerName);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + playerName + " &cwas not found.");
            return;
        }

        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // unban takes the resolved UUID, the sender's name and the reason. A false result is
        // reported as the player having no active ban.
        boolean unbanned = plugin.getBanManager().unban(targetUuid, sender.getName(), reason);
        if (unbanned) {
            sendMessage(sender, "&aPlayer &e" + playerName + " &awas successfully unbanned.");
        } else {
            sendMessage(sender, "&cPlayer &e" + playerName + " &cdoes not have an active ban.");
        }
    }

    private void handlePardon(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.unban")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /he pardon <ban-id> <reason>");
            return;
        }

        String banId = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // unbanById returns the pardoned record, or null when no active ban has that ID. The ID is
        // echoed as typed, while the player name comes from the record.
        BanRecord ban = plugin.getBanManager().unbanById(banId, sender.getName(), reason);
        if (ban != null) {
            sendMessage(sender, "&aBan &e" + banId + " &afor &e" + ban.getPlayerName() + " &awas pardoned successfully.");
        } else {
            sendMessage(sender, "&cNo active ban found with ID &e" + banId + "&c.");
        }
    }

    private void handleExempt(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.exempt")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he exempt <player>");
            return;
        }

        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(args[1]);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + args[1] + " &cwas not found.");
            return;
        }

        // Exemption is set by UUID, so the player may be offline. The current state is not checked
        // first, so exempting an already exempt player still replies and writes an audit entry.
        plugin.getPunishmentEngine().setExempt(targetUuid, true);
        sendMessage(sender, "&aPlayer &e" + args[1] + " &ais now exempt from anti-cheat checks.");
        plugin.getAuditLogger().logAction(String.format("EXEMPT_ADDED player=%s(%s) actor=%s", args[1], targetUuid, sender.getName()));
    }

    private void handleUnexempt(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.exempt")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he unexempt <player>");
            return;
        }

        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(args[1]);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + args[1] + " &cwas not found.");
            return;
        }

        // Mirrors exempt: the flag is cleared and audit-logged without checking whether the player
        // was exempt.
        plugin.getPunishmentEngine().setExempt(targetUuid, false);
        sendMessage(sender, "&cPlayer &e" + args[1] + " &cis no longer exempt from anti-cheat checks.");
        plugin.getAuditLogger().logAction(String.format("EXEMPT_REMOVED player=%s(%s) actor=%s", args[1], targetUuid, sender.getName()));
    }

    private void handleStaff(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.staff")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he staff <add|remove|list> [player]");
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        // 'list' is handled before the third argument is required, because it takes no player.
        if (action.equals("list")) {
            sendMessage(sender, "&8&m--------&r &cHeaven Eyes Staff Members &8&m--------");
            // Maps each staff UUID to its stored name. Each entry's alert state is read from the
            // alert manager, not from the staff config.
            Map<UUID, String> members = plugin.getStaffConfig().getStaffMembers();
            if (members.isEmpty()) {
                sendMessage(sender, "&7No staff members recorded in staff.yml.");
            } else {
                for (Map.Entry<UUID, String> entry : members.entrySet()) {
                    boolean alerts = plugin.getAlertManager().isAlertsEnabledFor(entry.getKey());
                    sendMessage(sender, String.format("&7- &e%s &8(Alerts: %s&8)", entry.getValue(), alerts ? "&aON" : "&cOFF"));
                }
            }
            sendMessage(sender, "&8&m------------------------------------------------");
            return;
        }

        // add and remove need a player name at index 2. The usage line repeats the action word the
        // sender typed.
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /he staff " + action + " <player>");
            return;
        }

        String targetName = args[2];
        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(targetName);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + targetName + " &cwas not found.");
            return;
        }

        if (action.equals("add")) {
            // addStaff returns false for a UUID already on the list. Duplicates are answered with
            // a message and are not written to the audit log.
            boolean added = plugin.getStaffConfig().addStaff(targetUuid, targetName);
            if (added) {
                sendMessage(sender, "&aAdded &e" + targetName + " &ato Heaven Eyes staff alerts list.");
                plugin.getAuditLogger().logAction(String.format("STAFF_ADDED player=%s(%s) actor=%s", targetName, targetUuid, sender.getName()));
            } else {
                sendMessage(sender, "&e" + targetName + " &cis already on the staff list.");
            }
        } else if (action.equals("remove")) {
            // removeStaff returns false when the UUID is not listed. Only a real removal is
            // written to the audit log.
            boolean removed = plugin.getStaffConfig().removeStaff(targetUuid);
            if (removed) {
                sendMessage(sender, "&cRemoved &e" + targetName + " &cfrom Heaven Eyes staff alerts list.");
                plugin.getAuditLogger().logAction(String.format("STAFF_REMOVED player=%s(%s) actor=%s", targetName, targetUuid, sender.getName()));
            } else {
                sendMessage(sender, "&e" + targetName + " &cis not on the staff list.");
            }
        }
    }

    private void handlePerm(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.permissions")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        // Checked before any argument parsing, so without LuckPerms every perm operation stops
        // here with a single message.
        if (!plugin.getLuckPermsIntegration().isAvailable()) {
            sendMessage(sender, "&cLuckPerms is not installed or enabled. Permission commands require LuckPerms.");
            return;
        }
        if (args.length < 3) {
            sendMessage(sender, "&cUsage: /he perm <add|remove|list|check> <player> [permission]");
            return;
        }

        // Every operation, list included, names a player, so the target is resolved once before
        // branching on the operation word.
        String op = args[1].toLowerCase(Locale.ROOT);
        String targetName = args[2];
        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(targetName);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + targetName + " &cwas not found.");
            return;
        }

        if (op.equals("list")) {
            // listPermissions returns a future. The reply is sent from its callback, while this
            // method returns at once; the callback's thread depends on how the integration
            // completes that future.
            plugin.getLuckPermsIntegration().listPermissions(targetUuid).thenAccept(perms -> {
                sendMessage(sender, "&8&m--------&r &cPermissions for &e" + targetName + " &8&m--------");
                if (perms.isEmpty()) {
                    sendMessage(sender, "&7No explicit user permissions set.");
                } else {
                    for (String p : perms) {
                        sendMessage(sender, "&7- &f" + p);
                    }
                }
                sendMessage(sender, "&8&m------------------------------------------------");
            });
            return;
        }

        // check, add and remove all need a permission node at index 3.
        if (args.length < 4) {
            sendMessage(sender, "&cUsage: /he perm " + op + " " + targetName + " <permission>");
            return;
        }

        String node = args[3];
        // check runs before node validation, so any string can be queried even one that add or
        // remove would reject.
        if (op.equals("check")) {
            plugin.getLuckPermsIntegration().hasPermission(targetUuid, node).thenAccept(has -> {
                sendMessage(sender, "&7Player &e" + targetName + " &7has permission &e" + node + "&7: " + (has ? "&aYES" : "&cNO"));
            });
            return;
        }

        // Add or Remove
        if (!PermissionValidator.isValidNode(node)) {
            sendMessage(sender, "&cInvalid permission node format &e'" + node + "'&c.");
            return;
        }
        // Node format is checked first, then the dangerous-node filter, then the self-grant rule.
        // All three run before any LuckPerms call, so a rejected node never reaches addPermission
        // or removePermission.
        if (PermissionValidator.isDangerousNode(node)) {
            sendMessage(sender, "&cCannot modify root or dangerous wildcard permissions via Heaven Eyes.");
            return;
        }

        if (sender instanceof Player p) {
            // Applies only when a player targets their own UUID with a node containing 'admin' in
            // any case, such as heaveneyes.Admin.tools. The operation is not checked, so removing
            // such a node from oneself is refused too. Console senders and changes to other
            // players skip this rule.
            if (p.getUniqueId().equals(targetUuid) && node.toLowerCase(Locale.ROOT).contains("admin")) {
                sendMessage(sender, "&cYou cannot grant yourself administrative permissions.");
                return;
            }
        }

        if (op.equals("add")) {
            // The audit entry is written only when the future reports success. A false result gets
            // a failure reply and no log entry.
            plugin.getLuckPermsIntegration().addPermission(targetUuid, node).thenAccept(success -> {
                if (success) {
                    sendMessage(sender, "&aSuccessfully granted &e" + node + " &ato &f" + targetName + "&a.");
                    plugin.getAuditLogger().logAction(String.format("PERM_ADDED player=%s(%s) node=%s actor=%s", targetName, targetUuid, node, sender.getName()));
                } else {
                    sendMessage(sender, "&cFailed to assign permission. Player may already possess it.");
                }
            });
        } else if (op.equals("remove")) {
            // Same pattern as add: reply and audit entry only after LuckPerms reports the outcome.
            plugin.getLuckPermsIntegration().removePermission(targetUuid, node).thenAccept(success -> {
                if (success) {
                    sendMessage(sender, "&aSuccessfully revoked &e" + node + " &afrom &f" + targetName + "&a.");
                    plugin.getAuditLogger().logAction(String.format("PERM_REMOVED player=%s(%s) node=%s actor=%s", targetName, targetUuid, node, sender.getName()));
                } else {
                    sendMessage(sender, "&cFailed to revoke permission. Player may not have had it assigned.");
                }
            });
        }
    }

    private void handleBackup(CommandSender sender) {
        if (!sender.hasPermission("heaveneyes.backup")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }

        // Sent before the archive exists, because createBackupAsync returns a future and this
        // method returns immediately.
        sendMessage(sender, "&7Creating compressed Heaven Eyes backup in background...");
        // On success, the size is shown in whole kilobytes by integer division, so 1,536,000 bytes
        // shows as 1500 KB. On failure, exceptionally sends the exception message and returns
        // null, which completes the chain normally.
        plugin.getBackupManager().createBackupAsync()
                .thenAccept(file -> sendMessage(sender, "&aBackup created successfully: &e" + file.getName() + " &8(" + (file.length() / 1024) + " KB)"))
                .exceptionally(ex -> {
                    sendMessage(sender, "&cFailed to create backup: " + ex.getMessage());
                    return null;
                });
    }

    private void handleExport(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.export")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he export <player>");
            return;
        }

        String targetName = args[1];
        UUID targetUuid = plugin.getPlayerDataManager().getUuidByName(targetName);
        if (targetUuid == null) {
            sendMessage(sender, "&cPlayer &e" + targetName + " &cwas not found.");
            return;
        }

        sendMessage(sender, "&7Exporting comprehensive audit report for &e" + targetName + "&7...");
        // Same future pattern as backup. The file name is sent on success, and the exception
        // message on failure.
        plugin.getExportManager().exportPlayerReportAsync(targetUuid, targetName)
                .thenAccept(file -> sendMessage(sender, "&aReport exported successfully: &e" + file.getName()))
                .exceptionally(ex -> {
                    sendMessage(sender, "&cExport failed: " + ex.getMessage());
                    return null;
                });
    }

    private void handleCleanup(CommandSender sender, String[] args) {
        if (!sender.hasPermission("heaveneyes.cleanup")) {
            sendMessage(sender, plugin.getMessagesConfig().getNoPermission());
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "&cUsage: /he cleanup <preview|run>");
            return;
        }

        String mode = args[1].toLowerCase(Locale.ROOT);
        if (mode.equals("preview")) {
            // preview passes false and run passes true to the same evaluation, so both modes
            // report the same two categories, incident files and old violation files.
            CleanupManager.CleanupReport report = plugin.getCleanupManager().evaluateCleanup(false);
            sendMessage(sender, "&8&m----------------&r &cData Cleanup Preview &8&m----------------");
            // Byte totals are shown in whole kilobytes by integer division, so a category under
            // 1024 bytes shows as 0 KB.
            sendMessage(sender, "&7Eligible Incident Files: &e" + report.incidentsCount + " &8(" + (report.incidentsBytes / 1024) + " KB)");
            sendMessage(sender, "&7Eligible Old Violation Files: &e" + report.playerRecordsCount + " &8(" + (report.playerRecordsBytes / 1024) + " KB)");
            sendMessage(sender, "&7Total Files to be Removed: &c" + report.getTotalFiles() + " &8(" + (report.getTotalBytes() / 1024) + " KB)");
            sendMessage(sender, "&7To execute cleanup, run: &e/he cleanup run");
            sendMessage(sender, "&8&m----------------------------------------------------");
        } else if (mode.equals("run")) {
            // run deletes immediately and does not require an earlier preview. The sender only
            // sees the combined file count and the size reclaimed.
            CleanupManager.CleanupReport report = plugin.getCleanupManager().evaluateCleanup(true);
            sendMessage(sender, "&aCleanup completed: &e" + report.getTotalFiles() + " &afiles removed, reclaiming &e" + (report.getTotalBytes() / 1024) + " KB&a.");
        } else {
            sendMessage(sender, "&cUsage: /he cleanup <preview|run>");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // For the first argument, help, version, status and report are always offered, and every
        // other subcommand only when the sender holds the permission tested for its group. The
        // list is then narrowed by the typed prefix.
        if (args.length == 1) {
            List<String> subcommands = new ArrayList<>();
            subcommands.add("help");
            subcommands.add("version");
            subcommands.add("status");
            subcommands.add("report");
            if (sender.hasPermission("heaveneyes.inspect")) {
                subcommands.add("inspect");
                subcommands.add("violations");
                subcommands.add("history");
                subcommands.add("mining");
                subcommands.add("punishments");
            }
            if (sender.hasPermission("heaveneyes.evidence")) subcommands.add("evidence");
            if (sender.hasPermission("heaveneyes.baninfo")) subcommands.add("baninfo");
            if (sender.hasPermission("heaveneyes.alerts")) subcommands.add("alerts");
            if (sender.hasPermission("heaveneyes.checks")) {
                subcommands.add("checks");
                subcommands.add("check");
            }
            if (sender.hasPermission("heaveneyes.kick")) subcommands.add("kick");
            if (sender.hasPermission("heaveneyes.ban")) {
                subcommands.add("ban");
                subcommands.add("tempban");
            }
            if (sender.hasPermission("heaveneyes.unban")) {
                subcommands.add("unban");
                subcommands.add("pardon");
            }
            if (sender.hasPermission("heaveneyes.exempt")) {
                subcommands.add("exempt");
                subcommands.add("unexempt");
            }
            if (sender.hasPermission("heaveneyes.staff")) subcommands.add("staff");
            if (sender.hasPermission("heaveneyes.permissions")) subcommands.add("perm");
            if (sender.hasPermission("heaveneyes.backup")) subcommands.add("backup");
            if (sender.hasPermission("heaveneyes.export")) subcommands.add("export");
            if (sender.hasPermission("heaveneyes.cleanup")) subcommands.add("cleanup");
            if (sender.hasPermission("heaveneyes.reload")) subcommands.add("reload");

            return filter(subcommands, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            switch (sub) {
                // Player-name arguments complete from online players only, even for handlers that
                // would accept a name that is not online.
                case "report", "inspect", "violations", "evidence", "history", "mining", "punishments", "kick", "ban", "tempban", "exempt", "unexempt", "export" -> {
                    return filter(getOnlinePlayerNames(), args[1]);
                }
                case "unban" -> {
                    // unban suggests the names stored on active ban records, which can include
                    // players who are not online.
                    List<String> bannedNames = plugin.getBanManager().getAllActiveBans().stream().map(BanRecord::getPlayerName).collect(Collectors.toList());
                    return filter(bannedNames, args[1]);
                }
                case "baninfo" -> {
                    // baninfo accepts either a player name or a ban ID, so online names and active
                    // ban IDs are offered together.
                    List<String> banTargets = new ArrayList<>(getOnlinePlayerNames());
                    for (BanRecord b : plugin.getBanManager().getAllActiveBans()) {
                        banTargets.add(b.getBanId());
                    }
                    return filter(banTargets, args[1]);
                }
                case "pardon" -> {
                    // pardon works by ID, so only IDs of active bans are offered.
                    List<String> banIds = plugin.getBanManager().getAllActiveBans().stream().map(BanRecord::getBanId).collect(Collectors.toList());
                    return filter(banIds, args[1]);
                }
                case "check" -> {
                    List<String> checkNames = plugin.getCheckManager().getAllChecks().stream().map(AbstractCheck::getName).collect(Collectors.toList());
                    return filter(checkNames, args[1]);
                }
                case "alerts" -> {
                    return filter(List.of("on", "off"), args[1]);
                }
                case "staff" -> {
                    return filter(List.of("add", "remove", "list"), args[1]);
                }
                case "perm" -> {
                    return filter(List.of("add", "remove", "list", "check"), args[1]);
                }
                case "cleanup" -> {
                    return filter(List.of("preview", "run"), args[1]);
                }
            }
        }

        if (args.length == 3) {
            switch (sub) {
                case "check" -> {
                    return filter(List.of("on", "off"), args[2]);
                }
                case "tempban" -> {
                    // A fixed set of sample duration tokens for tempban. Any other token can still
                    // be typed.
                    return filter(List.of("30m", "1h", "2h", "12h", "24h", "7d", "30d"), args[2]);
                }
                case "staff" -> {
                    // Only add and remove get player suggestions. For list, or any other action,
                    // the switch produces nothing and the empty list at the end is returned.
                    if (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove")) {
                        return filter(getOnlinePlayerNames(), args[2]);
                    }
                }
                case "perm" -> {
                    return filter(getOnlinePlayerNames(), args[2]);
                }
            }
        }

        // The fourth argument of perm add, remove or check completes from COMMON_PERMS. 'list'
        // takes no node and gets no suggestions.
        if (args.length == 4 && sub.equals("perm") && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("check"))) {
            return filter(COMMON_PERMS, args[3]);
        }

        // Reached when no branch above returned. It is an empty list, so no suggestions are shown.
        return completions;
    }

    /**
     * Names of the players online when completion runs, in the order the server returns them.
     * filter sorts them afterwards.
     */
    private List<String> getOnlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .collect(Collectors.toList());
    }

    /**
     * Prefix match that ignores case, then duplicates removed and results sorted in natural string
     * order. For example, prefix 'Ba' against [ban, Steve, baninfo, ban] gives [ban, baninfo]. An
     * empty prefix keeps every item.
     */
    private List<String> filter(Collection<String> items, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return items.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(lower))
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }
}
