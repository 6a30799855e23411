// Stand-in for Vault's Economy service: balances kept in memory by player UUID.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    public boolean has(OfflinePlayer player, double amount) {
        return balances.getOrDefault(player.getUniqueId(), 0.0) >= amount;
    }

    /**
     * Prints the new balance and returns nothing; Vault's withdrawPlayer returns an
     * EconomyResponse.
     */
    public void withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = balances.merge(player.getUniqueId(), -amount, Double::sum);
        Bukkit.getServer().print(String.format("* %s balance %.2f", player.getName(), balance));
    }
}
