/*
 * Holds the chat message templates, each starting with a built-in default that load overwrites
 * from the messages section of a FileConfiguration. The getters return the stored text unchanged,
 * so {player}-style placeholders and & colour codes are not filled in or translated here. load
 * passes each field's current value as the fallback, so a key missing from the configuration keeps
 * whatever text the field held before the call.
 */
package dev.soldetix.heaveneyes.config;

import org.bukkit.configuration.file.FileConfiguration;

public class MessagesConfig {

    /**
     * Built-in defaults. The brace tokens such as {player}, {input} and {id} are placeholders that
     * these templates expect callers to replace.
     */
    private String prefix = "&cHeaven Eyes &8» &7";
    private String noPermission = "&cYou do not have permission to execute this command.";
    private String playerOnly = "&cThis command can only be executed by in-game players.";
    private String unknownCommand = "&cUnknown Heaven Eyes command. Type &e/he help &cfor available commands.";
    private String playerNotFound = "&cPlayer &e{player} &cwas not found.";
    private String invalidDuration = "&cInvalid duration specified &e'{input}'&c. Format example: 30m, 1h, 24h, 7d.";
    private String invalidBanId = "&cInvalid or non-existent Ban ID: &e{id}&c.";
    private String reloadSuccess = "&aHeaven Eyes configuration and checks reloaded successfully in &e{time}ms&a.";
    private String version = "&7Running &cHeaven Eyes &7version &a{version} &7by &e{author}&7.";
    
    private String reportSent = "&aThank you. Your report against &e{target} &afor &f'{reason}' &ahas been submitted to staff.";
    private String reportAlert = "&8[&cHE-REPORT&8] &e{reporter} &7reported &c{target}&7: &f{reason}";
    private String staffAlert = "&8[&cHeaven Eyes&8] &e{player} &7failed &c{check} &8(VL: &e{vl}&8, Conf: &a{confidence}%&8) &7- &f{details}";
    private String staffAlertAction = "&8[&cHeaven Eyes&8] &cACTION: &e{action} &7issued to &c{player}&7. (&e{info}&7)";

    /**
     * Reads every key under messages. Because each fallback is the field itself, removing a key
     * and reloading keeps the previously loaded text rather than restoring the default above. Only
     * a fresh instance starts from the defaults.
     */
    public void load(FileConfiguration config) {
        prefix = config.getString("messages.prefix", prefix);
        noPermission = config.getString("messages.no-permission", noPermission);
        playerOnly = config.getString("messages.player-only", playerOnly);
        unknownCommand = config.getString("messages.unknown-command", unknownCommand);
        playerNotFound = config.getString("messages.player-not-found", playerNotFound);
        invalidDuration = config.getString("messages.invalid-duration", invalidDuration);
        invalidBanId = config.getString("messages.invalid-ban-id", invalidBanId);
        reloadSuccess = config.getString("messages.reload-success", reloadSuccess);
        version = config.getString("messages.version", version);
        
        // These four are templates with several placeholders each. In the staff alert, the literal
        // % after {confidence} supplies the percent sign, so {confidence} is expected to be a bare
        // number.
        reportSent = config.getString("messages.report-sent", reportSent);
        reportAlert = config.getString("messages.report-alert", reportAlert);
        staffAlert = config.getString("messages.staff-alert", staffAlert);
        staffAlertAction = config.getString("messages.staff-alert-action", staffAlertAction);
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNoPermission() {
        return noPermission;
    }

    public String getPlayerOnly() {
        return playerOnly;
    }

    public String getUnknownCommand() {
        return unknownCommand;
    }

    public String getPlayerNotFound() {
        return playerNotFound;
    }

    public String getInvalidDuration() {
        return invalidDuration;
    }

    public String getInvalidBanId() {
        return invalidBanId;
    }

    public String getReloadSuccess() {
        return reloadSuccess;
    }

    public String getVersion() {
        return version;
    }

    public String getReportSent() {
        return reportSent;
    }

    public String getReportAlertTemplate() {
        return reportAlert;
    }

    public String getStaffAlertTemplate() {
        return staffAlert;
    }

    public String getStaffAlertActionTemplate() {
        return staffAlertAction;
    }
}
