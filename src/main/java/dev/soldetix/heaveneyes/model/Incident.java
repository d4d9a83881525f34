/*
 * Records one detection: the player, the check, its violation level and confidence, where and when
 * it happened, an explanation with diagnostic values, and any action and ban id that followed.
 * Every field is set once in the constructor and only read afterwards. toMap and fromMap convert
 * an incident to and from a flat map with matching keys for storage. The diagnostic map is the one
 * part that can change: the constructor, its getter and toMap all hand on the same instance rather
 * than a copy.
 */
package dev.soldetix.heaveneyes.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Model representing a recorded security incident or check violation.
 *
 * Holds diagnostic data, location details, and details about automated policy responses.
 */
public class Incident {
    private final String incidentId;
    private final UUID playerUuid;
    private final String playerName;
    private final String checkName;
    private final int violationLevel;
    private final double confidence;
    private final long timestamp;
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final String explanation;
    /**
     * Free-form key/value details; never null after construction.
     */
    private final Map<String, Object> diagnosticData;
    private final String actionTriggered;
    /**
     * Written under the key "ban-id", the same key BanRecord uses for its own id. It may be null
     * and is then stored as a null value.
     */
    private final String banId;

    public Incident(String incidentId, UUID playerUuid, String playerName, String checkName,
                    int violationLevel, double confidence, long timestamp, String world, double x, double y, double z,
                    String explanation, Map<String, Object> diagnosticData, String actionTriggered, String banId) {
        this.incidentId = incidentId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.checkName = checkName;
        this.violationLevel = violationLevel;
        this.confidence = confidence;
        this.timestamp = timestamp;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.explanation = explanation;
        // A null map is replaced by an empty LinkedHashMap, so getDiagnosticData never returns
        // null and later entries keep their insertion order.
        this.diagnosticData = diagnosticData != null ? diagnosticData : new LinkedHashMap<>();
        this.actionTriggered = actionTriggered;
        this.banId = banId;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getCheckName() {
        return checkName;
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

    public Map<String, Object> getDiagnosticData() {
        // Returns the internal map itself, so entries a caller adds or removes show up in this
        // incident and in its later toMap output.
        return diagnosticData;
    }

    public String getActionTriggered() {
        return actionTriggered;
    }

    public String getBanId() {
        return banId;
    }

    /**
     * Converts this incident to a map representation for storage in YAML.
     *
     * @return Map of incident attributes
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("incident-id", incidentId);
        // Stored as text and parsed back with UUID.fromString in fromMap.
        map.put("player-uuid", playerUuid.toString());
        map.put("player-name", playerName);
        map.put("check-name", checkName);
        map.put("violation-level", violationLevel);
        map.put("confidence", confidence);
        map.put("timestamp", timestamp);
        map.put("world", world);
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        map.put("explanation", explanation);
        // The nested map is put in as the same instance, not flattened or copied.
        map.put("diagnostic-data", diagnosticData);
        map.put("action-triggered", actionTriggered);
        map.put("ban-id", banId);
        return map;
    }

    /**
     * Creates an Incident instance from a Map read from storage.
     *
     * @param map source attribute map
     * @return populated Incident instance
     */
    @SuppressWarnings("unchecked")
    public static Incident fromMap(Map<?, ?> map) {
        String incidentId = (String) map.get("incident-id");
        UUID playerUuid = UUID.fromString((String) map.get("player-uuid"));
        String playerName = (String) map.get("player-name");
        String checkName = (String) map.get("check-name");
        // Numeric fields are read through Number so that whichever numeric type the loader
        // produces still converts. A missing numeric key makes the cast yield null, and the
        // conversion call then throws.
        int violationLevel = ((Number) map.get("violation-level")).intValue();
        double confidence = ((Number) map.get("confidence")).doubleValue();
        long timestamp = ((Number) map.get("timestamp")).longValue();
        String world = (String) map.get("world");
        double x = ((Number) map.get("x")).doubleValue();
        double y = ((Number) map.get("y")).doubleValue();
        double z = ((Number) map.get("z")).doubleValue();
        String explanation = (String) map.get("explanation");
        // The generic cast is not checked at run time. A missing key gives null, which the
        // constructor turns into an empty map.
        Map<String, Object> diagnosticData = (Map<String, Object>) map.get("diagnostic-data");
        String actionTriggered = (String) map.get("action-triggered");
        String banId = (String) map.get("ban-id");
        // String fields such as world, explanation, action-triggered and ban-id are passed on as
        // they are, including null when a key is absent.
        return new Incident(incidentId, playerUuid, playerName, checkName, violationLevel, confidence, timestamp, world, x, y, z, explanation, diagnosticData, actionTriggered, banId);
    }
}
