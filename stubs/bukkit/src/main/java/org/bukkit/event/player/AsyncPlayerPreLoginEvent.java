// Stand-in for the Paper API's AsyncPlayerPreLoginEvent, fired off the main thread before a login.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

/**
 * Holds only the UUID, without the name and address that Bukkit's event carries.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result {
        ALLOWED, KICK_BANNED, KICK_OTHER
    }

    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }
}
