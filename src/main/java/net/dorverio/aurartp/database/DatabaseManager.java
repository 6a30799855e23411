/*
 * Keeps the plugin's lasting state in SQLite: one shared file holds per-player cooldown and
 * embargo expiry times, and one file per enabled world, with an optional bedrock copy, holds a
 * first-in-first-out queue of saved locations. initDatabases must run first. It closes any open
 * handles, opens the player file, then opens a queue file for each enabled world entry in the
 * config and stores that connection under the key from getQueueKey. Every other public method
 * looks up its connection in that map and returns 0, null or an empty list, or does nothing, when
 * the handle is missing. All public methods lock the instance, so no connection is used by two
 * threads at once.
 */
package net.dorverio.aurartp.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.dorverio.aurartp.AuraRTP;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public class DatabaseManager {
    private final AuraRTP plugin;
    /**
     * Open queue connections, keyed by getQueueKey output such as "world" and "bedrock_world".
     * Only setupDatabaseForQueue fills it and only closeConnections empties it.
     */
    private final Map<String, Connection> queueConnections;
    /**
     * Null until setupPlayerDataDatabase succeeds, and null again after closeConnections. Every
     * cooldown and embargo method checks it first.
     */
    private Connection playerDataConnection;

    public DatabaseManager(AuraRTP plugin) {
        this.plugin = plugin;
        this.queueConnections = new HashMap<>();
    }

    // ------------------------------------------------------------------------
    // Helper to create unique database keys for separate backup queues
    // ------------------------------------------------------------------------
    public static String getQueueKey(String worldName, boolean isBedrock) {
        // Bedrock queues get a prefix, so world "world" has main key "world" and backup key
        // "bedrock_world". The same prefix is reused in the database file name.
        return isBedrock ? "bedrock_" + worldName : worldName;
    }

    // ------------------------------------------------------------------------
    // 1. Initialization
    // ------------------------------------------------------------------------
    public synchronized void initDatabases() {
        // Closing first lets this run again on reload without leaving old handles open. It also
        // drops queues for worlds that are no longer enabled, because the map is rebuilt from the
        // config below.
        closeConnections();

        // Ensure folder exists
        if (!plugin.getDataFolder().exists()) {
            // A failed mkdirs is only logged, and setup carries on regardless.
            if (!plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("[AuraRTP] Failed to create plugin data directory!");
            }
        }

        // Initialize Player Data database
        setupPlayerDataDatabase();

        // Setup backup queues folder
        File queuesFolder = new File(plugin.getDataFolder(), "queues");
        if (!queuesFolder.exists()) {
            if (!queuesFolder.mkdirs()) {
                plugin.getLogger().warning("[AuraRTP] Failed to create queues directory!");
            }
        }

        // Pre-initialize queue databases for active worlds
        ConfigurationSection worldsSection = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
        // With no Worlds section the player database stays open but no queue connection exists, so
        // every queue method finds nothing.
        if (worldsSection == null) return;

        // Bedrock support counts as on when the key is absent.
        boolean bedrockEnabled = plugin.getConfig().getBoolean("AuraRTP.SupportBedrock.Enabled", true);

        for (String key : worldsSection.getKeys(false)) {
            // An entry counts as enabled unless it says otherwise. WorldName falls back to the
            // config key, so key "survival" with no WorldName opens queues for a world named
            // "survival".
            boolean enabled = plugin.getConfig().getBoolean("AuraRTP.Worlds." + key + ".Enabled", true);
            if (!enabled) continue;

            String worldName = plugin.getConfig().getString("AuraRTP.Worlds." + key + ".WorldName", key);

            // Main queue
            setupDatabaseForQueue(worldName, getQueueKey(worldName, false), false);

            // Bedrock backup queue
            if (bedrockEnabled) {
                setupDatabaseForQueue(worldName, getQueueKey(worldName, true), true);
            }
        }
    }

    private void setupPlayerDataDatabase() {
        File dbFile = new File(plugin.getDataFolder(), "aurartp_data.db");
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

        try {
            // The connection stays open for the life of the manager and is reused by every
            // cooldown and embargo call.
            playerDataConnection = DriverManager.getConnection(url);
            try (Statement stmt = playerDataConnection.createStatement()) {
                // WAL journaling is set each time the file is opened. The table is created only if
                // missing, so existing rows survive restarts.
                stmt.execute("PRAGMA journal_mode=WAL;");
                // Both expiry columns default to 0, so a row created by setting only one of them
                // reads 0 for the other.
                stmt.execute("CREATE TABLE IF NOT EXISTS player_data (" +
                        "uuid TEXT PRIMARY KEY, " +
                        "cooldown_until INTEGER NOT NULL DEFAULT 0, " +
                        "embargo_until INTEGER NOT NULL DEFAULT 0" +
                        ");");
            }
            plugin.getLogger().info("[AuraRTP] Successfully initialized global SQLite database: aurartp_data.db");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Failed to initialize aurartp_data.db", e);
        }
    }

    private void setupDatabaseForQueue(String worldName, String queueKey, boolean isBedrock) {
        // Build sanitized filename
        String baseFileName = isBedrock ? "bedrock_" + worldName : worldName;
        // Colons become underscores, so world "a:b" is stored in queues/a_b.db. The map key keeps
        // the unchanged name.
        String safeFileName = baseFileName.replace(":", "_");
        File dbFile = new File(plugin.getDataFolder(), "queues/" + safeFileName + ".db");
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

        Connection conn = null;
        try {
            conn = DriverManager.getConnection(url);
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("PRAGMA journal_mode=WAL;");
                // AUTOINCREMENT gives each insert a rising id, and loadQueue and popLocation use
                // that id as the queue order.
                stmt.execute("CREATE TABLE IF NOT EXISTS rtp_queue (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "x REAL NOT NULL, " +
                        "y REAL NOT NULL, " +
                        "z REAL NOT NULL, " +
                        "yaw REAL NOT NULL DEFAULT 0.0, " +
                        "pitch REAL NOT NULL DEFAULT 0.0" +
                        ");");
            }
            // The connection is registered only once the table exists. A failed open leaves no
            // entry, so lookups for this queue return null.
            queueConnections.put(queueKey, conn);
            plugin.getLogger().info("[AuraRTP] Successfully initialized SQLite queue database (" + safeFileName + ".db) for world: " + worldName);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Failed to initialize database for queue: " + safeFileName, e);
            // A connection that opened before the failure is never registered, so it is closed here.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {}
            }
        }
    }

    // ------------------------------------------------------------------------
    // 2. Cooldowns & Embargo
    // ------------------------------------------------------------------------
    public synchronized long getCooldownUntil(UUID uuid) {
        // 0 means no expiry. It is returned when the database is closed, when the player has no
        // row, or when the query fails.
        if (playerDataConnection == null) return 0L;
        String sql = "SELECT cooldown_until FROM player_data WHERE uuid = ?;";
        try (PreparedStatement stmt = playerDataConnection.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong("cooldown_until");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error reading cooldown for " + uuid, e);
        }
        return 0L;
    }

    public synchronized void setCooldownUntil(UUID uuid, long expiryMillis) {
        if (playerDataConnection == null) return;
        // Upsert: a new player gets a row with only cooldown_until set. For an existing row only
        // that column changes, and embargo_until is left untouched.
        String sql = "INSERT INTO player_data (uuid, cooldown_until) VALUES (?, ?) " +
                "ON CONFLICT(uuid) DO UPDATE SET cooldown_until = excluded.cooldown_until;";
        try (PreparedStatement stmt = playerDataConnection.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.setLong(2, expiryMillis);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error saving cooldown for " + uuid, e);
        }
    }

    public synchronized long getEmbargoUntil(UUID uuid) {
        if (playerDataConnection == null) return 0L;
        String sql = "SELECT embargo_until FROM player_data WHERE uuid = ?;";
        try (PreparedStatement stmt = playerDataConnection.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong("embargo_until");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error reading embargo for " + uuid, e);
        }
        return 0L;
    }

    public synchronized void setEmbargoUntil(UUID uuid, long expiryMillis) {
        if (playerDataConnection == null) return;
        // Same upsert pattern as the cooldown, touching only embargo_until.
        String sql = "INSERT INTO player_data (uuid, embargo_until) VALUES (?, ?) " +
                "ON CONFLICT(uuid) DO UPDATE SET embargo_until = excluded.embargo_until;";
        try (PreparedStatement stmt = playerDataConnection.prepareStatement(sql)) {
            stmt.setString(1, uuid.toString());
            stmt.setLong(2, expiryMillis);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error saving embargo for " + uuid, e);
        }
    }

    public synchronized boolean clearEmbargo(UUID uuid) {
        if (playerDataConnection == null) return false;
        // The nested calls take the same monitor again, which Java allows because intrinsic locks
        // are reentrant.
        long current = getEmbargoUntil(uuid);
        // Stored values are compared with System.currentTimeMillis, so they are epoch
        // milliseconds. A missing row, a stored 0 or any past time gives false and writes nothing.
        // Only an embargo still in force is reset to 0 and gives true.
        if (current <= System.currentTimeMillis()) {
            return false;
        }
        setEmbargoUntil(uuid, 0L);
        return true;
    }

    // ------------------------------------------------------------------------
    // 3. Queue operations (Backup Queues per World)
    // ------------------------------------------------------------------------
    public synchronized List<Location> loadQueue(String worldName, boolean isBedrock) {
        String queueKey = getQueueKey(worldName, isBedrock);
        List<Location> queue = new ArrayList<>();
        Connection conn = getConnectionForQueueKey(queueKey);
        if (conn == null) return queue;

        // The world may be null if it is not loaded. The rows are still read, and the Locations
        // are built with that null world.
        World world = Bukkit.getWorld(worldName);
        // Ascending id returns rows in insertion order.
        String query = "SELECT x, y, z, yaw, pitch FROM rtp_queue ORDER BY id ASC;";

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                double x = rs.getDouble("x");
                double y = rs.getDouble("y");
                double z = rs.getDouble("z");
                float yaw = rs.getFloat("yaw");
                float pitch = rs.getFloat("pitch");
                queue.add(new Location(world, x, y, z, yaw, pitch));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error loading queue from database for queue: " + queueKey, e);
        }
        return queue;
    }

    public synchronized void addLocation(String worldName, Location loc, boolean isBedrock) {
        String queueKey = getQueueKey(worldName, isBedrock);
        Connection conn = getConnectionForQueueKey(queueKey);
        if (conn == null) return;

        String sql = "INSERT INTO rtp_queue (x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?);";
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setDouble(1, loc.getX());
            statement.setDouble(2, loc.getY());
            statement.setDouble(3, loc.getZ());
            statement.setFloat(4, loc.getYaw());
            statement.setFloat(5, loc.getPitch());
            // The new row's id is larger than any current one, so this location is the last to
            // come out.
            statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error adding location to database for queue: " + queueKey, e);
        }
    }

    public synchronized Location popLocation(String worldName, boolean isBedrock) {
        String queueKey = getQueueKey(worldName, isBedrock);
        Connection conn = getConnectionForQueueKey(queueKey);
        if (conn == null) return null;
        // Resolved as the generator does, so a WorldName in another case or a namespaced key still
        // finds its world.
        World world = plugin.getRtpManager().resolveWorld(worldName);
        // Unlike loadQueue, an unloaded world returns null before the table is touched, so the row
        // stays queued.
        if (world == null) return null;

        // Takes the oldest row by id and then deletes it by that id, which makes the queue
        // first-in-first-out.
        String selectSql = "SELECT id, x, y, z, yaw, pitch FROM rtp_queue ORDER BY id ASC LIMIT 1;";
        String deleteSql = "DELETE FROM rtp_queue WHERE id = ?;";

        try (Statement selectStmt = conn.createStatement();
             ResultSet rs = selectStmt.executeQuery(selectSql)) {
            if (rs.next()) {
                long id = rs.getLong("id");
                double x = rs.getDouble("x");
                double y = rs.getDouble("y");
                double z = rs.getDouble("z");
                float yaw = rs.getFloat("yaw");
                float pitch = rs.getFloat("pitch");

                // The delete runs while the select's result set is still open and before the
                // Location is built. If it throws, the catch logs the error and null is returned.
                try (PreparedStatement deleteStmt = conn.prepareStatement(deleteSql)) {
                    deleteStmt.setLong(1, id);
                    deleteStmt.executeUpdate();
                }

                return new Location(world, x, y, z, yaw, pitch);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error popping location from database for queue: " + queueKey, e);
        }
        // Null is also the result for an empty queue.
        return null;
    }

    public synchronized void clearQueue(String worldName, boolean isBedrock) {
        String queueKey = getQueueKey(worldName, isBedrock);
        Connection conn = getConnectionForQueueKey(queueKey);
        if (conn == null) return;
        // Removes every row. SQLite's AUTOINCREMENT keeps later ids rising instead of restarting
        // them.
        String sql = "DELETE FROM rtp_queue;";
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error clearing queue for: " + queueKey, e);
        }
    }

    // ------------------------------------------------------------------------
    // 4. Teardown
    // ------------------------------------------------------------------------
    public synchronized void closeConnections() {
        // Each close is tried separately, so one failing handle does not stop the rest from
        // closing.
        if (playerDataConnection != null) {
            try {
                if (!playerDataConnection.isClosed()) {
                    playerDataConnection.close();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error closing aurartp_data.db", e);
            }
            // Set to null even if close failed, so later calls see no database rather than a
            // broken handle.
            playerDataConnection = null;
        }
        for (Map.Entry<String, Connection> entry : queueConnections.entrySet()) {
            try {
                if (entry.getValue() != null && !entry.getValue().isClosed()) {
                    entry.getValue().close();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "[AuraRTP] Error closing database for queue: " + entry.getKey(), e);
            }
        }
        // Cleared after the loop rather than during it, so the map is not changed while it is
        // being iterated.
        queueConnections.clear();
    }

    /**
     * Tries the exact key first, then a case-insensitive scan, so a request for "World" still
     * finds a queue registered as "world". If several keys match, the first in HashMap order wins.
     */
    private Connection getConnectionForQueueKey(String queueKey) {
        Connection conn = queueConnections.get(queueKey);
        if (conn != null) return conn;

        for (Map.Entry<String, Connection> entry : queueConnections.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(queueKey)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
