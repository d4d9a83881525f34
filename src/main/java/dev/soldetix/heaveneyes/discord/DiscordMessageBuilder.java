/*
 * Builds the webhook messages that report anti-cheat events to Discord, one embed per event type.
 * Each build method creates a fresh DiscordEmbed with the same author line, footer pattern and a
 * player avatar thumbnail, then adds fields from the event's data. The calling code then passes
 * the embed to wrapPayload, which produces the JSON string to post. Only static methods and
 * constants are defined, so there is no shared mutable state and no call order beyond build then
 * wrap.
 */
package dev.soldetix.heaveneyes.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.soldetix.heaveneyes.check.AbstractCheck;
import dev.soldetix.heaveneyes.model.BanRecord;
import dev.soldetix.heaveneyes.model.Violation;
import dev.soldetix.heaveneyes.model.WarningRecord;
import dev.soldetix.heaveneyes.util.DurationParser;

import java.time.Instant;
import java.util.UUID;

public class DiscordMessageBuilder {
    private static final String BOT_NAME = "Heaven Eyes Anti-Cheat";
    private static final String AVATAR_URL = "https://assets.example/heaven-eyes/icon.png";
    private static final String AUTHOR_TITLE = "Heaven Eyes Anti-Cheat • ExampleDev";

    public static String wrapPayload(DiscordEmbed embed) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", BOT_NAME);
        payload.addProperty("avatar_url", AVATAR_URL);

        JsonObject allowedMentions = new JsonObject();
        allowedMentions.add("parse", new JsonArray());
        payload.add("allowed_mentions", allowedMentions);

        JsonArray embeds = new JsonArray();
        embeds.add(embed.toJson());
        payload.add("embeds", embeds);

