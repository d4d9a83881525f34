package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /he from the console and from players, with its permissions, usage errors and tab completion. */
class CommandTest {
    @TempDir
    File dir;
    StandInRun run;

    @BeforeEach
    void start() {
        run = new StandInRun(dir);
        run.run("join Staff op", "join Steve");
    }

    @AfterEach
    void stop() {
        run.close();
    }

    @Test
    void playersWithoutStaffNodesGetOnlyThePublicSubcommands() {
        String[] staffOnly = {"reload", "checks", "check Speed off", "alerts", "inspect Staff", "violations Staff", "evidence Staff",
            "history Staff", "punishments Staff", "mining Staff", "baninfo Staff", "kick Staff x", "ban Staff x", "tempban Staff 1h x",
            "unban Staff x", "pardon HE-AAAAAA x", "exempt Staff", "unexempt Staff", "staff list", "perm list Staff", "backup",
            "export Staff", "cleanup preview"};
        for (String sub : staffOnly) {
            assertEquals("[to Steve] You do not have permission to execute this command.", run.text("as Steve he " + sub), sub);
        }
        String help = run.text("as Steve he");
        assertTrue(help.contains("/he report <player> <reason>") && !help.contains("/he ban"), help);
        assertTrue(run.text("as Steve he version").contains("Running Heaven Eyes version 1.0.0 by HollowLark."));
        assertTrue(run.text("as Steve he status").contains("Active Checks: 14/14"));
        assertTrue(run.text("as Staff he help").contains("/he ban <player> <reason>"));
    }

    @Test
    void usageUnknownPlayerAndUnknownSubcommandReplies() {
        String[] usage = {"report", "report Steve", "check Speed", "inspect", "violations", "evidence", "history", "mining", "baninfo",
            "kick Steve", "ban Steve", "tempban Steve 1h", "unban Steve", "pardon HE-AAAAAA", "exempt", "unexempt", "staff",
            "staff add", "perm", "perm check Steve", "export", "cleanup", "cleanup later"};
        for (String sub : usage) assertTrue(run.text("he " + sub).startsWith("[console] Usage: /he "), sub);
        String[] unknownPlayer = {"inspect Nobody", "violations Nobody", "evidence Nobody", "history Nobody", "mining Nobody",
            "ban Nobody x", "tempban Nobody 1h x", "unban Nobody x", "exempt Nobody", "unexempt Nobody", "staff add Nobody",
            "perm list Nobody", "export Nobody"};
        for (String sub : unknownPlayer) assertEquals("[console] Player Nobody was not found.", run.text("he " + sub), sub);
        assertTrue(run.text("he report Nobody x").contains("must be online"));
        assertTrue(run.text("he kick Nobody x").contains("Player Nobody is not online."));
        assertTrue(run.text("he baninfo Nobody").contains("No active or historical ban found for Nobody."));
        assertTrue(run.text("he tempban Steve 1x x").contains("Invalid duration format: 1x."));
        assertEquals("[console] Unknown Heaven Eyes command. Type /he help for available commands.", run.text("he dance"));
    }

    @Test
    void reportReloadChecksAndAlerts() {
        assertTrue(run.text("he report Steve fly hacks").contains("[to Staff] [HE-REPORT] CONSOLE reported Steve: fly hacks"));
        assertTrue(run.text("he reload").contains("configuration and checks reloaded successfully in"));
        assertEquals(14, run.run("he checks").stream().filter(l -> l.contains("- Action: ")).count());

        assertTrue(run.text("he check speed off").contains("Check Speed is now disabled."));
        run.run("move Steve 0.5 64 1.5");
        assertTrue(run.text("he violations Steve").contains("No active violation levels"));
        assertTrue(run.text("he check Nope on").contains("Check Nope was not found."));
        assertTrue(run.text("he check Speed on").contains("Check Speed is now enabled."));

        assertTrue(run.text("he alerts").contains("This command can only be used by players."));
        assertTrue(run.text("as Staff he alerts off").contains("alerts are now disabled"));
        run.run("move Steve 0.5 64 2.5");
        assertTrue(run.text("he violations Steve").contains("Speed: VL 1"));
        assertTrue(run.text("as Staff he alerts").contains("alerts are now enabled"));
        assertFalse(String.join("\n", run.output()).contains("failed Speed"));
    }

