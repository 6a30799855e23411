// Stand-in for Floodgate's API: reports the players who joined as Bedrock players.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FloodgateApi {

    private static FloodgateApi instance;
    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();

    /** The newest instance is the one getInstance gives. */
    public FloodgateApi() {
        instance = this;
    }

    public static FloodgateApi getInstance() {
        return instance;
    }

    public void addBedrockPlayer(UUID uuid) {
        bedrockPlayers.add(uuid);
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        return bedrockPlayers.contains(uuid);
    }
}
