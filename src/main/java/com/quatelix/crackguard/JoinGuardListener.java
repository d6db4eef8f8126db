package com.quatelix.crackguard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinGuardListener implements Listener {

    private final CrackGuard plugin;

    public enum TagType {
        CRACKED,
        SAFE,
        BEDROCK
    }

    /**
     * Concurrent map because pre-login runs on an async thread while join, quit and commands run
     * on the main thread.
     */
    private final Map<UUID, TagType> playerTags = new ConcurrentHashMap<>();

    public JoinGuardListener(CrackGuard plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String name = event.getName();
        String lower = name.toLowerCase();
        UUID uuid = event.getUniqueId();
        NameStore store = plugin.getNameStore();

        // Bedrock players skip the Mojang check and the lock test entirely, so a locked name never
        // blocks them.
        if (plugin.getBedrockDetector().isBedrock(uuid)) {
            playerTags.put(uuid, TagType.BEDROCK);
            return;
        }

        // Blocking network call; safe here only because AsyncPlayerPreLoginEvent runs off the main
        // thread.
        MojangLookup.Status status = plugin.getMojangLookup().check(name, uuid);

        // Only treat a player as a "real" verified premium account if Mojang
        // confirms that this uuid belongs to this name.
        boolean isRealVerifiedOwner = (status == MojangLookup.Status.MATCH);

        if (isRealVerifiedOwner) {
            // This is the premium player associated with this name.
            // Lock the name permanently so cracked clients
            // can never hijack this username in the future.
            store.lockName(lower);
            playerTags.put(uuid, TagType.SAFE);
            return;
        }

        // Not a confirmed owner of this name. Check if this name is already locked.
        if (store.isLocked(lower)) {
            event.disallow(
                    AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    Component.text(
                            "This username belongs to a verified player on this server and cannot be used by cracked clients.",
                            NamedTextColor.RED));
            return;
        }

        // Not locked, and Mojang didn't confirm this uuid owns the name.
        // Assume a cracked client.
        playerTags.put(uuid, TagType.CRACKED);
        // Recorded only for unlocked names, so /list cracked never shows a locked one.
        store.markCrackedThisSession(lower);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // A player with no pre-login record defaults to CRACKED, the most restrictive display.
        TagType type = playerTags.getOrDefault(player.getUniqueId(), TagType.CRACKED);
        applyTag(player, type);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clean up to not leak memory over long uptimes.
        playerTags.remove(event.getPlayer().getUniqueId());
    }

    private void applyTag(Player player, TagType type) {
        if (type == TagType.SAFE) {
            // Verified players get their plain username, without a prefix.
            player.displayName(Component.text(player.getName()));
            player.playerListName(Component.text(player.getName()));
            return;
        }

        String prefixKey = type == TagType.BEDROCK ? "bedrock-tag-format" : "tag-format";
        // Config text uses '&' colour codes; the default applies when the key is absent.
        String prefix = plugin.getConfig().getString(prefixKey, defaultPrefix(type));

        Component tag = LegacyComponentSerializer.legacyAmpersand().deserialize(prefix)
                .append(Component.text(player.getName()));

        player.displayName(tag);
        player.playerListName(tag);
    }

    private String defaultPrefix(TagType type) {
        return type == TagType.BEDROCK
                ? "&7[&bBedrock&7] &f"
                : "&7[&cCracked Client&7] &f";
    }

    public TagType getTag(UUID uuid) {
        return playerTags.get(uuid);
    }
}
