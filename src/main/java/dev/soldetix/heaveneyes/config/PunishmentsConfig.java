/*
 * Holds the automatic punishment settings and the player-facing punishment messages, which load
 * reads from the punishments section of a FileConfiguration. Three durations are kept both as
 * configured text and as milliseconds. load stores the text, then converts it with DurationParser,
 * and any exception restores the built-in millisecond value while the text field keeps what was
 * configured. Flags and durations fall back to fixed literals, whereas the four messages fall back
 * to their current field values.
 */
package dev.soldetix.heaveneyes.config;

import dev.soldetix.heaveneyes.util.DurationParser;

import org.bukkit.configuration.file.FileConfiguration;

public class PunishmentsConfig {

    private boolean automaticEnabled = true;
    private int warningsBeforeTempban = 3;
    private String tempbanDurationString = "30m";
    /**
     * 30 * 60,000 = 1,800,000 ms, which is 30 minutes and matches the 30m text above.
     */
    private long tempbanDurationMillis = 30 * 60_000L;
    private String warningResetString = "24h";
    /**
     * 24 * 3,600,000 = 86,400,000 ms, which is 24 hours.
     */
    private long warningResetMillis = 24 * 3600_000L;
    private boolean saveEvidenceBeforePunishment = true;
    private String repeatedDetectionWindowString = "60s";
    /**
     * 60,000 ms, matching the 60s default window.
     */
    private long repeatedDetectionWindowMillis = 60_000L;
    private boolean requireConfidenceThreshold = true;
    private boolean severeKickEnabled = true;
    private boolean severeTempbanEnabled = true;
    private boolean preventDuplicatePunishments = true;

    /**
     * {count} and {maximum} are the warning template's placeholders. {duration} and {reason}
     * appear in the ban templates.
     */
    private String warningMessage = "&cHeaven Eyes &7detected suspicious activity. Warning &e{count}&7/&c{maximum}&7.";
    private String kickMessage = "&cHeaven Eyes &7removed you for severe suspicious activity.";
    private String tempbanMessage = "&cHeaven Eyes &7temporarily banned you for &e{duration}&7. Reason: &f{reason}";
    private String permbanMessage = "&cHeaven Eyes &7permanently suspended your access. Reason: &f{reason}";

    public void load(FileConfiguration config) {
        automaticEnabled = config.getBoolean("punishments.automatic", true);
        warningsBeforeTempban = config.getInt("punishments.warnings-before-tempban", 3);
        
        // If parsing throws, tempbanDurationMillis returns to 1,800,000 ms, but
        // getTempbanDurationString still returns the configured text, so the two getters can
        // disagree.
        tempbanDurationString = config.getString("punishments.tempban-duration", "30m");
        try {
            tempbanDurationMillis = DurationParser.parseMillis(tempbanDurationString);
        } catch (Exception e) {
            tempbanDurationMillis = 30 * 60_000L;
        }
        
        // Same pattern as the tempban duration, with 86,400,000 ms as the fallback when parsing
        // throws.
        warningResetString = config.getString("punishments.warning-reset-after", "24h");
        try {
            warningResetMillis = DurationParser.parseMillis(warningResetString);
        } catch (Exception e) {
            warningResetMillis = 24 * 3600_000L;
        }

        saveEvidenceBeforePunishment = config.getBoolean("punishments.save-evidence-before-punishment", true);

        repeatedDetectionWindowString = config.getString("punishments.repeated-detection-window", "60s");
        try {
            repeatedDetectionWindowMillis = DurationParser.parseMillis(repeatedDetectionWindowString);
        } catch (Exception e) {
            repeatedDetectionWindowMillis = 60_000L;
        }

        // These four flags are read independently, and each defaults to true when its key is
        // absent.
        requireConfidenceThreshold = config.getBoolean("punishments.require-confidence-threshold", true);
        severeKickEnabled = config.getBoolean("punishments.severe-kick-enabled", true);
        severeTempbanEnabled = config.getBoolean("punishments.severe-tempban-enabled", true);
        preventDuplicatePunishments = config.getBoolean("punishments.prevent-duplicate-punishments", true);

        // Messages use the current field as their fallback. They are therefore the only values
        // here that survive a reload with their key removed, while every other setting reverts to
        // its literal default.
        warningMessage = config.getString("punishments.warning-message", warningMessage);
        kickMessage = config.getString("punishments.kick-message", kickMessage);
        tempbanMessage = config.getString("punishments.tempban-message", tempbanMessage);
        permbanMessage = config.getString("punishments.permban-message", permbanMessage);
    }

    public boolean isAutomaticEnabled() {
        return automaticEnabled;
    }

    public int getWarningsBeforeTempban() {
        return warningsBeforeTempban;
    }

    public String getTempbanDurationString() {
        return tempbanDurationString;
    }

    public long getTempbanDurationMillis() {
        return tempbanDurationMillis;
    }

    public String getWarningResetString() {
        return warningResetString;
    }

    public long getWarningResetMillis() {
        return warningResetMillis;
    }

    public boolean isSaveEvidenceBeforePunishment() {
        return saveEvidenceBeforePunishment;
    }

    public String getRepeatedDetectionWindowString() {
        return repeatedDetectionWindowString;
    }

    public long getRepeatedDetectionWindowMillis() {
        return repeatedDetectionWindowMillis;
    }

    public boolean isRequireConfidenceThreshold() {
        return requireConfidenceThreshold;
    }

    public boolean isSevereKickEnabled() {
        return severeKickEnabled;
    }

    public boolean isSevereTempbanEnabled() {
        return severeTempbanEnabled;
    }

    public boolean isPreventDuplicatePunishments() {
        return preventDuplicatePunishments;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public String getTempbanMessage() {
        return tempbanMessage;
    }

    public String getPermbanMessage() {
        return permbanMessage;
    }
}
