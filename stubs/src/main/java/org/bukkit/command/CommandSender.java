// Stand-in for the Paper API's CommandSender: the console or a player.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    void sendMessage(Component message);

    boolean hasPermission(String node);

    boolean isOp();

    String getName();
}
