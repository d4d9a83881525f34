// Stand-in server (not Minecraft): a logged-in player whose moves and state come from console lines.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    volatile Location location;
    volatile GameMode gameMode = GameMode.SURVIVAL;
    volatile int ping;
    volatile float fallDistance;
    volatile boolean onGround = true;
    volatile boolean allowFlight;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, boolean op, Location spawn) {
        this.server = server;
        this.name = name;
        this.uuid = offlineUuid(name);
        this.op = op;
        this.location = spawn;
    }

    /** The UUID an offline-mode server gives a name, so a player keeps it across restarts. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    /**
     * Eyes sit 1.62 above the feet whatever the pose here; in Bukkit the eye height drops when the
     * player sneaks or swims.
     */
    @Override public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    @Override public double getHeight() { return 1.8; }
    @Override public double getWidth() { return 0.6; }
    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public int getPing() { return ping; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public boolean isOnGround() { return onGround; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    /**
     * Only the plugin.yml defaults decide here; Bukkit also honours nodes granted to the player
     * through permission attachments.
     */
    @Override
    public boolean hasPermission(String node) {
        String def = server.permissionDefault(node);
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void kick(Component message) {
        server.onMainThread(() -> {
            if (!online) return;
            server.print("[kick " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
            server.quit(this);
        });
    }
}
