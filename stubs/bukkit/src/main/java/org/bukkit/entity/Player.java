// Stand-in for the Paper API's Player (the members Heaven Eyes calls).
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Declares only a few members; Bukkit's Player has many more and extends HumanEntity.
 */
public interface Player extends Entity, CommandSender, OfflinePlayer {
    @Override
    UUID getUniqueId();

    Location getEyeLocation();

    GameMode getGameMode();

    void kick(Component message);

    int getPing();

    float getFallDistance();

    boolean isOnGround();

    boolean isOnline();

    boolean getAllowFlight();
}
