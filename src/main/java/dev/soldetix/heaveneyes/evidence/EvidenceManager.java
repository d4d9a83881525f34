package dev.soldetix.heaveneyes.evidence;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;
import dev.soldetix.heaveneyes.model.Incident;
import dev.soldetix.heaveneyes.model.Violation;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages evidence storage and retrieval for incidents.
 * Evidence is stored on disk asynchronously to avoid blocking the main thread.
 */
public class EvidenceManager {

    private final HeavenEyesPlugin plugin;
    private final File incidentsFolder;
    private final Map<String, Incident> incidentCache = new ConcurrentHashMap<>();
    /**
     * Holds incident IDs in save order so the oldest saved one can be evicted first.
     */
    private final Queue<String> incidentOrder = new ConcurrentLinkedQueue<>();
    private final int maxCacheSize;

    /**
     * This 32-character alphabet leaves out I, O, 0 and 1 to avoid misreading. Six characters give
     * 32^6 = 1,073,741,824 possible IDs.
     */
    private static final String ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    public EvidenceManager(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
        this.incidentsFolder = new File(plugin.getDataFolder(), "evidence/incidents");
        // The cache limit is read once, so a config change takes effect only when a new manager is
        // built.
        this.maxCacheSize = plugin.getPluginConfig().getMaxInMemoryIncidents();
    }

    /**
     * Initialize the evidence manager, ensuring the folder structure exists.
     */
    public void initialize() {
        // mkdirs also creates the parent "evidence" folder. Its result is not checked.
        if (!incidentsFolder.exists()) {
            incidentsFolder.mkdirs();
        }
    }

    /**
     * Generate a short, human-friendly, random incident ID that no cached or saved incident holds.
     */
    public String generateIncidentId() {
        String id;
        do {
            StringBuilder sb = new StringBuilder("INC-");
            for (int i = 0; i < 6; i++) {
                sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            }
            id = sb.toString();
        } while (incidentCache.containsKey(id) || new File(incidentsFolder, id + ".yml").exists());
        return id;
    }

    /**
     * Save an incident asynchronously to disk and cache in memory.
     */
    public String saveIncident(Violation violation, String actionTriggered, String linkedBanId) {
        // The ID is returned before the async write finishes. Until then, the incident can be
        // found only through the cache.
        String incidentId = generateIncidentId();

        Incident incident = new Incident(
                incidentId,
                violation.getPlayerUuid(),
                violation.getPlayerName(),
                violation.getCheckType().getIdentifier(),
                violation.getViolationLevel(),
                violation.getConfidence(),
                violation.getTimestamp(),
                violation.getWorld(),
                violation.getX(),
                violation.getY(),
                violation.getZ(),
                violation.getExplanation(),
                violation.getDiagnosticData(),
                actionTriggered,
                linkedBanId
        );

        // Add to in-memory cache and track order
        incidentCache.put(incidentId, incident);
        incidentOrder.offer(incidentId);

        // Evict oldest if cache exceeded
        if (incidentCache.size() > maxCacheSize) {
            String oldest = incidentOrder.poll();
            if (oldest != null) {
                incidentCache.remove(oldest);
            }
        }

        // Save asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            File file = new File(incidentsFolder, incidentId + ".yml");
            YamlConfiguration config = new YamlConfiguration();
            for (Map.Entry<String, Object> entry : incident.toMap().entrySet()) {
                config.set(entry.getKey(), entry.getValue());
            }
            try {
                config.save(file);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save incident " + incidentId + ": " + e.getMessage());
            }

            // Update player profile with evidence ID
            plugin.getPlayerDataManager().recordPlayerEvidence(
                    violation.getPlayerUuid(), incidentId, incident.getCheckName()
            );
        });

        return incidentId;
    }

    /**
     * Retrieve an incident by ID from memory or load from disk.
     */
    public Incident getIncident(String incidentId) {
        // Check in-memory cache
        Incident cached = incidentCache.get(incidentId);
        // Cached IDs are returned before the path check. Only generated or already-validated IDs
        // enter the cache.
        if (cached != null) return cached;

        // Reject IDs that could escape the incidents folder
        if (incidentId.contains("/") || incidentId.contains("\\") || incidentId.contains("..")) return null;

        // Load from disk
        File file = new File(incidentsFolder, incidentId + ".yml");
        if (!file.exists()) return null;

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            Incident incident = Incident.fromMap(config.getValues(false));
            // Disk-loaded incidents are tracked and evicted like saved ones.
            incidentCache.put(incidentId, incident);
            incidentOrder.offer(incidentId);
            if (incidentCache.size() > maxCacheSize) {
                String oldest = incidentOrder.poll();
                if (oldest != null) {
                    incidentCache.remove(oldest);
                }
            }
            return incident;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load incident " + incidentId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Get the number of cached incidents.
     */
    public int getCachedIncidentsCount() {
        return incidentCache.size();
    }
}
