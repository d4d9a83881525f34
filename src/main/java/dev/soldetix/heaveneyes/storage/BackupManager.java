package dev.soldetix.heaveneyes.storage;

import dev.soldetix.heaveneyes.HeavenEyesPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupManager {
    private final HeavenEyesPlugin plugin;
    private final File backupDir;

    public BackupManager(HeavenEyesPlugin plugin) {
        this.plugin = plugin;
        this.backupDir = new File(plugin.getDataFolder(), "backups");
    }

    public void initialize() {
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
    }

    public CompletableFuture<File> createBackupAsync() {
        return CompletableFuture.supplyAsync(() -> {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // Two backups in the same second get the same name, and the second overwrites the
            // first.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String archiveName = "heaveneyes_backup_" + sdf.format(new Date()) + ".zip";
            File zipFile = new File(backupDir, archiveName);

            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                zipDirectory(plugin.getDataFolder(), plugin.getDataFolder(), zos);
                plugin.getAuditLogger().logAction("BACKUP_CREATED file=" + archiveName);
                return zipFile;
            } catch (IOException e) {
                plugin.getLogger().severe("Backup creation failed: " + e.getMessage());
                // The IOException is wrapped so the returned future completes exceptionally
                // instead of with a file.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * rootDir stays fixed through the recursion so entry names are relative to the data folder,
     * for example data/players/<uuid>/warnings.yml; sourceDir is the folder currently being
     * listed.
     */
    private void zipDirectory(File rootDir, File sourceDir, ZipOutputStream zos) throws IOException {
        File[] files = sourceDir.listFiles();
        // listFiles returns null when the path is not a readable directory, and that folder is
        // then skipped.
        if (files == null) return;

        byte[] buffer = new byte[8192];
        for (File file : files) {
            // Exclude the backup directory itself from the archive
            if (file.getAbsolutePath().startsWith(backupDir.getAbsolutePath())) {
                continue;
            }

            if (file.isDirectory()) {
                zipDirectory(rootDir, file, zos);
            } else {
                String entryPath = rootDir.toURI().relativize(file.toURI()).getPath();
                zos.putNextEntry(new ZipEntry(entryPath));

                try (FileInputStream fis = new FileInputStream(file)) {
                    int len;
                    // Copies in 8 KB chunks, reusing one buffer for every file in this folder.
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }
        }
    }
}
