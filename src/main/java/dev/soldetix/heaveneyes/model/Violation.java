/*
 * Holds one detection by a check: the player, the check type, the level and confidence, the time,
 * the world and coordinates, a readable explanation and extra diagnostic key-value pairs. Every
 * field is final and is set once in the constructor. After construction the values are only read
 * through getters.
 */
package dev.soldetix.heaveneyes.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Violation {
    private final UUID playerUuid;
    private final String playerName;
    private final CheckType checkType;
    private final int violationLevel;
    private final double confidence;
    private final long timestamp;
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final String explanation;
    /**
     * Never null: the constructor stores either a copy of the caller's map or an empty map.
     */
    private final Map<String, Object> diagnosticData;

    public Violation(UUID playerUuid, String playerName, CheckType checkType, int violationLevel,
                     double confidence, long timestamp, String world, double x, double y, double z,
                     String explanation, Map<String, Object> diagnosticData) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.checkType = checkType;
        this.violationLevel = violationLevel;
        this.confidence = confidence;
        this.timestamp = timestamp;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.explanation = explanation;
        // Copying into a new LinkedHashMap keeps the caller's entry order, and later changes to
        // the caller's map do not reach this violation. A null argument becomes
        // Collections.emptyMap(), so readers need no null check.
        this.diagnosticData = diagnosticData != null ? new LinkedHashMap<>(diagnosticData) : Collections.emptyMap();
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public CheckType getCheckType() {
        return checkType;
    }

    public int getViolationLevel() {
        return violationLevel;
    }

    public double getConfidence() {
        return confidence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public String getExplanation() {
        return explanation;
    }

    /**
     * Returns the stored map itself. When the constructor received a map, changes made through
     * this reference alter this violation's data. When it received null, the map is the immutable
     * empty map.
     */
    public Map<String, Object> getDiagnosticData() {
        return diagnosticData;
    }
}
