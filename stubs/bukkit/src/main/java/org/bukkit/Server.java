// Stand-in for the Bukkit API's Server: what Bukkit's static calls hand on to.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Player getPlayer(String name);

    Player getPlayer(UUID uuid);

    Collection<? extends Player> getOnlinePlayers();

    /** A player who has joined during this run, else null. */
    OfflinePlayer getOfflinePlayer(String name);
}
