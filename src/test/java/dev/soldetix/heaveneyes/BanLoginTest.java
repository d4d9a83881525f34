package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BanLoginTest {
    @TempDir
    File dir;

    @Test
    void bansHoldAtLoginUntilTheyExpireOrAreLifted() throws Exception {
        try (StandInRun run = new StandInRun(dir)) {
            run.run("join Steve", "he tempban Steve 1s hacking");
            assertTrue(run.text("join Steve").contains("[login refused Steve] Heaven Eyes temporarily banned you for 1s. Reason: hacking"));
            Thread.sleep(1100);
            assertTrue(run.text("join Steve").contains("Steve joined the game"), "expired");

            String banned = run.text("he ban Steve x-ray");
            String banId = banned.replaceAll("(?s).*Ban ID (HE-[A-Z0-9]{6}).*", "$1");
            run.restart();
            assertTrue(run.text("join Steve").contains("permanently suspended your access. Reason: x-ray"), "kept across a restart");
            // The server still knows the name of a player who has not joined since the restart.
            assertTrue(run.text("he unban Nobody x").contains("Player Nobody was not found."));
            assertTrue(run.text("he unban Steve appeal").contains("Player Steve was successfully unbanned."));
            assertTrue(run.text("join Steve").contains("Steve joined the game"));
            String info = run.text("he baninfo " + banId);
            assertTrue(info.contains("Active: No (Pardoned/Expired)") && info.contains("Pardoned By: CONSOLE (Reason: appeal)"), info);
        }
    }
}
