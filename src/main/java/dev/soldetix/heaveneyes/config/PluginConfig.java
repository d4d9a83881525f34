/*
 * Holds general plugin settings, which load reads from the settings and exemptions sections of a
 * FileConfiguration and exposes through plain getters. Each key falls back to a fixed literal, so
 * a key removed between reloads reverts to the built-in value instead of keeping the previous one.
 */
package dev.soldetix.heaveneyes.config;

import dev.soldetix.heaveneyes.util.DurationParser;

import org.bukkit.configuration.file.FileConfiguration;

public class PluginConfig {

    private boolean debug = false;
    private boolean alertsEnabled = true;
    /**
     * Default 3000 ms, which matches the 3s fallback text parsed in load.
     */
    private long alertCooldownMillis = 3000;
    private boolean publicStatus = true;
    private int tickInterval = 20;
    private long retentionDays = 30;
    private int maxInMemoryIncidents = 500;
    private boolean exemptCreative = true;
    private boolean exemptSpectator = true;

    public void load(FileConfiguration config) {
        debug = config.getBoolean("settings.debug", false);
        alertsEnabled = config.getBoolean("settings.alerts-enabled", true);
        // The cooldown is read as text and converted by DurationParser. Any exception during
        // parsing sets 3000 ms, the same value as the 3s default.
        String cooldownStr = config.getString("settings.alert-cooldown", "3s");
        try {
            alertCooldownMillis = DurationParser.parseMillis(cooldownStr);
        } catch (Exception e) {
            alertCooldownMillis = 3000;
        }
        publicStatus = config.getBoolean("settings.public-status", true);
        tickInterval = config.getInt("settings.tick-interval", 20);
        retentionDays = config.getLong("settings.retention-days", 30);
        // This key is nested under settings.evidence, unlike the other settings keys.
        maxInMemoryIncidents = config.getInt("settings.evidence.max-in-memory-incidents", 500);
        
        // The exemption flags come from a separate exemptions section.
        exemptCreative = config.getBoolean("exemptions.exempt-creative", true);
        exemptSpectator = config.getBoolean("exemptions.exempt-spectator", true);
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isAlertsEnabled() {
        return alertsEnabled;
    }

    public long getAlertCooldownMillis() {
        return alertCooldownMillis;
    }

    public boolean isPublicStatus() {
        return publicStatus;
    }

    public int getTickInterval() {
        return tickInterval;
    }

    public long getRetentionDays() {
        return retentionDays;
    }

    public int getMaxInMemoryIncidents() {
        return maxInMemoryIncidents;
    }

    public boolean isExemptCreative() {
        return exemptCreative;
    }

    public boolean isExemptSpectator() {
        return exemptSpectator;
    }
}
