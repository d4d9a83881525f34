/*
 * Appends timestamped lines to audit/audit.log in the plugin data folder, doing each write in an
 * asynchronous scheduler task.
 */
package dev.soldetix.heaveneyes.storage;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;

public class AuditLogger {
    private final HeavenEyesPlugin plugin;
    private final File auditFile;

    public AuditLogger(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
        File auditDir = new File(plugin.getDataFolder(), "audit");
        if (!auditDir.exists()) {
            auditDir.mkdirs();
        }
        this.auditFile = new File(auditDir, "audit.log");
    }

    /**
     * Dispatches a log entry asynchronously.
     * @param action The action message details.
     */
    public void logAction(String action) {
        // The timestamp is taken on the caller's thread, so it marks when the action happened, not
        // when the write ran.
        String timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now());
        String logEntry = String.format("[%s] %s%n", timestamp, action);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Locking on the logger keeps concurrent tasks from interleaving their appends. Each
            // write opens the file in append mode and closes it again.
            synchronized (this) {
                try (PrintWriter writer = new PrintWriter(new FileWriter(auditFile, true))) {
                    writer.print(logEntry);
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to write audit log: " + e.getMessage());
                }
            }
        });
    }
}
