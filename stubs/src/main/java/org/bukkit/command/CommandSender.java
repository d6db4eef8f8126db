// Stand-in for Bukkit's CommandSender, an Adventure audience as on Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    boolean hasPermission(String name);
}
