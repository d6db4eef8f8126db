/*
 * Reports whether a UUID belongs to a Floodgate player, returning false when the floodgate plugin
 * is absent or the API lookup throws.
 */
package com.quatelix.crackguard;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.geysermc.floodgate.api.FloodgateApi;

public class BedrockDetector {

    private final boolean floodgateAvailable;

    public BedrockDetector() {
        // Checked once at construction.
        this.floodgateAvailable = Bukkit.getPluginManager().getPlugin("floodgate") != null;
    }

    public boolean isBedrock(UUID uuid) {
        if (!floodgateAvailable) return false;
        try {
            FloodgateApi api = FloodgateApi.getInstance();
            return api != null && api.isFloodgatePlayer(uuid);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
