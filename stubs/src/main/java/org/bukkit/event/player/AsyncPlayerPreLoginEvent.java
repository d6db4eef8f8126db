// Stand-in for Bukkit's AsyncPlayerPreLoginEvent.
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {

    public enum Result {
        KICK_OTHER
    }

    private final String name;
    private final UUID uniqueId;
    private Component message;

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Component kickMessage() {
        return message;
    }

    /**
     * The result is ignored; unlike Bukkit, only a non-null message marks the login as refused.
     */
    public void disallow(Result result, Component message) {
        this.message = message;
    }
}
