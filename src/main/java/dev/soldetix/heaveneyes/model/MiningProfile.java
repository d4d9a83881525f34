/*
 * Keeps running per-player totals of mined base blocks (stone and deepslate) and of several ores,
 * plus a count of flagged veins and the time of the last mining event. Ore-to-base-block ratios
 * are derived on demand. Callers raise the counters through the add and increment methods, and
 * nothing here resets them. toMap and fromMap turn a profile into a flat map with matching keys
 * and back, and fromMap falls back to the constructor's starting values for any key that is
 * missing.
 */
package dev.soldetix.heaveneyes.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Model holding cumulative block mining statistics for detecting abnormal ore routing.
 */
public class MiningProfile {
    private final UUID uuid;
    private long stoneMined;
    private long deepslateMined;
    private long diamondOreMined;
    private long ancientDebrisMined;
    private long goldOreMined;
    private long ironOreMined;
    private long emeraldOreMined;
    private int suspiciousVeinDiscoveries;
    /**
     * Epoch milliseconds. It starts at construction time, not zero, and changes only through
     * setLastMinedTimestamp or fromMap.
     */
    private long lastMinedTimestamp;

    public MiningProfile(UUID uuid) {
        this.uuid = uuid;
        this.stoneMined = 0L;
        this.deepslateMined = 0L;
        this.diamondOreMined = 0L;
        this.ancientDebrisMined = 0L;
        this.goldOreMined = 0L;
        this.ironOreMined = 0L;
        this.emeraldOreMined = 0L;
        this.suspiciousVeinDiscoveries = 0;
        // A brand-new profile therefore looks as if it last mined at the moment it was created.
        this.lastMinedTimestamp = System.currentTimeMillis();
    }

    public UUID getUuid() {
        return uuid;
    }

    public long getStoneMined() {
        return stoneMined;
    }

    /**
     * The amount is not checked; each counter is a plain sum of whatever callers pass in.
     */
    public void addStone(long amount) {
        this.stoneMined += amount;
    }

    public long getDeepslateMined() {
        return deepslateMined;
    }

    public void addDeepslate(long amount) {
        this.deepslateMined += amount;
    }

    public long getDiamondOreMined() {
        return diamondOreMined;
    }

    public void addDiamond(long amount) {
        this.diamondOreMined += amount;
    }

    public long getAncientDebrisMined() {
        return ancientDebrisMined;
    }

    public void addAncientDebris(long amount) {
        this.ancientDebrisMined += amount;
    }

    public long getGoldOreMined() {
        return goldOreMined;
    }

    public void addGold(long amount) {
        this.goldOreMined += amount;
    }

    public long getIronOreMined() {
        return ironOreMined;
    }

    public void addIron(long amount) {
        this.ironOreMined += amount;
    }

    public long getEmeraldOreMined() {
        return emeraldOreMined;
    }

    public void addEmerald(long amount) {
        this.emeraldOreMined += amount;
    }

    public int getSuspiciousVeinDiscoveries() {
        return suspiciousVeinDiscoveries;
    }

    public void incrementSuspiciousVeins() {
        this.suspiciousVeinDiscoveries++;
    }

    public long getLastMinedTimestamp() {
        return lastMinedTimestamp;
    }

    public void setLastMinedTimestamp(long timestamp) {
        this.lastMinedTimestamp = timestamp;
    }

    /**
     * This is the denominator for both ratios. Only stone and deepslate count, not the ores
     * themselves.
     */
    public long getTotalBaseBlocks() {
        return stoneMined + deepslateMined;
    }

    public double getDiamondRatio() {
        long totalBase = getTotalBaseBlocks();
        // With no base blocks mined the ratio is 0.0 instead of a division by zero. For example, 3
        // diamond ore over 1200 stone and 300 deepslate gives 3 / 1500 = 0.002.
        if (totalBase == 0) return 0.0;
        return (double) diamondOreMined / totalBase;
    }

    public double getAncientDebrisRatio() {
        long totalBase = getTotalBaseBlocks();
        if (totalBase == 0) return 0.0;
        // Same scheme as the diamond ratio. For example, 2 ancient debris over 1000 base blocks
        // gives 0.002, and zero base blocks gives 0.0.
        return (double) ancientDebrisMined / totalBase;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("uuid", uuid.toString());
        map.put("stone-mined", stoneMined);
        map.put("deepslate-mined", deepslateMined);
        map.put("diamond-ore-mined", diamondOreMined);
        map.put("ancient-debris-mined", ancientDebrisMined);
        map.put("gold-ore-mined", goldOreMined);
        map.put("iron-ore-mined", ironOreMined);
        map.put("emerald-ore-mined", emeraldOreMined);
        // Stored under a shorter key than the field name; fromMap reads the same
        // "suspicious-veins" key.
        map.put("suspicious-veins", suspiciousVeinDiscoveries);
        map.put("last-mined", lastMinedTimestamp);
        return map;
    }

    public static MiningProfile fromMap(Map<?, ?> map) {
        // The uuid key is required; a missing or malformed value makes UUID.fromString throw.
        UUID uuid = UUID.fromString((String) map.get("uuid"));
        // Starting from a fresh profile means missing counter keys stay at zero. A missing
        // last-mined key, however, leaves the load time in place rather than a stored time.
        MiningProfile profile = new MiningProfile(uuid);
        if (map.containsKey("stone-mined")) profile.stoneMined = ((Number) map.get("stone-mined")).longValue();
        if (map.containsKey("deepslate-mined")) profile.deepslateMined = ((Number) map.get("deepslate-mined")).longValue();
        if (map.containsKey("diamond-ore-mined")) profile.diamondOreMined = ((Number) map.get("diamond-ore-mined")).longValue();
        if (map.containsKey("ancient-debris-mined")) profile.ancientDebrisMined = ((Number) map.get("ancient-debris-mined")).longValue();
        if (map.containsKey("gold-ore-mined")) profile.goldOreMined = ((Number) map.get("gold-ore-mined")).longValue();
        if (map.containsKey("iron-ore-mined")) profile.ironOreMined = ((Number) map.get("iron-ore-mined")).longValue();
        if (map.containsKey("emerald-ore-mined")) profile.emeraldOreMined = ((Number) map.get("emerald-ore-mined")).longValue();
        // Read through Number, so it converts whether the loader produced an Integer or a Long.
        if (map.containsKey("suspicious-veins")) profile.suspiciousVeinDiscoveries = ((Number) map.get("suspicious-veins")).intValue();
        if (map.containsKey("last-mined")) profile.lastMinedTimestamp = ((Number) map.get("last-mined")).longValue();
        return profile;
    }
}
