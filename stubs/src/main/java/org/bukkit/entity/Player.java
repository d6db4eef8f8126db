// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    String getName();

    void kick(Component message);

    void displayName(Component displayName);

    void playerListName(Component name);
}
