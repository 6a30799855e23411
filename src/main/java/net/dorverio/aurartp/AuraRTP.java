/*
 * Starts and stops the plugin. On enable it writes the default config, hooks the Vault economy if
 * one is available, opens the databases, builds the teleport manager, schedules a delayed queue
 * fill, and registers the update checker, command and listener. Other classes reach shared
 * services through the static instance and economy accessors, which hold values only between
 * onEnable and onDisable. onDisable cancels scheduled work before closing database connections,
 * then clears both statics.
 */
package net.dorverio.aurartp;

import net.milkbowl.vault.economy.Economy;
import net.dorverio.aurartp.command.RTPCommand;
import net.dorverio.aurartp.database.DatabaseManager;
import net.dorverio.aurartp.listener.RTPListener;
import net.dorverio.aurartp.manager.RTPManager;
import net.dorverio.aurartp.update.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuraRTP extends JavaPlugin {

    private static AuraRTP instance;
    /**
     * Stays null when setupEconomy fails, so every caller of getEconomy has to handle a null
     * economy.
     */
    private static Economy economy = null;

    private DatabaseManager databaseManager;
    private RTPManager rtpManager;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        instance = this;

        // Create default config.yml if not present
        saveDefaultConfig();

        // Setup Vault Economy
        if (!setupEconomy()) {
            getLogger().warning("[AuraRTP] Vault not found! Economy costs will be disabled.");
        }

        // Initialize Database Manager
        this.databaseManager = new DatabaseManager(this);
        // Databases are set up before the manager, the command and the listener are built; the
        // reload command runs this same call again later.
        this.databaseManager.initDatabases();

        // Initialize Managers
        this.rtpManager = new RTPManager(this);
        
        // Launch initial fill 5 seconds (100 ticks) later
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The fill runs 100 ticks after enable, and this check skips it if the plugin was
            // disabled or the manager is missing when the task fires.
            if (this.isEnabled() && this.rtpManager != null) {
                rtpManager.startInitialFill();
            }
        }, 100L);

        this.updateChecker = new UpdateChecker(this, "aurartp");

        // Register Events
        Bukkit.getPluginManager().registerEvents(updateChecker, this);
        
        // Register Command
        RTPCommand rtpCommand = new RTPCommand(this);
        // getCommand returns null when plugin.yml does not declare the command; the plugin then
        // stays enabled with no command executor.
        PluginCommand aurartpCmd = getCommand("aurartp");
        if (aurartpCmd != null) {
            aurartpCmd.setExecutor(rtpCommand);
            aurartpCmd.setTabCompleter(rtpCommand);
        } else {
            getLogger().severe("[AuraRTP] Failed to register command 'aurartp'! Check your plugin.yml.");
        }
        
        // Register Listener
        Bukkit.getPluginManager().registerEvents(new RTPListener(this), this);

        getLogger().info("[AuraRTP] AuraRTP has been successfully enabled!");
    }

    @Override
    public void onDisable() {
        // Cancelling tasks first stops the pending delayed fill from running against the database
        // after its connections are closed.
        Bukkit.getScheduler().cancelTasks(this);
        if (databaseManager != null) {
            databaseManager.closeConnections();
        }
        economy = null;
        instance = null;
        getLogger().info("[AuraRTP] AuraRTP has been disabled.");
    }

    private boolean setupEconomy() {
        // Fails in two ways: the Vault plugin is absent, or Vault is present but no Economy
        // service is registered with it.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        return true;
    }

    /**
     * Null before onEnable has run and again after onDisable.
     */
    public static AuraRTP getInstance() {
        return instance;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public RTPManager getRtpManager() {
        return rtpManager;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public static Economy getEconomy() {
        return economy;
    }
}
