/*
 * Tests the "he perm" subcommands, run from the console or as a player. Feedback is read with
 * await or text. StandInRun loads LuckPerms by default, and the last test turns it off with its
 * second constructor argument.
 */
package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PermCommandTest {
    @TempDir
    File dir;

    @Test
    void permAddCheckListRemoveThroughLuckPerms() {
        try (StandInRun run = new StandInRun(dir)) {
            // The first add succeeds. The identical add that follows reports a failure because the
            // node is already there.
            run.run("join Steve", "he perm add Steve heaveneyes.inspect");
            run.await("[console] Successfully granted heaveneyes.inspect to Steve.");
            run.run("he perm add Steve heaveneyes.inspect");
            run.await("[console] Failed to assign permission. Player may already possess it.");
            run.run("he perm check Steve heaveneyes.inspect");
            run.await("Player Steve has permission heaveneyes.inspect: YES");
            run.run("he perm list Steve");
            run.await("[console] - heaveneyes.inspect");
            // Removal mirrors addition: the first remove succeeds and the repeat fails.
            run.run("he perm remove Steve heaveneyes.inspect");
            run.await("[console] Successfully revoked heaveneyes.inspect from Steve.");
            run.run("he perm remove Steve heaveneyes.inspect");
            run.await("Failed to revoke permission. Player may not have had it assigned.");
            run.run("he perm check Steve heaveneyes.inspect");
            run.await("Player Steve has permission heaveneyes.inspect: NO");
            assertTrue(run.text("he status").contains("LuckPerms Integration: Connected"));
        }
    }

    @Test
    void permRefusesInvalidNodesAndSelfGrantedAdminNodes() {
        try (StandInRun run = new StandInRun(dir)) {
            run.run("join Staff op");
            // A bare "*" is rejected as a malformed node even from the console.
            assertTrue(run.text("he perm add Staff *").contains("Invalid permission node format '*'."));
            // "as Staff" runs the command as that player, and an administrative node cannot be
            // self-granted. The same grant from the console on the next line succeeds.
            assertTrue(run.text("as Staff he perm add Staff heaveneyes.admin.reload").contains("You cannot grant yourself administrative permissions."));
            run.run("he perm add Staff heaveneyes.admin.reload");
            run.await("Successfully granted heaveneyes.admin.reload to Staff.");
        }
    }

    @Test
    void withoutLuckPermsPermIsRefused() {
        // false leaves LuckPerms out of the plug-in list.
        try (StandInRun run = new StandInRun(dir, false)) {
            assertTrue(run.text("he status").contains("LuckPerms Integration: Unavailable (Soft-Depend)"));
            // The refusal comes even though no player named Steve has joined.
            assertTrue(run.text("he perm list Steve").contains("LuckPerms is not installed or enabled. Permission commands require LuckPerms."));
        }
    }
}
