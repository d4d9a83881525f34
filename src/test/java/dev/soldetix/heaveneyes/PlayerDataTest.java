/*
 * Checks that violation totals, warnings, mining counts and staff membership survive a quit and a
 * restart in the same folder. They are read back through inspect, export, the mining report and
 * the staff list.
 */
package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerDataTest {
    @TempDir
    File dir;

    private String export(StandInRun run) throws Exception {
        run.run("he export Steve");
        // The success line ends in ": " followed by the file name. The greedy regex removes
        // everything up to the last ": ", which leaves the name to look up under exports.
        String name = run.await("Report exported successfully").replaceAll(".*: ", "");
        return Files.readString(run.data("exports/" + name).toPath());
    }

    @Test
    void totalsMiningWarningsAndStaffSurviveQuitAndRestart() throws Exception {
        try (StandInRun run = new StandInRun(dir)) {
            // Two one-block steps, one stone block broken, and Steve added to staff. The assertion
            // expects two violations and one warning.
            run.run("join Steve", "move Steve 0.5 64 1.5", "move Steve 0.5 64 2.5",
                    "setblock 0 63 1 stone", "break Steve 0 63 1", "he staff add Steve");
            String inspect = run.text("he inspect Steve");
            assertTrue(inspect.contains("Total Violations: 2") && inspect.contains("Active Warnings: 1"), inspect);

            run.run("quit Steve");
            // restart stops the server and starts it again on the same folder, so only what was
            // saved to disk carries over.
            run.restart();
            run.run("join Steve");
            inspect = run.text("he inspect Steve");
            assertTrue(inspect.contains("Total Violations: 2") && inspect.contains("Active Warnings: 1"), inspect);
            String report = export(run);
            assertTrue(report.contains("Total Violations: 2") && report.contains("Total Warnings Issued: 1"), report);
            assertTrue(run.text("he mining Steve").contains("Stone: 1"));
            assertTrue(run.text("he staff list").contains("- Steve (Alerts: ON)"));
        }
    }
}
