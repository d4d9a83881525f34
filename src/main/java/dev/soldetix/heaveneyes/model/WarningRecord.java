/*
 * Holds one warning given to a player: a count, an optional check type, the time, an evidence id
 * and a reason. All fields are final. toMap writes them under hyphenated keys for storage. fromMap
 * reads those keys back, turning the stored check-type name into a CheckType through
 * CheckType.fromString.
 */
package dev.soldetix.heaveneyes.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class WarningRecord {
    private final UUID playerUuid;
    private final int count;
    private final CheckType checkType;
    private final long timestamp;
    private final String evidenceId;
    private final String reason;

    public WarningRecord(UUID playerUuid, int count, CheckType checkType, long timestamp, String evidenceId, String reason) {
        this.playerUuid = playerUuid;
        this.count = count;
        this.checkType = checkType;
        this.timestamp = timestamp;
        this.evidenceId = evidenceId;
        this.reason = reason;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public int getCount() {
        return count;
    }

    public CheckType getCheckType() {
        return checkType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getEvidenceId() {
        return evidenceId;
    }

    public String getReason() {
        return reason;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("player-uuid", playerUuid.toString());
        map.put("count", count);
        // A missing check type is stored as null rather than a name, so fromMap's null test gives
        // back a null check type.
        map.put("check-type", checkType != null ? checkType.name() : null);
        map.put("timestamp", timestamp);
        map.put("evidence-id", evidenceId);
        map.put("reason", reason);
        return map;
    }

    /**
     * player-uuid, count and timestamp must be present; count and timestamp go through Number so
     * either Integer or Long from the loader works. check-type, evidence-id and reason may be
     * absent and then come back as null.
     */
    public static WarningRecord fromMap(Map<?, ?> map) {
        UUID playerUuid = UUID.fromString((String) map.get("player-uuid"));
        int count = ((Number) map.get("count")).intValue();
        String checkTypeStr = (String) map.get("check-type");
        CheckType checkType = checkTypeStr != null ? CheckType.fromString(checkTypeStr) : null;
        long timestamp = ((Number) map.get("timestamp")).longValue();
        String evidenceId = (String) map.get("evidence-id");
        String reason = (String) map.get("reason");

        return new WarningRecord(playerUuid, count, checkType, timestamp, evidenceId, reason);
    }
}
