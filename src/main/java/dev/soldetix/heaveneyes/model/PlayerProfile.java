/*
 * Holds one player's identity, first and last seen times, exempt flag and running counts of
 * violations, warnings and bans. toMap turns the profile into a flat map under hyphenated keys,
 * writing the UUID as a string and the other fields as raw values. fromMap reads the same keys
 * back into a profile. Outside fromMap, the counters only change through the increment methods,
 * one step at a time; fromMap restores them by assigning the fields directly.
 */
package dev.soldetix.heaveneyes.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerProfile {
    private final UUID uuid;
    private String lastKnownName;
    private long firstSeen;
    private long lastSeen;
    private boolean exempt;
    private int totalViolations;
    private int totalWarnings;
    private int totalBans;

    /**
     * Both timestamps start at the same current wall-clock millisecond, the counters start at zero
     * and exempt starts false. fromMap builds a profile with this constructor and then overwrites
     * any field whose key the stored map holds.
     */
    public PlayerProfile(UUID uuid, String lastKnownName) {
        this.uuid = uuid;
        this.lastKnownName = lastKnownName;
        long now = System.currentTimeMillis();
        this.firstSeen = now;
        this.lastSeen = now;
        this.exempt = false;
        this.totalViolations = 0;
        this.totalWarnings = 0;
        this.totalBans = 0;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getLastKnownName() {
        return lastKnownName;
    }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName;
    }

    public long getFirstSeen() {
        return firstSeen;
    }

    public void setFirstSeen(long firstSeen) {
        this.firstSeen = firstSeen;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public boolean isExempt() {
        return exempt;
    }

    public void setExempt(boolean exempt) {
        this.exempt = exempt;
    }

    public int getTotalViolations() {
        return totalViolations;
    }

    public void incrementViolations() {
        this.totalViolations++;
    }

    public int getTotalWarnings() {
        return totalWarnings;
    }

    public void incrementWarnings() {
        this.totalWarnings++;
    }

    public int getTotalBans() {
        return totalBans;
    }

    public void incrementBans() {
        this.totalBans++;
    }

    /**
     * LinkedHashMap keeps the keys in the order they are put here. Every key must match the one
     * fromMap reads, or that value is lost on the next load.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("uuid", uuid.toString());
        map.put("last-known-name", lastKnownName);
        map.put("first-seen", firstSeen);
        map.put("last-seen", lastSeen);
        map.put("exempt", exempt);
        map.put("total-violations", totalViolations);
        map.put("total-warnings", totalWarnings);
        map.put("total-bans", totalBans);
        return map;
    }

    /**
     * The uuid key must hold a valid UUID string or this throws. Any other key may be absent, and
     * the field then keeps the constructor default, so a map without first-seen yields the load
     * time as first seen. Numbers are read through Number because the loader may return Integer or
     * Long. For example, an Integer 5 under first-seen becomes 5L via longValue.
     */
    public static PlayerProfile fromMap(Map<?, ?> map) {
        UUID uuid = UUID.fromString((String) map.get("uuid"));
        String name = (String) map.get("last-known-name");
        PlayerProfile profile = new PlayerProfile(uuid, name);

        if (map.containsKey("first-seen"))
            profile.setFirstSeen(((Number) map.get("first-seen")).longValue());
        if (map.containsKey("last-seen"))
            profile.setLastSeen(((Number) map.get("last-seen")).longValue());
        if (map.containsKey("exempt"))
            profile.setExempt((Boolean) map.get("exempt"));
        // The counters have no setters, so the stored totals are written straight into the fields.
        if (map.containsKey("total-violations"))
            profile.totalViolations = ((Number) map.get("total-violations")).intValue();
        if (map.containsKey("total-warnings"))
            profile.totalWarnings = ((Number) map.get("total-warnings")).intValue();
        if (map.containsKey("total-bans"))
            profile.totalBans = ((Number) map.get("total-bans")).intValue();

        return profile;
    }
}
