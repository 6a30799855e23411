// Stand-in for the Paper API's PluginCommand: a command declared in plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

public class PluginCommand extends Command {

    private final String usage;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the executor; a false return shows the usage from plugin.yml. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (executor != null && !executor.onCommand(sender, this, label, args) && usage != null) {
            sender.sendMessage(Component.text(usage.replace("<command>", label)));
        }
    }

    /** The completer's list, or null where there is no completer or it leaves the choice to the server. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, label, args);
    }
}
