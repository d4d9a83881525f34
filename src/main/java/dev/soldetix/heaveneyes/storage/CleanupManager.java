/*
 * Counts, and optionally deletes, evidence files older than the configured retention period.
 * evaluateCleanup scans two places: every file directly in evidence/incidents, and each
 * violations.yml one level down in data/players. A file's age is judged by its last-modified time.
 * The same pass serves as either a dry run or a real deletion, and the returned CleanupReport
 * holds the counts and byte totals for each area.
 */
package dev.soldetix.heaveneyes.storage;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;

import java.io.File;

public class CleanupManager {
    private final HeavenEyesPlugin plugin;

    public CleanupManager(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Immutable totals for one scan; the getters add the two areas together.
     */
    public static class CleanupReport {
        public final int incidentsCount;
        public final long incidentsBytes;
        public final int playerRecordsCount;
        public final long playerRecordsBytes;

        public CleanupReport(int incidentsCount, long incidentsBytes, int playerRecordsCount, long playerRecordsBytes) {
            this.incidentsCount = incidentsCount;
            this.incidentsBytes = incidentsBytes;
            this.playerRecordsCount = playerRecordsCount;
            this.playerRecordsBytes = playerRecordsBytes;
        }

        public int getTotalFiles() {
            return incidentsCount + playerRecordsCount;
        }

        public long getTotalBytes() {
            return incidentsBytes + playerRecordsBytes;
        }
    }

    /**
     * Scan storage and delete evidence records older than configured retention days.
     * @param deleteFiles If true, executes deletion. If false, performs dry-run.
     * @return The cleanup report metrics.
     */
    public CleanupReport evaluateCleanup(boolean deleteFiles) {
        long retentionDays = plugin.getPluginConfig().getRetentionDays();
        // Example: a retention of 30 days gives 30 × 86400000 = 2592000000 ms before now, and any
        // file modified earlier qualifies. The 24L literal makes the product a long, so large day
        // counts do not overflow int.
        long cutoffMillis = System.currentTimeMillis() - (retentionDays * 24L * 60L * 60L * 1000L);

        int incCount = 0;
        long incBytes = 0;
        File incDir = new File(plugin.getDataFolder(), "evidence/incidents");
        if (incDir.exists() && incDir.isDirectory()) {
            File[] files = incDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only regular files directly in the folder count; subfolders are not entered.
                    if (file.isFile() && file.lastModified() < cutoffMillis) {
                        incCount++;
                        // The size is read before the delete call, while the file still exists.
                        incBytes += file.length();
                        if (deleteFiles) {
                            file.delete();
                        }
                    }
                }
            }
        }

        int playerRecCount = 0;
        long playerRecBytes = 0;
        File playersDir = new File(plugin.getDataFolder(), "data/players");
        if (playersDir.exists() && playersDir.isDirectory()) {
            File[] pDirs = playersDir.listFiles();
            if (pDirs != null) {
                for (File pDir : pDirs) {
                    if (pDir.isDirectory()) {
                        File[] pFiles = pDir.listFiles();
                        if (pFiles != null) {
                            for (File pFile : pFiles) {
                                // Violation logs exceeding retention
                                if (pFile.isFile() && pFile.getName().equals("violations.yml") &&
                                        pFile.lastModified() < cutoffMillis) {
                                    // Only violations.yml is considered. Other files in the player
                                    // folder, such as warnings.yml, are left alone whatever their
                                    // age.
                                    playerRecCount++;
                                    playerRecBytes += pFile.length();
                                    if (deleteFiles) {
                                        pFile.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only a real run writes an audit entry; a dry run just returns the report.
        if (deleteFiles) {
            plugin.getAuditLogger().logAction(String.format("CLEANUP_EXECUTED filesDeleted=%d bytesReclaimed=%d retentionDays=%d",
                    (incCount + playerRecCount), (incBytes + playerRecBytes), retentionDays));
        }

        return new CleanupReport(incCount, incBytes, playerRecCount, playerRecBytes);
    }
}
