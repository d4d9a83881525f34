/*
 * Tests one movement check per test. Each test starts a fresh server in its own folder with the op
 * Staff and the player Steve and sends "move" lines with coordinates and optional air or ground
 * flags. It reads the VL from "he violations Steve" and the op's alert from the output. Each test
 * first shows input just under the limit staying quiet, then one more move that flags.
 */
package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each movement check flags its cheat (a VL and an alert to the online op) and stays quiet on plain play. */
class MovementChecksTest {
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

    @Test
    void speed() {
        // Steps of 0.7 blocks along z stay quiet, and the 1.0-block step that follows flags.
        run.run("move Steve 0.5 64 0.8", "move Steve 0.5 64 1.5");
        assertFalse(vl().contains("Speed"));
        run.run("move Steve 0.5 64 2.5");
        assertTrue(vl().contains("Speed: VL 1"));
        run.await("[to Staff] [Heaven Eyes] Steve failed Speed");
        // With the fly state set, a two-block step from 2.5 to 4.5 leaves the VL at 1.
        run.run("state Steve fly=true", "move Steve 0.5 64 4.5");
        assertTrue(vl().contains("Speed: VL 1"));
    }

    @Test
    void flight() {
        // Eight airborne moves hovering at 65 are followed by a drop to 64.5 and eight more moves
        // there. Those nine moves at 64.5 stay quiet, and the tenth flags.
        for (int i = 0; i < 8; i++) run.run("move Steve 0.5 65 0.5 air");
        run.run("move Steve 0.5 64.5 0.5 air");
        for (int i = 0; i < 8; i++) run.run("move Steve 0.5 64.5 0.5 air");
        assertFalse(vl().contains("Flight"));
        run.run("move Steve 0.5 64.5 0.5 air");
        assertTrue(vl().contains("Flight: VL 1"));
        run.await("Steve failed Flight");
    }

    @Test
    void noFall() {
        // With stone at y 62, landing at 63 is standing on a block.
        run.run("setblock 0 62 0 stone", "move Steve 0.5 63 0.5 ground");
        assertFalse(vl().contains("NoFall"));
        // At 62, the block under the feet (y 61) was never set, yet the move claims ground.
        run.run("move Steve 0.5 62 0.5 ground");
        assertTrue(vl().contains("NoFall: VL 1"));
        run.await("Steve failed NoFall");
    }

    @Test
    void timer() throws Exception {
        // The 1050 ms sleeps push each batch into its own second: 22 moves, then 25. The 25 only
        // show as a flag on the first move after a further second.
        for (int i = 0; i < 22; i++) run.run("move Steve 0.5 64 0.5");
        Thread.sleep(1050);
        for (int i = 0; i < 25; i++) run.run("move Steve 0.5 64 0.5");
        assertFalse(vl().contains("Timer"));
        Thread.sleep(1050);
        run.run("move Steve 0.5 64 0.5");
        assertTrue(vl().contains("Timer: VL 1"));
        run.await("Steve failed Timer");
    }

    @Test
    void step() {
        // A 0.5-block step on ground and a one-block climb split over airborne moves stay quiet.
        run.run("move Steve 0.5 64.5 0.5 ground", "move Steve 0.5 65.2 0.5 air", "move Steve 0.5 65.5 0.5 air", "move Steve 0.5 65.5 0.5 ground");
        assertFalse(vl().contains("Step"));
        // A 0.8-block rise from 65.5 to 66.3 that is on ground at both ends flags.
        run.run("move Steve 0.5 66.3 0.5 ground");
        assertTrue(vl().contains("Step: VL 1"));
        run.await("Steve failed Step");
    }

    @Test
    void velocity() {
        // After the first hit Steve is knocked to 0.9. The second identical move leaves him where
        // he is, so he took no knockback and that flags.
        run.run("attack Staff Steve", "move Steve 0.5 64 0.9");
        assertFalse(vl().contains("Velocity"));
        run.run("attack Staff Steve", "move Steve 0.5 64 0.9");
        assertTrue(vl().contains("Velocity: VL 1"));
        run.await("Steve failed Velocity");
    }
}
