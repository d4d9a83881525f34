// Stand-in for the Bukkit API's Entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();

    double getHeight();

    double getWidth();

    UUID getUniqueId();

    EntityType getType();
}
