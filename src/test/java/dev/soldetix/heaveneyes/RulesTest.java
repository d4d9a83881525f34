/*
 * Calls the static parsing and validation helpers directly, with no server running.
 */
package dev.soldetix.heaveneyes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.soldetix.heaveneyes.discord.DiscordConfig;
import dev.soldetix.heaveneyes.model.CheckType;
import dev.soldetix.heaveneyes.util.DurationParser;
import dev.soldetix.heaveneyes.util.PermissionValidator;

import org.junit.jupiter.api.Test;

/** The parsing and validation rules that commands, bans and webhooks rest on. */
class RulesTest {
    @Test
    void durations() {
        // 1h 30m is 3,600,000 + 1,800,000 = 5,400,000 ms. "1MO" is 30 × 86,400,000 = 2,592,000,000
        // ms, so unit letters are matched in any case.
        assertEquals(5_400_000L, DurationParser.parseMillis("1h 30m"));
        assertEquals(2_592_000_000L, DurationParser.parseMillis("1MO"));
        // Rejected inputs: empty, an unknown unit, a negative number, zero, a number with no unit,
        // trailing junk and an overflowing number.
        for (String bad : new String[] {"", "1x", "-5m", "0s", "15", "1h x", "99999999999999999999s"}) {
            assertThrows(IllegalArgumentException.class, () -> DurationParser.parseMillis(bad), bad);
        }
        // 90,061,000 ms is 86,400,000 + 3,600,000 + 60,000 + 1,000, printed from days down to
        // seconds. One week prints as 7d, and anything under a second prints as 0s.
        assertEquals("1d 1h 1m 1s", DurationParser.format(90_061_000L));
        assertEquals("7d", DurationParser.format(DurationParser.parseMillis("1w")));
        assertEquals("0s", DurationParser.format(999L));
    }

    @Test
    void permissionNodesAndCheckNames() {
        assertTrue(PermissionValidator.isSafeToAssign("heaveneyes.admin.reload"));
        // Invalid nodes: a bare wildcard, an empty segment, a trailing dot, a blank node and one
        // longer than 128 characters.
        for (String bad : new String[] {"*", "a..b", "a.", " ", "x".repeat(129)}) assertFalse(PermissionValidator.isValidNode(bad), bad);
        // The dangerous-node check trims spaces and ignores case.
        assertTrue(PermissionValidator.isDangerousNode(" LuckPerms.* "));
        assertEquals(CheckType.NO_FALL, CheckType.fromString("no-fall"));
        assertEquals(CheckType.NO_FALL, CheckType.fromString("NoFall"));
        // Hyphens and camel case are accepted, but a space is not.
        assertNull(CheckType.fromString("no fall"));
    }

    @Test
    void webhookUrls() {
        // Surrounding spaces are trimmed, the canary.discordapp.com host is accepted, and
        // underscores and hyphens are allowed in the token.
        assertTrue(DiscordConfig.isValidWebhookUrl(" https://canary.discordapp.com/api/webhooks/1/a_b-C "));
        for (String bad : new String[] {"http://discord.com/api/webhooks/1/a", "https://example.invalid/api/webhooks/1/a",
            "https://discord.com/api/webhooks/x/a", "https://discord.com/api/webhooks/1/a?wait=true", ""}) {
            // Rejected: http, a foreign host, a non-numeric id, a query string and an empty URL.
            assertFalse(DiscordConfig.isValidWebhookUrl(bad), bad);
        }
    }
}
