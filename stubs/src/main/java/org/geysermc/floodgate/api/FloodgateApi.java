// Stand-in for Floodgate's API: the UUIDs Floodgate gives Bedrock players have zero as their most significant 64 bits.
package org.geysermc.floodgate.api;

import java.util.UUID;

public interface FloodgateApi {

    static FloodgateApi getInstance() {
        return uuid -> uuid.getMostSignificantBits() == 0;
    }

    boolean isFloodgatePlayer(UUID uuid);
}