    @Test
    void kickBanTempbanUnbanPardonAndBanInfo() {
        assertTrue(run.text("he kick Steve bye now").contains("[console] Player Steve was kicked for 'bye now'."));
        run.await("[kick Steve]");
        run.run("join Steve");
        String ban = run.text("he ban Steve x-ray");
        String banId = ban.replaceAll("(?s).*Ban ID (HE-[A-Z0-9]{6}).*", "$1");
        String info = run.text("he baninfo Steve");
        assertTrue(info.contains("Type: PERMANENT | Source: MANUAL") && info.contains("Reason: x-ray") && !info.contains("Remaining"), info);
        assertTrue(run.text("he history Steve").contains("[ACTIVE] " + banId + " (PERMANENT) - 'x-ray'"));
        assertEquals(run.text("he history Steve"), run.text("he punishments Steve"));

        assertTrue(run.text("he unban Steve sorry").contains("Player Steve was successfully unbanned."));
        assertTrue(run.text("he unban Steve again").contains("Player Steve does not have an active ban."));
        assertTrue(run.text("he baninfo Steve").contains("No active or historical ban found for Steve."));
        assertTrue(run.text("he baninfo " + banId).contains("Pardoned By: CONSOLE (Reason: sorry)"));
        assertTrue(run.text("he pardon " + banId + " twice").contains("No active ban found with ID " + banId + "."));

        String temp = run.text("he tempban Steve 2h fly");
        assertTrue(temp.contains("temporarily banned for 2h"), temp);
        assertTrue(run.text("he baninfo Steve").contains("Remaining: 1h 59m"));
    }

    @Test
    void exemptAndStaffList() {
        assertTrue(run.text("he staff list").contains("No staff members recorded in staff.yml."));
        assertTrue(run.text("he staff add Steve").contains("Added Steve to Heaven Eyes staff alerts list."));
        assertTrue(run.text("he staff add steve").contains("is already on the staff list."));
        assertTrue(run.text("he staff list").contains("- Steve (Alerts: ON)"));
        assertTrue(run.text("he staff remove Steve").contains("Removed Steve from"));
        assertTrue(run.text("he staff remove Steve").contains("Steve is not on the staff list."));

        assertTrue(run.text("he exempt Steve").contains("Player Steve is now exempt from anti-cheat checks."));
        assertTrue(run.text("he inspect Steve").contains("Exempt: Yes"));
        assertTrue(run.text("he unexempt Steve").contains("is no longer exempt"));
        assertTrue(run.text("he inspect Steve").contains("Exempt: No"));
    }

    @Test
    void backupAndCleanup() throws Exception {
        File old = run.data("evidence/incidents/INC-OLDOLD.yml");
        File fresh = run.data("evidence/incidents/INC-NEWNEW.yml");
        Files.writeString(old.toPath(), "incident-id: INC-OLDOLD\n");
        Files.writeString(fresh.toPath(), "incident-id: INC-NEWNEW\n");
        assertTrue(old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));

        run.run("he backup");
        String name = run.await("Backup created successfully: ").replaceAll(".*: (\\S+) .*", "$1");
        try (ZipFile zip = new ZipFile(run.data("backups/" + name))) {
            assertTrue(zip.getEntry("config.yml") != null && zip.getEntry("evidence/incidents/INC-OLDOLD.yml") != null);
            assertTrue(zip.stream().noneMatch(e -> e.getName().startsWith("backups/")));
        }

        assertTrue(run.text("he cleanup preview").contains("Eligible Incident Files: 1 (0 KB)"));
        assertTrue(old.exists());
        assertTrue(run.text("he cleanup run").contains("Cleanup completed: 1 files removed"));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    void tabCompletion() {
        assertEquals("[tab] backup ban baninfo", run.text("tab he ba"));
        assertEquals("[tab] help report status version", run.text("tab as Steve he ").strip());
        assertEquals("[tab] Speed Step", run.text("tab he check s"));
        assertEquals("[tab] 12h 1h 24h 2h 30d 30m 7d", run.text("tab he tempban Steve "));
        assertEquals("[tab] heaveneyes.ban", run.text("tab he perm add Steve heaveneyes.b"));
        assertEquals("[tab] Staff Steve", run.text("tab he kick S"));
        run.run("he ban Steve x");
        assertEquals("[tab] Steve", run.text("tab he unban "));
        assertEquals("[tab]", run.text("tab he staff list ").strip());
    }
}
