/*
 * Tests the mining-ratio, ContainerESP and Freecam checks through console commands. Each test gets
 * its own temporary folder and a fresh server with an op named Staff and a player Steve, which is
 * closed after the test. The commands place blocks and make Steve break or click them, and the
 * results are read from "he violations Steve" and the alert lines.
 */
package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mining analytics, ContainerESP and Freecam flag their cheats and stay quiet on plain play. */
class MiningEspChecksTest {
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

    private String vl() {
        return run.text("he violations Steve");
    }

    private void mine(String material, int count) {
        // Each round sets the block at 0 63 1 again before Steve breaks it, so count is the number
        // of blocks of that material mined.
        for (int i = 0; i < count; i++) run.run("setblock 0 63 1 " + material, "break Steve 0 63 1");
    }

    @Test
    void miningOreRatio() {
        mine("diamond_ore", 3);
        mine("stone", 30);
        mine("deepslate", 30);
        mine("diamond_ore", 7);
        // 10 diamonds against 60 stone and deepslate is 16.67%, under the 18% limit.
        assertFalse(vl().contains("MiningAnalytics"), "10 diamonds over 60 base blocks is under 18 %");
        // The eleventh diamond raises the ratio to 11 / 60 = 18.33%, which flags. The deepslate
        // variant counts as a diamond too.
        mine("deepslate_diamond_ore", 1);
        assertTrue(vl().contains("MiningAnalytics: VL 1"));
        run.await("Steve failed MiningAnalytics");
        String mining = run.text("he mining Steve");
        assertTrue(mining.contains("Base Blocks Broken: 60 (Stone: 30, Deepslate: 30)"), mining);
        assertTrue(mining.contains("Diamonds Mined: 11 (Ratio: 18.33%)"), mining);
    }

    @Test
    void containerEspReachAndWalls() {
        run.run("setblock 0 64 4 chest", "interact Steve right 0 64 4");
        assertFalse(vl().contains("ContainerESP"));
        // The stone at 0 65 2 is the wall that the next right-click on the chest is expected to go
        // through.
        run.run("setblock 0 65 2 stone", "interact Steve left 0 64 4");
        assertFalse(vl().contains("ContainerESP"), "a left click opens nothing");
        run.run("interact Steve right 0 64 4");
        assertTrue(vl().contains("ContainerESP: VL 1"), "through a wall");
        // The barrel is three blocks further along z than the chest, which puts it out of reach.
        run.run("setblock 0 64 7 barrel", "interact Steve right 0 64 7");
        assertTrue(vl().contains("ContainerESP: VL 2"), "out of reach");
        run.await("Steve failed ContainerESP");
    }

    @Test
    void freecamBreakAndInteract() {
        // Breaking at z 5 and left-clicking at z 6 stay quiet, while breaking at z 8 flags.
        run.run("setblock 0 64 5 stone", "break Steve 0 64 5", "interact Steve left 0 64 6");
        assertFalse(vl().contains("Freecam"));
        run.run("setblock 0 64 8 stone", "break Steve 0 64 8");
        assertTrue(vl().contains("Freecam: VL 1"));
        run.await("Steve failed Freecam");
        // A click on the same far block also counts, raising the VL to 2.
        run.run("interact Steve left 0 64 8");
        assertTrue(vl().contains("Freecam: VL 2"));
    }
}
