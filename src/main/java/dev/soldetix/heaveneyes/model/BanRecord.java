/*
 * Holds one ban against a player, either timed or permanent, together with its later pardon, and
 * converts it to and from a flat string-keyed map for storage. The constructor always starts a
 * record as active with no unban details. After that, pardon is the only method that fills in the
 * unban fields, and fromMap overwrites them from storage when their keys are present. isExpired
 * and getRemainingMillis both read the live clock, so their answers change over time without any
 * call. toMap and fromMap use the same key names, so a map written by one can be read back by the
 * other.
 */
package dev.soldetix.heaveneyes.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Model representing a ban instance found or executed on a player.
 *
 * Supports temporary and permanent suspensions, matching source tracking,
 * and validation of active duration.
 */
public class BanRecord {
    private final String banId;
    private final UUID playerUuid;
    private String playerName;
    private final Type type;
    private String reason;
    private final Source source;
    private CheckType triggeringCheck;
    private final long createdAt;
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis. isExpired and
     * getRemainingMillis ignore it when type is PERMANENT.
     */
    private long expiresAt;
    private String actor;
    private String evidenceId;
    /**
     * Cleared by pardon or setActive. When false, the record counts as expired and has zero
     * remaining time whatever expiresAt holds.
     */
    private boolean active;

    /**
     * Zero until pardon runs, which stamps the current time here.
     */
    private long unbannedAt;
    private String unbannedBy;
    private String unbanReason;

    public enum Type {
        TEMPORARY,
        PERMANENT
    }

    public enum Source {
        MANUAL,
        AUTOMATIC
    }

    public BanRecord(String banId, UUID playerUuid, String playerName, Type type, String reason, Source source,
                     CheckType triggeringCheck, long createdAt, long expiresAt, String actor, String evidenceId) {
        this.banId = banId;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.type = type;
        this.reason = reason;
        this.source = source;
        this.triggeringCheck = triggeringCheck;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.actor = actor;
        this.evidenceId = evidenceId;
        // A new record starts active and unpardoned. fromMap relies on these defaults and replaces
        // them only for keys present in the stored map.
        this.active = true;
        this.unbannedAt = 0L;
        this.unbannedBy = null;
        this.unbanReason = null;
    }

    /**
     * Evaluates whether this ban record is expired.
     *
     * @return true if expired
     */
    public boolean isExpired() {
        // A pardoned or deactivated ban reports expired even if its end time is still in the
        // future.
        if (!active) {
            return true;
        }
        if (type == Type.PERMANENT) {
            return false;
        }
        // At exactly expiresAt the ban already counts as expired, because the comparison is >=.
        return System.currentTimeMillis() >= expiresAt;
    }

    /**
     * Calculates remaining duration in milliseconds for temporary bans.
     *
     * @return remaining duration in milliseconds
     */
    public long getRemainingMillis() {
        if (!active || type == Type.PERMANENT) {
            return 0L;
        }
        // Clamped at zero, so a temporary ban whose end time has passed returns 0 rather than a
        // negative value. For example, expiresAt 1000 ms before now gives max(0, -1000) = 0.
        return Math.max(0L, expiresAt - System.currentTimeMillis());
    }

    /**
     * Invalidates the ban record and records unbanning details.
     *
     * @param actor     name of user performing the pardon
     * @param reason    message describing the rationale for pardoning
     */
    public void pardon(String actor, String reason) {
        // expiresAt and type are left untouched, so the stored record still shows the original
        // term; only active decides that it no longer applies.
        this.active = false;
        this.unbannedAt = System.currentTimeMillis();
        this.unbannedBy = actor;
        this.unbanReason = reason;
    }

    /**
     * Converts this ban entry to a map representation for storage in YAML.
     *
     * @return Map of ban records attributes
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ban-id", banId);
        map.put("player-uuid", playerUuid.toString());
        map.put("player-name", playerName);
        map.put("type", type.name());
        map.put("reason", reason);
        map.put("source", source.name());
        // A missing triggering check is written as a null value rather than left out, so the key
        // is always present.
        map.put("triggering-check", triggeringCheck != null ? triggeringCheck.name() : null);
        map.put("created-at", createdAt);
        map.put("expires-at", expiresAt);
        map.put("actor", actor);
        map.put("evidence-id", evidenceId);
        map.put("active", active);
        map.put("unbanned-at", unbannedAt);
        map.put("unbanned-by", unbannedBy);
        map.put("unban-reason", unbanReason);
        return map;
    }

    /**
     * Creates a BanRecord instance from a Map read from storage.
     *
     * @param map source attribute map
     * @return populated BanRecord instance
     */
    public static BanRecord fromMap(Map<?, ?> map) {
        String banId = (String) map.get("ban-id");
        // UUID.fromString, Type.valueOf and Source.valueOf throw on a missing or unrecognised
        // value, so a map lacking these keys cannot be loaded.
        UUID playerUuid = UUID.fromString((String) map.get("player-uuid"));
        String playerName = (String) map.get("player-name");
        Type type = Type.valueOf((String) map.get("type"));
        String reason = (String) map.get("reason");
        Source source = Source.valueOf((String) map.get("source"));
        String checkStr = (String) map.get("triggering-check");
        // CheckType.fromString matches either the constant name or the short identifier and
        // returns null for anything else, so an unknown check name loads as null instead of
        // failing.
        CheckType checkType = checkStr != null ? CheckType.fromString(checkStr) : null;
        // Read through Number so both Integer and Long values from the loader convert. These two
        // keys must be present, or the cast result is null and longValue throws.
        long createdAt = ((Number) map.get("created-at")).longValue();
        long expiresAt = ((Number) map.get("expires-at")).longValue();
        String actor = (String) map.get("actor");
        String evidenceId = (String) map.get("evidence-id");

        BanRecord record = new BanRecord(banId, playerUuid, playerName, type, reason, source, checkType, createdAt, expiresAt, actor, evidenceId);
        // Maps without these keys keep the constructor defaults: active true, unbannedAt 0, and no
        // unbanner or reason.
        if (map.containsKey("active")) {
            record.active = (Boolean) map.get("active");
        }
        // A null unbanned-at is skipped, leaving 0. unbanned-by and unban-reason may legitimately
        // be null, so only their presence is checked.
        if (map.containsKey("unbanned-at") && map.get("unbanned-at") != null) {
            record.unbannedAt = ((Number) map.get("unbanned-at")).longValue();
        }
        if (map.containsKey("unbanned-by")) {
            record.unbannedBy = (String) map.get("unbanned-by");
        }
        if (map.containsKey("unban-reason")) {
            record.unbanReason = (String) map.get("unban-reason");
        }
        return record;
    }

    public String getBanId() {
        return banId;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public Type getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Source getSource() {
        return source;
    }

    public CheckType getTriggeringCheck() {
        return triggeringCheck;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getActor() {
        return actor;
    }

    public String getEvidenceId() {
        return evidenceId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getUnbannedAt() {
        return unbannedAt;
    }

    public String getUnbannedBy() {
        return unbannedBy;
    }

    public String getUnbanReason() {
        return unbanReason;
    }
}
