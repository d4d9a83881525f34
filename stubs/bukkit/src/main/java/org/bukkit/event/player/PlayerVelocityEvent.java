// Stand-in for the Bukkit API's PlayerVelocityEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's, the velocity cannot be replaced here.
 */
public class PlayerVelocityEvent extends PlayerEvent implements Cancellable {
    private final Vector velocity;

    public PlayerVelocityEvent(Player player, Vector velocity) {
        super(player);
        this.velocity = velocity;
    }

    public Vector getVelocity() {
        return velocity;
    }
}
