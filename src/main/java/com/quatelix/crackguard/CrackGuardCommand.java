/*
 * Serves the admin commands lock, unlock, info and list through one executor that also does tab
 * completion, refusing all of them without the crackguard.admin permission. Lock and unlock change
 * the plugin's name store, and lock also kicks a matching online player whose join tag is not
 * SAFE. Info combines the store's locked set, its set of names tagged cracked during this run, and
 * the join listener's live tag for an online player. List prints either set, and tab completion
 * suggests the list keywords, locked names, or online player names depending on the command.
 */
package com.quatelix.crackguard;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /lock, /unlock, /info and /list.
 */
public class CrackGuardCommand implements CommandExecutor, TabCompleter {

    /**
     * Each handler reads the name store and join listener from here on every call rather than
     * keeping its own copies.
     */
    private final CrackGuard plugin;

    public CrackGuardCommand(CrackGuard plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true after a permission denial so Bukkit shows no usage text; only an unrecognised
     * label returns false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("crackguard.admin")) {
            sender.sendMessage(Component.text("You don't have permission to do that.", NamedTextColor.RED));
            return true;
        }

        // Switches on the label as typed, lowercased, so "LOCK" and "lock" both reach handleLock.
        switch (label.toLowerCase()) {
            case "lock" -> handleLock(sender, args);
            case "unlock" -> handleUnlock(sender, args);
            case "info" -> handleInfo(sender, args);
            case "list" -> handleList(sender, args);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void handleLock(CommandSender sender, String[] args) {
        // Exactly one argument is accepted; "/lock a b" or a bare "/lock" only prints the usage
        // line.
        if (args.length != 1) {
            sender.sendMessage(Component.text("Usage: /lock <username>", NamedTextColor.RED));
            return;
        }

        String name = args[0];
        // The name is passed exactly as typed, while the join listener and /info use the
        // lowercased form.
        plugin.getNameStore().lockName(name);
        sender.sendMessage(Component.text(
                name + " is now marked as a verified username."
                        + " Cracked clients can no longer join with that name.",
                NamedTextColor.GREEN));

        // If that player is currently online and not verified, kick them right away.
        Player online = Bukkit.getPlayerExact(name);
        // getPlayerExact matches the whole name ignoring case. A player with no tag entry gets
        // null from getTag, which is not SAFE, so they are kicked too.
        if (online != null) {
            JoinGuardListener.TagType tag = plugin.getJoinGuardListener().getTag(online.getUniqueId());
            if (tag != JoinGuardListener.TagType.SAFE) {
                online.kick(Component.text("This username has been locked by an admin.", NamedTextColor.RED));
            }
        }
    }

    private void handleUnlock(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(Component.text("Usage: /unlock <username>", NamedTextColor.RED));
            return;
        }

        String name = args[0];
        // unlockName reports whether anything was removed, which picks between the two replies.
        boolean removed = plugin.getNameStore().unlockName(name);
        if (removed) {
            sender.sendMessage(Component.text(name + " has been unlocked.", NamedTextColor.YELLOW));
        } else {
            sender.sendMessage(Component.text(name + " was not locked.", NamedTextColor.GRAY));
        }
    }

    private void handleInfo(CommandSender sender, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(Component.text("Usage: /info <username>", NamedTextColor.RED));
            return;
        }

        String name = args[0];
        // Store lookups use the lowercased name, matching the keys the join listener writes.
        String lower = name.toLowerCase();
        NameStore store = plugin.getNameStore();

        boolean locked = store.isLocked(lower);
        // The cracked set only holds names tagged during the current server run.
        boolean crackedSeen = store.getCrackedNamesThisSession().contains(lower);

        // Also check whether the player is currently online and their live tag.
        Player online = Bukkit.getPlayerExact(name);
        // Stays "offline" when no player matches; an online player without a tag entry shows
        // "unknown".
        String liveStatus = "offline";
        if (online != null) {
            JoinGuardListener.TagType tag = plugin.getJoinGuardListener().getTag(online.getUniqueId());
            liveStatus = tag == null ? "unknown" : tag.name();
        }

        sender.sendMessage(Component.text("--- Info for " + name + " ---", NamedTextColor.GOLD));
        sender.sendMessage(Component.text(
                "Locked (blocked for cracked use): " + locked,
                locked ? NamedTextColor.GREEN : NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Seen as cracked this session: " + crackedSeen,
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
                "Current session status: " + liveStatus,
                NamedTextColor.AQUA));
    }

    private void handleList(CommandSender sender, String[] args) {
        // Exactly one argument equal to "cracked" or "safe" in any case is required; anything else
        // prints the usage line.
        if (args.length != 1 || (!args[0].equalsIgnoreCase("cracked") && !args[0].equalsIgnoreCase("safe"))) {
            sender.sendMessage(Component.text("Usage: /list <cracked|safe>", NamedTextColor.RED));
            return;
        }

        if (args[0].equalsIgnoreCase("safe")) {
            // Names are joined with ", ", and an empty set prints "(none)".
            Set<String> names = plugin.getNameStore().getSafeNames();
            sender.sendMessage(Component.text(
                    "--- Locked names, blocked for cracked use (" + names.size() + ") ---",
                    NamedTextColor.GREEN));
            sender.sendMessage(Component.text(
                    names.isEmpty() ? "(none)" : String.join(", ", names),
                    NamedTextColor.WHITE));
        } else {
            Set<String> names = plugin.getNameStore().getCrackedNamesThisSession();
            sender.sendMessage(Component.text(
                    "--- Cracked names this session (" + names.size() + ") ---",
                    NamedTextColor.RED));
            sender.sendMessage(Component.text(
                    names.isEmpty() ? "(none)" : String.join(", ", names),
                    NamedTextColor.WHITE));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; every other position gets an empty list.
        if (args.length != 1) return List.of();

        // Uses the registered command name, not the alias typed.
        String label = command.getName().toLowerCase();

        if (label.equals("list")) {
            // For example, typing "s" yields [safe], and an empty argument yields both keywords.
            return List.of("cracked", "safe").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // The input is lowercased before the prefix test against the stored names.
        if (label.equals("unlock") || label.equals("info")) {
            // Suggest currently locked names.
            return plugin.getNameStore().getSafeNames().stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // /lock: suggest online players.
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
    }
}
