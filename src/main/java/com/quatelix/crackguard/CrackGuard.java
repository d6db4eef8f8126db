package com.quatelix.crackguard;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * CrackGuard - keeps cracked (offline mode) clients tagged and blocked from
 * using verified Java usernames at login time.
 *
 * Flow on every player login:
 *   1. Bedrock players (via Floodgate) are tagged as Bedrock.
 *   2. Otherwise Mojang is asked whether this name belongs to this UUID.
 *   3. If it does, the player is SAFE and the name is locked permanently.
 *   4. If the name is already locked and the Mojang check does not confirm
 *      this player as the owner, the login is refused.
 *   5. Everyone else is tagged as a cracked client.
 *
 * This way, cracked clients can never impersonate a premium player even if
 * they know the username of a verified player on the server.
 */
public class CrackGuard extends JavaPlugin {

    private static CrackGuard instance;

    private NameStore nameStore;
    private MojangLookup mojangLookup;
    private BedrockDetector bedrockDetector;
    private JoinGuardListener joinGuardListener;

    @Override
    public void onEnable() {
        // Set before anything else so static getInstance callers see this plugin once enabling
        // starts.
        instance = this;
        saveDefaultConfig();

        nameStore = new NameStore(this);
        // Locked names must be loaded before the listener is registered, or early logins would
        // find no locks and be tagged cracked.
        nameStore.load();

        mojangLookup = new MojangLookup();
        bedrockDetector = new BedrockDetector();
        joinGuardListener = new JoinGuardListener(this);

        getServer().getPluginManager().registerEvents(joinGuardListener, this);

        CrackGuardCommand commandExecutor = new CrackGuardCommand(this);
        // A command missing from the plugin descriptor yields null and is skipped instead of
        // failing enable.
        for (String cmdName : new String[]{"lock", "unlock", "info", "list"}) {
            PluginCommand cmd = getCommand(cmdName);
            if (cmd != null) {
                cmd.setExecutor(commandExecutor);
                cmd.setTabCompleter(commandExecutor);
            }
        }

        getLogger().info("CrackGuard enabled. " + nameStore.size() + " locked safe name(s) loaded.");
    }

    @Override
    public void onDisable() {
        // Guarded because onDisable can run after a failed onEnable left nameStore unset.
        if (nameStore != null) nameStore.save();
    }

    public static CrackGuard getInstance() {
        return instance;
    }

    public NameStore getNameStore() {
        return nameStore;
    }

    public MojangLookup getMojangLookup() {
        return mojangLookup;
    }

    public BedrockDetector getBedrockDetector() {
        return bedrockDetector;
    }

    public JoinGuardListener getJoinGuardListener() {
        return joinGuardListener;
    }
}
