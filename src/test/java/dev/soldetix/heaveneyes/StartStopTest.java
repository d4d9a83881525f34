/*
 * Checks the first start, a clean stop and a restart in one folder. The first start must print the
 * banner, write the five default files and register every check. The test then edits those files,
 * bans a player and stops, checks the saved ban and profile, and restarts to see that the edited
 * settings are the ones read back.
 */
package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {
    @TempDir
    File dir;

    @Test
    void startWritesDefaultsOnceRegistersEverythingAndStopSavesBansAndPlayers() throws Exception {
        try (StandInRun run = new StandInRun(dir)) {
            // Right after construction, output() holds only what was printed during startup.
            String banner = String.join("\n", run.output());
            assertTrue(banner.contains("Heaven Eyes Anti-Cheat v1.0.0 Enabled"), banner);
            assertTrue(banner.contains("Enabled Checks: 14/14"), banner);
            assertTrue(banner.contains("LuckPerms Integration: Connected"), banner);
            for (String name : new String[] {"config.yml", "checks.yml", "punishments.yml", "messages.yml", "staff.yml"}) {
                assertTrue(run.data(name).isFile(), name);
            }
            assertTrue(run.text("he version").contains("version 1.0.0 by HollowLark"));

            // An admin's edits survive the restart, and the settings are read from them.
            run.set("checks.yml", "checks.movement.enabled", false);
            run.set("checks.yml", "checks.combat.reach.enabled", false);
            run.set("messages.yml", "messages.unknown-command", "&cNo such thing");
            // "stop" is what writes the active ban and Steve's profile to disk.
            run.run("join Steve", "he ban Steve testing", "stop");
            assertTrue(Files.readString(run.data("bans/active.yml").toPath()).contains("reason: testing"));
            // The profile folder is named by the offline-mode UUID from standinUuid.
            File profile = run.data("data/players/" + standinUuid("Steve") + "/profile.yml");
            assertTrue(Files.readString(profile.toPath()).contains("total-bans: 1"));

            run.restart();
            assertTrue(String.join("\n", run.output()).contains("Enabled Checks: 7/14"));
            // An unknown subcommand prints the edited message with its &c colour code removed.
            assertEquals("[console] No such thing", run.text("he nothing").strip());
            assertTrue(run.text("he checks").contains("Reach (Combat) [DISABLED]"));
        }
    }

    static String standinUuid(String name) {
        // A name-based (type 3) UUID of "OfflinePlayer:" plus the name, the scheme Bukkit servers
        // use for players in offline mode.
        return java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }
}