        return payload.toString();
    }

    /**
     * Null actionStatus and incidentId get placeholder text, so an alert can be sent before an
     * action is chosen or the incident is saved.
     */
    public static DiscordEmbed buildAlertEmbed(String playerName, UUID playerUuid, AbstractCheck check, Violation violation, String incidentId, String actionStatus, String serverName) {
        DiscordEmbed embed = new DiscordEmbed();
        embed.setAuthor(AUTHOR_TITLE, AVATAR_URL);
        embed.setTitle("🚨 Anti-Cheat Violation Detected");
        embed.setColor(0xE74C3C);
        // Uses the violation's own timestamp rather than the send time, so a delayed alert still
        // shows when the detection happened.
        embed.setTimestamp(Instant.ofEpochMilli(violation.getTimestamp()));
        embed.setFooter(serverName + " • Heaven Eyes v1.0.0", null);
        // The thumbnail path embeds the UUID in its standard hyphenated string form, with 100 as
        // the requested image size.
        embed.setThumbnail("https://mc-heads.net/avatar/" + playerUuid + "/100");

        embed.addField("Player", "`" + playerName + "`\n(" + playerUuid + ")", true);
        embed.addField("Check", "**" + check.getName() + "** (" + check.getCategory().getDisplayName() + ")", true);

        // Confidence is scaled by 100 and cast to int, which truncates instead of rounding; for
        // example, 0.876 becomes 87.6 and is shown as 87%.
        embed.addField("Severity", "VL **" + violation.getViolationLevel() + "** | Conf: **" + ((int)(violation.getConfidence() * 100)) + "%**", true);
        embed.addField("Server", serverName, true);

        embed.addField("Action / Status", actionStatus != null ? actionStatus : "Monitored", true);
        embed.addField("Evidence ID", "`" + (incidentId != null ? incidentId : "Pending") + "`", true);

        embed.addField("Detection Summary", violation.getExplanation(), false);

        // The metrics field is added only when there is diagnostic data, so an alert never carries
        // an empty code block.
        if (!violation.getDiagnosticData().isEmpty()) {
            StringBuilder sb = new StringBuilder("```json\n");
            // Each entry becomes one "key: value" line, in the map's own iteration order; the
            // values are not encoded as JSON despite the block's label.
            violation.getDiagnosticData().forEach((k, v) -> sb.append(k).append(": ").append(v).append("\n"));
            sb.append("```");
            embed.addField("Diagnostic Metrics", sb.toString(), false);
        }

        return embed;
    }

    public static DiscordEmbed buildWarningEmbed(String playerName, UUID playerUuid, WarningRecord warning, int maxWarnings, String serverName) {
        DiscordEmbed embed = new DiscordEmbed();
        embed.setAuthor(AUTHOR_TITLE, AVATAR_URL);
        // Shows progress toward the limit; for example, a count of 2 with maxWarnings 3 gives the
        // title "(2/3)".
        embed.setTitle("⚠️ Warning Issued (" + warning.getCount() + "/" + maxWarnings + ")");
        embed.setColor(0xF1C40F);
        embed.setTimestamp(Instant.ofEpochMilli(warning.getTimestamp()));
        embed.setFooter(serverName + " • Heaven Eyes v1.0.0", null);
        embed.setThumbnail("https://mc-heads.net/avatar/" + playerUuid + "/100");

        embed.addField("Player", "`" + playerName + "`\n(" + playerUuid + ")", true);
        // Warnings without a check type fall back to a generic label instead of failing on the
        // null.
        embed.addField("Check", warning.getCheckType() != null ? warning.getCheckType().getIdentifier() : "Anti-Cheat", true);
        embed.addField("Warning Count", warning.getCount() + " of " + maxWarnings, true);

        embed.addField("Reason", warning.getReason(), false);
        embed.addField("Evidence ID", "`" + warning.getEvidenceId() + "`", true);
        embed.addField("Server", serverName, true);

        return embed;
    }

    public static DiscordEmbed buildKickEmbed(String playerName, UUID playerUuid, String reason, String incidentId, String actor, String serverName) {
        DiscordEmbed embed = new DiscordEmbed();
        embed.setAuthor(AUTHOR_TITLE, AVATAR_URL);
        embed.setTitle("👢 Player Kicked");
        embed.setColor(0xE67E22);
        // The timestamp is the send time, because no kick time is passed in.
        embed.setTimestamp(Instant.now());
        embed.setFooter(serverName + " • Heaven Eyes v1.0.0", null);
        embed.setThumbnail("https://mc-heads.net/avatar/" + playerUuid + "/100");

        embed.addField("Player", "`" + playerName + "`\n(" + playerUuid + ")", true);
        // A null actor means the plugin enforced the kick itself.
        embed.addField("Enforced By", actor != null ? actor : "HeavenEyes", true);
        embed.addField("Evidence ID", "`" + (incidentId != null ? incidentId : "N/A") + "`", true);

        embed.addField("Reason", reason, false);
        embed.addField("Server", serverName, true);

        return embed;
    }

    public static DiscordEmbed buildBanEmbed(BanRecord ban, String serverName) {
        // The ban type picks both the title and whether duration and expiry fields can be
        // computed.
        boolean isPermanent = ban.getType() == BanRecord.Type.PERMANENT;

        DiscordEmbed embed = new DiscordEmbed();
        embed.setAuthor(AUTHOR_TITLE, AVATAR_URL);
        embed.setTitle(isPermanent ? "🔨 Permanent Ban Applied" : "⏳ Temporary Ban Applied");
        embed.setColor(0x992D22);
        embed.setTimestamp(Instant.ofEpochMilli(ban.getCreatedAt()));
        embed.setFooter(serverName + " • Heaven Eyes v1.0.0", null);
        embed.setThumbnail("https://mc-heads.net/avatar/" + ban.getPlayerUuid() + "/100");

        embed.addField("Player", "`" + ban.getPlayerName() + "`\n(" + ban.getPlayerUuid() + ")", true);
        embed.addField("Ban ID", "`" + ban.getBanId() + "`", true);
        embed.addField("Source", ban.getSource().name(), true);

        if (!isPermanent) {
            // Total length is expiry minus creation; for example, a ban created at 1,000,000 ms
            // that expires at 4,600,000 ms gives 3,600,000 ms to format. The remaining time comes
            // separately from getRemainingMillis.
            long durationMillis = ban.getExpiresAt() - ban.getCreatedAt();
            embed.addField("Duration", DurationParser.format(durationMillis), true);
            embed.addField("Expires In", DurationParser.format(ban.getRemainingMillis()), true);
        } else {
            // Permanent bans get a fixed label because they have no expiry to subtract.
            embed.addField("Duration", "Permanent", true);
        }

        embed.addField("Enforced By", ban.getActor(), true);
        embed.addField("Reason", ban.getReason(), false);

        // The evidence field is left out entirely when the ban has no linked incident.
        if (ban.getEvidenceId() != null) {
            embed.addField("Evidence ID", "`" + ban.getEvidenceId() + "`", true);
        }
        embed.addField("Server", serverName, true);

        return embed;
    }

    /**
     * Reuses the ban record for the player, the ban ID and the original reason, while the pardon
     * actor and reason come from the caller.
     */
    public static DiscordEmbed buildUnbanEmbed(BanRecord ban, String actor, String reason, String serverName) {
        DiscordEmbed embed = new DiscordEmbed();
        embed.setAuthor(AUTHOR_TITLE, AVATAR_URL);
        embed.setTitle("⚖️ Ban Pardoned / Player Unbanned");
        embed.setColor(0x2ECC71);
        embed.setTimestamp(Instant.now());
        embed.setFooter(serverName + " • Heaven Eyes v1.0.0", null);
        embed.setThumbnail("https://mc-heads.net/avatar/" + ban.getPlayerUuid() + "/100");

        embed.addField("Player", "`" + ban.getPlayerName() + "`\n(" + ban.getPlayerUuid() + ")", true);
        embed.addField("Ban ID", "`" + ban.getBanId() + "`", true);
        embed.addField("Pardoned By", actor, true);

        embed.addField("Original Reason", ban.getReason(), false);
        // A null pardon reason falls back to a default phrase, so the field is never empty.
        embed.addField("Pardon Reason", reason != null ? reason : "Administrative pardon", false);
        embed.addField("Server", serverName, true);

        return embed;
    }

    /**
     * Generic audit embed whose title and Event Type field both come from the caller's eventType
     * string.
     */
    public static DiscordEmbed buildPlayerHistoryEmbed(UUID uuid, String playerName, String eventType, String summary, String serverName) {
        DiscordEmbed embed = new DiscordEmbed();
        embed.setAuthor(AUTHOR_TITLE, AVATAR_URL);
        embed.setTitle("📜 Player Audit Record: " + eventType);
        embed.setColor(0x3498DB);
        embed.setTimestamp(Instant.now());
        embed.setFooter(serverName + " • Heaven Eyes v1.0.0", null);
        embed.setThumbnail("https://mc-heads.net/avatar/" + uuid + "/100");

        embed.addField("Player", "`" + playerName + "`\n(" + uuid + ")", true);
        embed.addField("Event Type", eventType, true);
        embed.addField("Server", serverName, true);

        embed.addField("Summary", summary, false);

        return embed;
    }

    /**
     * System messages concern no player, so no thumbnail is set.
     */
    public static DiscordEmbed buildSystemLogEmbed(String title, String message, boolean isError, String serverName) {
        DiscordEmbed embed = new DiscordEmbed();
        embed.setAuthor(AUTHOR_TITLE, AVATAR_URL);
        // isError picks both the title prefix and the colour, red for errors and teal for
        // information.
        embed.setTitle(isError ? "⚠️ System Alert: " + title : "ℹ️ System: " + title);
        embed.setColor(isError ? 0xC0392B : 0x1ABC9C);
        embed.setTimestamp(Instant.now());
        embed.setFooter(serverName + " • Heaven Eyes v1.0.0", null);

        embed.addField("Event", title, true);
        embed.addField("Server", serverName, true);
        embed.addField("Message", message, false);

        return embed;
    }
}
