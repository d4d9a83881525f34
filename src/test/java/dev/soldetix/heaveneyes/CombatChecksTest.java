package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Steve fights Alex (and Bob); each combat check flags its cheat and stays quiet on plain play. */
class CombatChecksTest {
    @TempDir
    File dir;
    StandInRun run;

    @BeforeEach
    void start() {
        run = new StandInRun(dir);
        // Alex and Bob may fly, so being moved into place is no Speed cheat.
        run.run("join Staff op", "join Steve", "join Alex", "join Bob", "state Alex fly=true", "state Bob fly=true",
                "move Alex 0.5 64 2.5", "move Bob 1.5 64 2.5");
    }

    @AfterEach
    void stop() {
        run.close();
    }

    private String vl() {
        return run.text("he violations Steve");
    }

    @Test
    void reach() {
        // Alex's centre is 3.97 blocks from Steve's eye, the near side of his hitbox 3.6.
        run.run("move Alex 0.5 64 4.4", "attack Steve Alex");
        assertFalse(vl().contains("Reach"));
        run.run("move Alex 0.5 64 5", "attack Steve Alex");
        assertTrue(vl().contains("Reach: VL 1"));
        run.await("[to Staff] [Heaven Eyes] Steve failed Reach");
        run.run("state Steve ping=300", "attack Steve Alex");
        assertTrue(vl().contains("Reach: VL 1"), "ping leeway");
    }

    @Test
    void killAuraAngleAndTargetSwitch() throws Exception {
        run.run("attack Steve Alex");
        Thread.sleep(100);
        run.run("attack Steve Bob", "attack Steve Alex sweep");
        assertFalse(vl().contains("KillAura"), "a sweep hit is no switch");
        run.run("attack Steve Bob", "attack Steve Alex");
        assertTrue(vl().contains("KillAura: VL 1"), "switch within 50 ms");
        run.run("move Steve 0.5 64 0.5 180 0", "attack Steve Alex");
        assertTrue(vl().contains("KillAura: VL 2"), "hit from behind");
    }

    @Test
    void fastClick() throws Exception {
        run.run("swing Steve 15");
        Thread.sleep(1050);
        run.run("swing Steve 22");
        assertFalse(vl().contains("FastClick"));
        Thread.sleep(1050);
        run.run("swing Steve");
        assertTrue(vl().contains("FastClick: VL 1"));
    }

    @Test
    void aimSnap() {
        run.run("move Steve 0.5 64 0.5 30 0", "move Steve 0.5 64 0.5 0 0", "attack Steve Alex");
        assertFalse(vl().contains("AimSnap"));
        run.run("move Steve 0.5 64 0.5 -100 0", "move Steve 0.5 64 0.5 0 0", "wait 200", "attack Steve Alex");
        assertFalse(vl().contains("AimSnap"), "a turn long before the hit");
        run.run("move Steve 0.5 64 0.5 -100 0", "move Steve 0.5 64 0.5 0 0", "attack Steve Alex");
        assertTrue(vl().contains("AimSnap: VL 1"));
    }

    @Test
    void criticals() {
        run.run("state Steve fall=1.5 ground=false", "attack Steve Alex");
        assertFalse(vl().contains("Criticals"));
        run.run("state Steve ground=true", "attack Steve Alex");
        assertTrue(vl().contains("Criticals: VL 1"));
    }
}
