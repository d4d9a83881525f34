/*
 * Tests what happens after a check flags: alerts, warnings, kicks, tempbans, incident files and
 * decay. Each test has the op Staff and the player Steve on a fresh server in its own folder.
 * count tallies matching lines across all output since start, which shows how many times a message
 * went out. The incident folder and evidence list are polled with waitFor rather than read once.
 */
package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViolationHandlingTest {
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

    private long count(String fragment) {
        // Counts over everything printed since the server started, not just the last command.
        return run.output().stream().filter(l -> l.contains(fragment)).count();
    }

    /** Each step is 1 block: a Speed flag with confidence 0.95, which warns but does not kick. */
    private void speedSteps(int n) throws InterruptedException {
        for (int i = 1; i <= n; i++) {
            // z goes to 1.5, 2.5, and so on, one block further each time.
            run.run("move Steve 0.5 64 " + (0.5 + i));
            Thread.sleep(5);
        }
    }

    @Test
    void alertsEvidenceWarningsThenTempban() throws Exception {
        // A 1 ms window makes each flag a fresh detection for punishment. Four steps then give
        // three warnings and a tempban, whereas the default window later turns three steps into a
        // single warning.
        run.set("punishments.yml", "punishments.repeated-detection-window", "1ms");
        run.run("he reload");
        speedSteps(4);

        // Four flags bring only one staff alert.
        assertEquals(1, count("[to Staff] [Heaven Eyes] Steve failed Speed"), "alerts keep a cooldown");
        for (int i = 1; i <= 3; i++) {
            assertTrue(run.output().contains("[to Steve] Heaven Eyes detected suspicious activity. Warning " + i + "/3."));
            assertEquals(1, count("ACTION: WARNING " + i + "/3 issued to Steve"));
        }
        run.await("ACTION: TEMPBAN (30m) issued to Steve");
        assertTrue(run.await("[kick Steve]").contains("temporarily banned you for 30m"));
        // While tempbanned, a rejoin is refused.
        assertTrue(run.text("join Steve").contains("[login refused Steve]"));

        StandInRun.waitFor(() -> run.data("evidence/incidents").list().length == 4, "four incident files");
        // Splitting on "(Speed - " gives one more piece than there are entries, so 5 pieces means
        // four entries.
        StandInRun.waitFor(() -> run.text("he evidence Steve").split("\\(Speed - ").length == 5, "four evidence entries");
        String history = run.text("he history Steve");
        // Active warnings are cleared once the ban is issued, and the ban is listed as active.
        assertTrue(history.contains("Active Warnings (0)") && history.contains("[ACTIVE]"), history);
    }

    @Test
    void everyIncidentOfABurstIsIndexed() {
        // Twenty steps with no pause: each flag must still get its own incident file and evidence
        // entry (21 pieces means 20 entries).
        for (int i = 1; i <= 20; i++) run.run("move Steve 0.5 64 " + (0.5 + i));
        StandInRun.waitFor(() -> run.data("evidence/incidents").list().length == 20, "twenty incident files");
        StandInRun.waitFor(() -> run.text("he evidence Steve").split("\\(Speed - ").length == 21, () -> run.text("he evidence Steve"));
    }

    @Test
    void repeatedDetectionsWithinTheWindowAreNotPunishedAgain() throws Exception {
        speedSteps(3);
        // With the default window, three flags lead to one warning message while the VL still
        // climbs to 3.
        assertEquals(1, count("[to Steve] Heaven Eyes detected suspicious activity."));
        assertTrue(run.text("he violations Steve").contains("Speed: VL 3"));
    }

    @Test
    void confidenceOf098KicksWithoutABan() {
        // 23 swings stay under the limit, and the 24th on the next line triggers a kick with no
        // ban, so the rejoin succeeds.
        run.run("swing Steve 23");
        assertEquals(0, count("[kick Steve]"), "23 swings are no burst");
        run.run("swing Steve");
        assertTrue(run.await("[kick Steve]").contains("removed you for severe suspicious activity"));
        assertTrue(run.text("join Steve").contains("Steve joined the game"));
    }

    @Test
    void reviewOnlyAlertsAndRecordsButDoesNotWarn() {
        // The chest at z 7 is out of reach. This check only alerts staff and writes an incident,
        // and sends nothing to Steve.
        run.run("setblock 0 64 7 chest", "interact Steve right 0 64 7");
        run.await("Steve failed ContainerESP");
        StandInRun.waitFor(() -> run.data("evidence/incidents").list().length == 1, "an incident file");
        assertFalse(String.join("\n", run.output()).contains("[to Steve]"));
    }

    @Test
    void lowConfidenceOnlyRaisesTheViolationLevel() {
        // A hit with a fall distance of 1.5 raises the Criticals VL but brings no alert and no
        // incident file.
        run.run("state Steve fall=1.5", "join Alex", "attack Steve Alex");
        assertTrue(run.text("he violations Steve").contains("Criticals: VL 1"));
        assertEquals(0, count("failed Criticals"));
        assertEquals(0, run.data("evidence/incidents").list().length);
    }

    @Test
    void exemptPlayersAreNotChecked() {
        // Steve's step while exempt and Staff's step are both ignored, Staff's through the
        // heaveneyes.exempt permission. Creative mode keeps Steve's two-block step unchecked even
        // after unexempt.
        run.run("he exempt Steve", "move Steve 0.5 64 2.5", "move Staff 0.5 64 2.5", "state Steve gamemode=creative");
        run.run("he unexempt Steve", "move Steve 0.5 64 4.5");
        assertTrue(run.text("he violations Steve").contains("No active violation levels"));
        assertTrue(run.text("he violations Staff").contains("No active violation levels"), "heaveneyes.exempt");
        assertEquals(0, count("failed Speed"));
    }

    @Test
    void violationLevelsDecayWithTime() throws Exception {
        speedSteps(3);
        // VL 2 or 3 are both accepted, since decay may already have taken one off by the time the
        // command runs. The next line waits up to five seconds for it to reach nothing.
        assertTrue(run.text("he violations Steve").matches("(?s).*Speed: VL [23].*"));
        StandInRun.waitFor(() -> run.text("he violations Steve").contains("No active violation levels"), "decay");
    }
}
